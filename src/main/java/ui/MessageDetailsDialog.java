/*
 * Shows a message's type, sender and time in a themed dialog. The static show method only stores
 * these values in static fields. onCreate binds the three text views, and onStart fills them from
 * those statics. show must therefore run before the dialog starts, and all instances display the
 * last values stored.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import app.chat.MessageParser;
import app.theme.ThemeHelper;
import app.util.LogUtil;
import app.util.Util;

import chat.model.Buddy;

import live.hala.R;

public class MessageDetailsDialog extends Dialog{
	

	private static String sType;
	private static long sTime;
	private static Buddy sMessage;
	private static boolean sIsMyself;
	
	/**
	 * Displays nothing itself; it records the values that onStart later reads.
	 */
	public static void show(Buddy message, String type, long time, boolean ismyself) {
		sMessage = message;
		sType = type;
		sTime = time;
		sIsMyself = ismyself;
		LogUtil.logInfo("ShowMsgDetailsDlg", "isMyself:"+ismyself);
	}

	private final Activity activity;
    private TextView fromView, typeView, timeView;
	
	public MessageDetailsDialog(Activity activity) {
		super(activity, R.style.dialog);
		Util.setDialogDimAmount(this, .6f);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.setDialogContent(this, R.layout.dialog_message_details);
		ThemeHelper.applyBackgroundColor(findViewById(R.id.total));
		typeView = (TextView) findViewById(R.id.text1);
		fromView = (TextView) findViewById(R.id.text2);
		timeView = (TextView) findViewById(R.id.text3);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The type line is built from a string resource chosen by MessageParser for the stored
			// type key.
			typeView.setText(activity.getString(R.string.msg_details_type, activity.getString(MessageParser.getTypeLabelRes(sType))));
			fromView.setText(activity.getString(R.string.msg_details_from, sIsMyself? activity.getString(R.string.msg_details_me): sMessage.getDisplayName()));
			
			// A negative timestamp is flipped before formatting, for example -1000 becomes 1000,
			// and the static field keeps the flipped value.
			if ( sTime < 0 ) {
				sTime = -sTime;
			}
			timeView.setText(activity.getString(R.string.msg_details_time, Util.formatDateTimeFull(activity, sTime)));

		} catch (Exception ex) {
			// Any failure, such as a null sMessage when the sender is not the user, is logged and
			// the dialog is closed.
			LogUtil.logException("ShowMsgDetailsDlg", ex);
			dismiss();
		}
	}

}
