/*
 * A ListView adapter over a fixed string array that shows each string in a single TextView row.
 * Rows are reused through a ViewHolder stored in the view tag, and the text colour comes from the
 * theme, falling back to black.
 */
package ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.theme.ThemeHelper;

import live.hala.R;

class SimpleListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] items;
	
	public SimpleListAdapter(Activity activity, String[] items) {
		this.items = items;
		inflater = activity.getLayoutInflater();
	}
	
	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
        if(convertView == null) {
        	// The root of simple_list_item must be a TextView, because it is cast directly.
        	convertView = inflater.inflate(R.layout.simple_list_item, parent, false);
        	viewHolder = new ViewHolder();
        	viewHolder.text = (TextView)convertView;
        	final int textColor = ThemeHelper.getNoColor();
        	// A value of -1 from getNoColor is treated as having no themed colour, and black is
        	// used instead.
        	if ( textColor != -1) {
        		viewHolder.text.setTextColor(textColor);
        	} else {
        		viewHolder.text.setTextColor(Color.BLACK);
        	}
            convertView.setTag(viewHolder);
        } else {
        	// A recycled row keeps the colour set when it was created; only its text is updated.
        	viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.text.setText(items[position]);
        return convertView;
	}
	
    static class ViewHolder {
        TextView  text;
    }
}
