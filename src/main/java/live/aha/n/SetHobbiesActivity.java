/*
 * Lets the user toggle topic tags in a wrapping grid and saves the choice through a profile
 * update. onCreate turns the stored JSON into the selected array, which the adapter reads when
 * binding and flips on clicks; the save action turns the same array back into JSON. The hobbies
 * and selected arrays are filled in onCreate and share indices, so grid position i, hobbies[i],
 * selected[i] and the number i stored in "d" all mean the same topic.
 */
package live.aha.n;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbetro.sayhi.SwipeActionBarActivity;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import app.chat.ui.ChatListBinder;

import java.util.ArrayList;

import chat.model.UserProfile;

import live.hala.R;

import app.util.NavTransitions;
import app.util.Util;

import app.request.UpdateProfileRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topic picker allowing at most 5 selections. The selection is saved as {"d":[indices]} under
 * profile key "hob" and mirrored in ServerStub.lastImagePath.
 */
public class SetHobbiesActivity extends SwipeActionBarActivity {
    private String[] hobbies;
    private boolean[] selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_hobbies);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.topics);
        ChatListBinder.applyWindowInsets(toolbar);

        hobbies = UserProfile.hobbyNames(this);
        selected = new boolean[hobbies.length];
        try {
            // An empty stored string leaves all topics unselected; invalid JSON or an index
            // outside selected throws, and the catch stops the restore, keeping any indices marked
            // before the failure.
            if (ServerStub.lastImagePath.length() > 0) {
                final JSONArray ar = new JSONObject(ServerStub.lastImagePath).getJSONArray("d");
                final int size = ar.length();
                for (int i = 0; i < size; ++i) {
                    selected[ar.getInt(i)] = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RecyclerView rv = findViewById(R.id.list);
        // The span count equals the value returned by Util.getScreenWidth, so each span is one
        // unit of that width and a row holds tags whose span sizes add up to it.
        GridLayoutManager mgr = new GridLayoutManager(this, Util.getScreenWidth(this));

        final Rect bounds = new Rect();
        final Paint paint = new Paint();
        final SetHobbiesActivity activity = this;

        // each hobby tag spans as many columns as its text width needs
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                String s = hobbies[i];
                paint.setTextSize(Util.dpToPx(activity, 18));

                paint.getTextBounds(s, 0, s.length(), bounds);

                // Span size is the measured text width at 18dp plus a dpToPx(45) margin; for
                // example, a text width of 120 with a margin of 135 gives a span of 255, so longer
                // names take more of a row and short ones share it.
                return bounds.width() + Util.dpToPx(activity, 45);
            }
        });
        rv.setLayoutManager(mgr);
        rv.setAdapter(new HobbyAdapter(this));

    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        if (id == R.id.action_save) {
            try {
                final ArrayList<String> keys = new ArrayList<>();
                keys.add("hob");

                final ArrayList<String> vals = new ArrayList<>();

                // The status ("s", "m") shares the field and is kept.
                final JSONObject ob = new JSONObject(ServerStub.lastImagePath.startsWith("{") ? ServerStub.lastImagePath : "{}");
                final JSONArray ar = new JSONArray();
                // Indices go in ascending order; selections {true,false,true} give "d":[0,2],
                // replacing any earlier "d" while other keys of the stored object stay.
                int i = 0;
                for (boolean b : selected) {
                    if (b) {
                        ar.put(i);
                    }
                    ++i;
                }
                ob.put("d", ar);
                final String s = ob.toString();
                vals.add(s);

                // The stored string is replaced only once the server reports code 0, so a failed
                // save keeps the previous selection in ServerStub.lastImagePath and leaves the
                // screen open with an error toast.
                UpdateProfileRequest.updateProfile(this, keys, vals, new UpdateListener() {
                    @Override
                    public void onUpdate(int responseCode, Object data) {
                        if (responseCode == 0) {
                            ServerStub.lastImagePath = s;

                            SetHobbiesActivity.this.setResult(Activity.RESULT_OK);
                            Util.showLongToastRes(SetHobbiesActivity.this, R.string.saved);
                            SetHobbiesActivity.this.finish();

                        } else {
                            Util.showLongToast(SetHobbiesActivity.this, "ERROR:" + responseCode);
                        }

                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The save branch does not return early, so after starting the request the item also
        // reaches the superclass handler and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    public class HobbyAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final Activity activity;
        private final LayoutInflater inflater;

        public HobbyAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return hobbies.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHobby((HobbyViewHolder) holder, position);
        }


        class HobbyViewHolder extends RecyclerView.ViewHolder {


            private TextView label;

            HobbyViewHolder(View v) {
                super(v);
                label = (TextView) v.findViewById(R.id.tv);
            }
        }

        public void bindHobby(HobbyViewHolder viewHolder, int position) {
            // onClick reads this position tag to know which topic was tapped, so it must be set on
            // every bind as views are recycled.
            viewHolder.itemView.setTag(Integer.valueOf(position));
            final String s = hobbies[position];
            viewHolder.label.setText(s);
            if (selected[position]) {
                viewHolder.label.setBackgroundResource(R.drawable.bt_hobby_set_sel);
            } else {
                viewHolder.label.setBackgroundResource(R.drawable.bt_hobby_set);
            }
        }

        @Override
        public HobbyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.sub_hobby_tag, parent, false);
            v.setOnClickListener(this);
            return new HobbyViewHolder(v);
        }

        @Override
        public void onClick(View v) {
            int id = (Integer) v.getTag();
            // The limit applies only when adding: deselecting always works, while a sixth
            // selection is refused with a toast and leaves the array unchanged.
            if (!selected[id]) {
                final int len = selected.length;
                int count = 0;
                for (int i = 0; i < len; ++i) {
                    if (selected[i]) {
                        ++count;
                    }
                }
                if (count == 5) {           // at most 5 hobbies can be selected
                    Util.showLongToastRes(activity, R.string.error_profile_limit);
                    return;
                }
            }
            selected[id] = !selected[id];
            // Redraws every tag so the clicked one picks up its new selected or unselected
            // background.
            notifyDataSetChanged();
        }
    }
}
