/*
 * Long-press menu for one chat message. The constructor inflates the dialog and installs one of
 * two click handlers, chosen by whether the message is a system message. onStart rebuilds the menu
 * labels on each show from the row currently selected in the activity's adapter, and
 * MessageItemAdapter renders them. Both handlers and onStart look that adapter up through the host
 * activity, which must implement AdapterProvider, and act on its selected position. The label
 * order built in onStart and the position numbers in the handlers must stay in step.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import callback.AdapterProvider;
import callback.UpdateListener;

import chat.ChatCursorAdapter;

import app.chat.ui.SmileyHelper;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import java.io.File;

import live.hala.R;

import chat.model.Buddy;

import app.chat.MessageParser;
import app.chat.ServerUrls;

import app.theme.ThemeHelper;

import app.util.LogUtil;
import app.util.PermissionHelper;
import app.util.Util;

public class MessageItemDialog extends Dialog  {
    private final Activity activity;
    private final PermissionHelper listener;
    private final Buddy message;
    private final ListView listView;

    public MessageItemDialog(final Activity activity
            , final Buddy message
            , ChatCursorAdapter adapter
            , PermissionHelper explicitPermissionListener) {
        super(activity, R.style.dialog);
        // Dims whatever is behind the dialog to 65 percent.
        Util.setDialogDimAmount(this, 0.65f);
        this.activity = activity;
        this.message = message;
        this.listener = explicitPermissionListener;
        // The content must be set before findViewById below, which searches the dialog's own view
        // tree.
        ThemeHelper.setDialogContent(this, R.layout.dialog_message_item);

        this.listView = (ListView) findViewById(android.R.id.list);
        ThemeHelper.applyListSelectorTint(listView);
        // A system message gets a handler in which only the first entry acts, matching the single
        // Delete label that onStart builds for it.
        if ((message != null) && (message.isSystem())) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {
                        // The activity cast and the adapter calls sit inside try, so a host that
                        // is not an AdapterProvider, or a failing lookup, is logged instead of
                        // crashing.
                        ChatCursorAdapter adapter = ((AdapterProvider) activity).getAdapter();
                        final int index = adapter.getSelectedPosition();
                        if (position == 0)
                        {
                            long time = adapter.getTime(index);
                            // The row is identified by the message's buddy id together with the
                            // row's time from the adapter.
                            ChatDataHelper.deleteMessageByTitleAndTime(
                                    activity.getContentResolver(), message.getBuddyId(), time);
                            dismiss();
                        }
                    } catch (Exception e) {
                        LogUtil.logError("MessageItemDialog", "ERROR in copy all");
                        e.printStackTrace();
                    }
                }
            });
        } else {

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {

                        ChatCursorAdapter adapter = ((AdapterProvider) activity).getAdapter();
                        final int index = adapter.getSelectedPosition();
                        // Positions follow the label array from onStart: 0 is details, 1 is copy
                        // or save, 2 is delete and 3 is resend. Any other position does nothing
                        // and leaves the dialog open.
                        switch (position) {

                            case 0: {
                                long time = adapter.getTime(index);
                                String text = adapter.getText(index);
                                // The details are passed to MessageDetailsDialog before
                                // activity.showDialog(1194) is called.
                                MessageDetailsDialog.show(message, text, time, adapter.isSent(adapter.getSelectedPosition()));
                                activity.showDialog(1194);
                                dismiss();
                                break;
                            }
                            case 1: {
                                String text = adapter.getText(index);
                                int type = MessageParser.getMessageType(text);
                                // Type 3 is shared as a file under ServerUrls.picFolder, named by
                                // parsePicFileName. Type 12 is added to the recent smileys. Every
                                // other type is copied as display text. onStart relabels this
                                // entry as Save for types 3 and 12.
                                if (type == 3) {
                                    String f = ServerUrls.picFolder + MessageParser.parsePicFileName(text);
                                    Util.shareMedia(activity, listener, new File(f), false, new UpdateListener() {
                                        @Override
                                        public void onUpdate(int what, Object obj) {
                                            // The callback ignores what and obj and always reports
                                            // the picture as saved.
                                            Util.showLongToastRes(activity, R.string.pic_saved);
                                        }
                                    });
                                } else if (type == 12) {
                                    SmileyHelper.addRecent(activity, text);
                                    // The saved label passes through SmileyParser, so any smiley
                                    // text in it becomes an image span.
                                    Toast toast = Toast.makeText(activity,
                                            SmileyParser.getInstance(activity).addSmileys(activity.getString(R.string.saved) + "\ue505"), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    ChatDataHelper.copyToClipboard(activity, MessageParser.getDisplayText(activity, text));
                                }
                                dismiss();
                                break;
                            }
                            case 2: {
                                long time = adapter.getTime(index);
                                ChatDataHelper.deleteMessageByTitleAndTime(activity.getContentResolver(), message.getBuddyId(), time);
                                dismiss();
                                break;
                            }

                            case 3: {//Resend
                                long time = adapter.getTime(index);
                                // The resend is keyed only by the selected row's time.
                                IMWrapper.getInstance().resend(time, false);
                                dismiss();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Every failure, in any menu action, is logged with the same tag and
                        // message.
                        LogUtil.logError("MessageItemDialog", "ERROR in copy all");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These defaults apply when the adapter lookup fails: entry stays empty and
        // isSelectedFailed stays false, so the normal menu is shown.
        int resId = -1;
        String entry = "";
        boolean isSelectedFailed = false;
        try {
            ChatCursorAdapter adapter = ((AdapterProvider) activity).getAdapter();
            isSelectedFailed = adapter.isSelectedFailed();
            entry = adapter.getText(adapter.getSelectedPosition());

        } catch (Exception e) {
            e.printStackTrace();
            entry = "";
        }

        // System messages skip the arrays and get one Delete item. Failed messages use the plus
        // array, and all others use the standard one.
        if (message.isSystem()) {
            resId = -1;
        } else if (isSelectedFailed) {
            resId = R.array.message_text_long_click_plus;
        } else {
            resId = R.array.message_text_long_click;
        }

        String[] items;
        if (resId != -1) {
            items = activity.getResources().getStringArray(resId);
            int msgType = MessageParser.getMessageType(entry);
            // Types 3 and 12 relabel the second entry as Save, matching case 1 of the click
            // handler, which shares or stores these instead of copying them. The chosen array must
            // therefore have at least two entries.
            switch (msgType) {
                case 3:
                case 12:
                    items[1] = activity.getString(R.string.save);
                    break;
            }
        } else {
            items = new String[1];
            items[0] = activity.getString(R.string.delete);
        }

        // A fresh adapter on every start keeps the labels in line with the currently selected
        // message.
        MessageItemAdapter adapter = new MessageItemAdapter(activity, R.layout.simple_list_item, items);
        listView.setAdapter(adapter);
    }

    /**
     * Renders each label as a TextView inflated from layoutRes; the layout's root must be a
     * TextView or the cast fails.
     */
    class MessageItemAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;
        private final int layoutRes;
        private final String[] items;

        public MessageItemAdapter(Activity activity, int layoutRes, String[] items) {
            super(activity, layoutRes, items);
            this.inflater = activity.getLayoutInflater();
            this.layoutRes = layoutRes;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView item;
            // A recycled view keeps the text color it was given when first inflated, so the color
            // is applied only to new views.
            if (convertView != null) {
                item = (TextView) convertView;
            } else {
                convertView = item = (TextView) this.inflater.inflate(layoutRes, parent, false);
                final int fontColor = ThemeHelper.getNoColor();
                // A ThemeHelper.getNoColor result of -1 is treated as no theme color, and black is
                // used instead.
                if (fontColor != -1) {
                    item.setTextColor(fontColor);
                } else {
                    item.setTextColor(Color.BLACK);
                }
            }
            item.setText(items[position]);
            return convertView;
        }
    }
}
