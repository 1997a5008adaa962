/*
 * Shows each string of an array as a tag row in a RecyclerView, inflating sub_hobby_tag for every
 * row and putting the string into its tv text view.
 */
package chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import live.hala.R;

public class HobbyTagAdapter extends RecyclerView.Adapter {

	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Replaced as a whole by clearTags, never edited in place.
	 */
	private String[]tags;
	public HobbyTagAdapter(Activity activity, String[]tags){
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		this.tags = tags;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		this.bindTag((TagViewHolder) viewHolder, position);
	}

	public void clearTags(){
		// An empty array rather than null keeps getItemCount returning 0 instead of throwing.
		tags = new String[0];
		notifyDataSetChanged();
	}

	public void bindTag(TagViewHolder holder, int position){
		String s = tags[position];
		TagViewHolder.getLabel(holder).setText(s);
	}

	@Override
	public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.sub_hobby_tag,parent,false);
		// Every created view gets the same background, whatever tag is later bound to it.
		v.findViewById(R.id.tv).setBackgroundResource(R.drawable.bkg_hobby_tag_sel);
		return new TagViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return tags.length;
	}

	static class TagViewHolder extends RecyclerView.ViewHolder {
		private TextView label;

		TagViewHolder(View v) {
			super(v);
			label = v.findViewById(R.id.tv);
		}

		/**
		 * Static accessor so the adapter can read the private label.
		 */
		static TextView getLabel(TagViewHolder h) {
			return h.label;
		}
	}
}
