/*
 * Lets the user edit a profile status made of free text plus one mood icon, and uploads both as a
 * JSON string. onCreate parses the stored string in ServerStub.lastImagePath into a starting text
 * and mood, and records both so leaving the screen can tell whether anything changed. Tapping a
 * preset row copies its text into the shared EditText and highlights the row. Tapping a mood icon
 * marks it selected, and the following bind stores it in selectedMood. Save, from the menu or the
 * discard dialog, sends the trimmed text and mood index through uploadStatus; only a zero result
 * writes the new string back to ServerStub.lastImagePath and closes the screen.
 */
package live.hala;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.ChatListBinder;
import app.request.UpdateProfileRequest;
import app.util.HalaUtils;
import app.util.NavTransitions;
import app.util.Util;

import common.customview.ButtonAlertBuilder;

import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.SwipeActionBarActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SetStatusActivity extends SwipeActionBarActivity {


    private EditText editText;
    private RecyclerView statusList;
    /**
     * Status text exactly as parsed at start; confirmOrFinish and the home button compare the
     * trimmed current text with it to decide whether to ask before leaving.
     */
    private String originalStatus;
    /**
     * List position of the starting mood, or -1 when the stored string has no mood or its icon is
     * not in the mood list; it is compared with selectedMood.index, which uses the same positions.
     */
    private int originalMood = -1;
    private RecyclerView moodList;
    /**
     * Stays null until bindMood binds a selected mood, and afterwards points at the most recently
     * bound selected one, so it follows clicks only after the rebind that notifyDataSetChanged
     * triggers.
     */
    private Mood selectedMood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every API level except 26 (Android 8.0) is pinned to portrait; on 26 the orientation is
        // left as the system chooses.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_set_status);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.set_status);
        ChatListBinder.applyWindowInsets(toolbar);

        editText = findViewById(R.id.et);
        editText.requestFocus();

        statusList = findViewById(R.id.list_status);
        statusList.setLayoutManager(new LinearLayoutManager(this));
        statusList.setAdapter(new StatusAdapter(this));

        // The pair holds the status text in first and a mood drawable id in second; the casts
        // below rely on exactly these types.
        androidx.core.util.Pair p = HalaUtils.parseStatus(SetStatusActivity.this,
                ServerStub.lastImagePath);

        editText.setText((CharSequence) p.first);
        originalStatus = (String) p.first;
        // If the parsed text is null, the length call throws and the catch leaves the cursor where
        // setText put it instead of ending onCreate.
        try{
            editText.setSelection(0, ((String) p.first).length());
        } catch (Exception ignore) {
        }

        // After a preset is picked and focus is cleared, tapping the field again selects all of
        // it, so typing replaces the preset rather than appending to it.
        editText.setSelectAllOnFocus(true);

        moodList = findViewById(R.id.list_mood);
        // Seven icons per row, so the mood list wraps after every seventh icon.
        moodList.setLayoutManager(new GridLayoutManager(this, 7));
        MoodAdapter moodAdapter = new MoodAdapter(this);
        // The stored value is a drawable id, not a position, so it is mapped back to a list index;
        // an id of zero or below, or one that is not found (-1), leaves every mood unselected and
        // originalMood at -1.
        if (((Integer) p.second).intValue() > 0) {
            int pos = HalaUtils.indexOfMoodRes((Integer) p.second);
            if (pos > -1) {
                moodAdapter.getMoods().get(pos).selected = true;
                originalMood = pos;
            }
        }
        moodList.setAdapter(moodAdapter);

        // The system back gesture is routed to handleBack, so it follows the same unsaved-changes
        // check as the toolbar home button.
        NavTransitions.handleBackPress(this, this::handleBack, 1);
    }

    /**
     * Shows the fixed preset statuses; selecting one writes into the activity's editText, and at
     * most one row carries the selected flag.
     */
    class StatusAdapter extends RecyclerView.Adapter {

        public class StatusViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public StatusViewHolder(final View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.status_tv);
            }
        }

        private final Activity activity;
        private final LayoutInflater inflater;
        private ArrayList<StatusItem> statuses = new ArrayList<>();
        private String[] statusNames;

        StatusAdapter(Activity activity) {
            super();
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_available)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_busy)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_working)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_in_school)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_in_cinema)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_low_battery)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_in_meeting)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_no_talk)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_sleeping)));
            statuses.add(new StatusItem(false,
                    SetStatusActivity.this.getString(R.string.status_only_emergency)));
            // Built from the same resources in the same order as statuses, and used only to tell
            // whether the typed text still equals one of the presets.
            statusNames = new String[]{
                            SetStatusActivity.this.getString(R.string.status_available),
                            SetStatusActivity.this.getString(R.string.status_busy),
                            SetStatusActivity.this.getString(R.string.status_working),
                            SetStatusActivity.this.getString(R.string.status_in_school),
                            SetStatusActivity.this.getString(R.string.status_in_cinema),
                            SetStatusActivity.this.getString(R.string.status_low_battery),
                            SetStatusActivity.this.getString(R.string.status_in_meeting),
                            SetStatusActivity.this.getString(R.string.status_no_talk),
                            SetStatusActivity.this.getString(R.string.status_sleeping),
                            SetStatusActivity.this.getString(R.string.status_only_emergency)
                            };
        }

        /**
         * Watches the shared editText for one preset row and clears that row's highlight once the
         * text no longer matches any preset.
         */
        class StatusTextWatcher implements TextWatcher {

            final StatusAdapter adapter;
            final StatusViewHolder holder;

            StatusTextWatcher(StatusAdapter adapter, StatusViewHolder holder) {
                this.adapter = adapter;
                this.holder = holder;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A holder that is no longer bound has no row to deselect, so the change is
                // ignored.
                if (holder.getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                List<String> lst = Arrays.asList(adapter.statusNames);
                // Reads the whole field rather than the changed span, trimmed, so "Busy " still
                // counts as the preset "Busy".
                String typed = editText.getText().toString().trim();
                if (lst.contains(typed)) {
                    return;
                }
                // it's modified. de-select current
                adapter.statuses.get(holder.getBindingAdapterPosition()).selected = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        }

        /**
         * Puts the tapped preset's text into editText and makes that row the only highlighted one.
         */
        private void selectStatus(final StatusAdapter.StatusViewHolder holder,
                                  View view) {
            if (holder.getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            String ss = statuses.get(holder.getBindingAdapterPosition()).text;
            editText.setText(ss);
            editText.clearFocus();
            editText.setSelection(editText.getText().length());
            editText.setSelectAllOnFocus(true);
            // The watcher is attached only after setText, so it does not fire for this change.
            // Watchers attached earlier do fire, but the new text is a preset name, so they return
            // before deselecting anything.
            editText.addTextChangedListener(new StatusTextWatcher(StatusAdapter.this, holder));
            // Every flag is cleared before the tapped one is set, which keeps a single highlighted
            // row however many times presets are tapped.
            for (StatusItem en : statuses) {
                en.selected = false;
            }
            if (holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                statuses.get(holder.getBindingAdapterPosition()).selected = true;
            }
            StatusAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindStatus((StatusViewHolder) holder, i);
        }

        /**
         * Selected rows get the selection_start colour and others the bkg_lv_selected drawable; a
         * recycled view's background is reset each time because both branches set it.
         */
        public void bindStatus(final StatusAdapter.StatusViewHolder holder, final int position) {
            String ss = statuses.get(position).text;
            holder.textView.setText(ss);
            if (statuses.get(position).selected) {
                holder.textView.setBackgroundColor(getResources().getColor(R.color.selection_start));
            } else {
                holder.textView.setBackgroundResource(R.drawable.bkg_lv_selected);
            }
        }

        @Override
        public StatusAdapter.StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.status_item, parent, false);
            StatusAdapter.StatusViewHolder vh = new StatusAdapter.StatusViewHolder(v);
            // Registered once per holder; the position is read when the tap happens, so recycled
            // holders act on whichever row they currently show.
            vh.itemView.setOnClickListener((view) -> {
                StatusAdapter.this.selectStatus(vh, view);
            });

            return vh;
        }

        @Override
        public int getItemCount() {
            return statuses.size();
        }
    }

    /**
     * Grid of mood icons, one per id from HalaUtils.getMoodResIds, where each Mood's index equals
     * its list position; that index is what gets uploaded as "m".
     */
    private class MoodAdapter extends RecyclerView.Adapter {

        private final Activity activity;
        private final LayoutInflater inflater;
        private ArrayList<Mood> moods = new ArrayList<>();

        MoodAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
            final int[] moodsResIds = HalaUtils.getMoodResIds();
            int num = moodsResIds.length;
            for (int i = 0; i < num; ++i) {
                moods.add(new Mood(i, moodsResIds[i]));
            }
        }

        public class MoodViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public MoodViewHolder(final View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.mood_iv);
            }
        }

        private ArrayList<Mood> getMoods() {
            return moods;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindMood((MoodViewHolder) holder, i);
        }

        /**
         * Binding is also where the selection is reported back to the activity: the selected mood
         * is copied into selectedMood here, not in the click handler.
         */
        public void bindMood(final MoodViewHolder holder, final int position) {
            int ss = getMoods().get(position).iconRes;
            holder.imageView.setImageResource(ss);
            if (getMoods().get(position).selected) {
                selectedMood = getMoods().get(position);
                holder.imageView.setBackgroundColor(
                        getResources().getColor(R.color.selection_start));
            } else {
                holder.imageView.setBackgroundResource(R.drawable.bkg_lv_selected);
            }
            // The listener captures the bound position and is replaced on every bind, so it
            // matches the row as long as the list itself does not change. It clears every flag,
            // sets this one, and the full rebind then updates selectedMood.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (Mood aMood : getMoods()) {
                        aMood.selected = false;
                    }
                    getMoods().get(position).selected = true;
                    MoodAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public MoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.mood_item, parent, false);
            return new MoodViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return getMoods().size();
        }
    }

    /**
     * One mood icon with its list position and selection flag.
     */
    class Mood {
        int index;
        public boolean selected;
        public int iconRes;

        public Mood(int index, int iconRes) {
            this.index = index;
            this.selected = false;
            this.iconRes = iconRes;
        }
    }

    class StatusItem {
        public boolean selected;
        public String text;

        public StatusItem(boolean selected, String text) {
            this.selected = selected;
            this.text = text;
        }

    }

    /**
     * Sends the status as a single "hob" profile field whose value is the JSON string. Both
     * connection checks show a toast and return before any request is built.
     */
    private void uploadStatus(int mood, String status) {
            try {
                if (!ServerStub.isConnected()) {
                    Util.showLongToastRes(SetStatusActivity.this, R.string.error_not_connected);
                    return;
                }
                if (!Util.isNetworkConnected(SetStatusActivity.this)) {
                    Util.showLongToastRes(SetStatusActivity.this, R.string.error_network_not_available);
                    return;
                    }

                // fields and values are parallel lists, so the single name here pairs with the
                // single JSON string added below.
                ArrayList<String> fields = new ArrayList<>();
                fields.add("hob");
                ArrayList<String> values = new ArrayList<>();
                // The hobbies ("d") share the field and are kept.
                JSONObject json = new JSONObject(ServerStub.lastImagePath.startsWith("{") ? ServerStub.lastImagePath : "{}");
                // Old text and mood are dropped first, so an empty text or mood -1 removes them
                // instead of keeping the previous values.
                json.remove("s");
                json.remove("m");
                // Empty text and a negative mood leave their keys out. For example, "Busy" with
                // mood 3 gives {"s":"Busy","m":3}, while empty text with mood -1 gives {} (beside the kept "d").
                if (status.length() > 0) {
                    json.put("s", status);
                }
                if(mood >= 0) {
                    json.put("m", mood);
                }
                final String ss = json.toString();
                values.add(ss);
                // The exact string sent is passed on to onUploadResult, so only what the server
                // accepted is stored locally.
                UpdateProfileRequest.updateProfile(this, fields,
                        values, (result, returnValue) -> {
                            SetStatusActivity.this.onUploadResult(ss, result, returnValue);
                        });
            } catch (Exception e) {
                // A failure here, such as malformed JSON in the stored string, is only logged; no
                // toast is shown and the screen stays open.
                e.printStackTrace();
            }
        }

    /**
     * Leaves right away when neither text nor mood changed, otherwise asks first. For example, a
     * start of "Busy" with mood 2, and current "Busy " with mood 2, trims to equal values and
     * finishes.
     */
    private void confirmOrFinish() {
        String status = editText.getText().toString().trim();
        int mood = selectedMood == null ? -1 : selectedMood.index;
        if (status.equals(originalStatus) && mood == originalMood) {
            NavTransitions.finishWithTransition(this);
        } else {
            showDiscardDialog();
        }
    }

    /**
     * Result 0 means success; any other code is shown as "ERROR:" plus the code and the screen
     * stays open so the user can try again.
     */
    private void onUploadResult(final String uploadedStatus, final int result,
                                final Object returnValue) {
        if (result == 0) {
            // Stores the uploaded JSON as the current status, so the next parse and the next
            // upload start from it.
            ServerStub.lastImagePath = uploadedStatus;
            setResult(RESULT_OK);
            Util.showLongToastRes(SetStatusActivity.this, R.string.saved);
            NavTransitions.finishWithTransition(this);
        } else {
            Util.showLongToast(this, "ERROR:" + result);
        }
    }

    /**
     * Returning true tells NavTransitions the back press was handled here.
     */
    private boolean handleBack() {
        confirmOrFinish();
        return true;
    }

    /**
     * Asks before leaving with unsaved changes; one button uploads and the other closes without
     * saving.
     */
    private void showDiscardDialog() {
            ButtonAlertBuilder b = new ButtonAlertBuilder(this, 0);
        b.setIconRes(R.drawable.img_rise_big);
        b.setMessage(R.string.quit_without_saving);
        b.setBannerRes(R.drawable.alert_dialog_banner_bkg,
                R.drawable.alert_dialog_banner_img);
        // Reads the field and mood at the moment of the tap, so edits made after the dialog opened
        // would still be included.
        b.setActionButtonRes(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = editText.getText().toString().trim();
                int mood = selectedMood == null ? -1 : selectedMood.index;
                uploadStatus(mood, status);
            }
        });
        // Finishes without uploading, so the stored status and the activity result stay unchanged.
        b.setCancelButton(R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        NavTransitions.finishWithTransition(SetStatusActivity.this);
                    }
                });
        b.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Applies the same unchanged-or-ask check as confirmOrFinish and always consumes the
            // event.
            case android.R.id.home: {
                String status = editText.getText().toString().trim();
                int mood = selectedMood == null ? -1 : selectedMood.index;
                if (status.equals(originalStatus) && mood == originalMood) {
                    NavTransitions.finishWithTransition(this);
                } else {
                    showDiscardDialog();
                }
            }
            return true;

            // Uploads the current text and mood; leaving happens later, in onUploadResult, only on
            // success.
            case R.id.action_save: {
                String status = editText.getText().toString().trim();
                int mood = selectedMood == null ? -1 : selectedMood.index;
                uploadStatus(mood, status);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
