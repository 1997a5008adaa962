/*
 * Builds a platform AlertDialog around an inflated layout with a title, an optional subtitle and
 * an input field whose hint is set at construction. setMessage fills the input field, and
 * setTitle, setIcon and setSubTitle write into the layout. show() creates the dialog, picks the
 * shake animation for type 1 on newer SDKs, makes the dialog cancel on an outside touch, then
 * shows it.
 */
package common.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import live.hala.R;

import app.util.AndroidVersion;

public class EditTextAlertBuilder extends AlertDialog.Builder {
    private final int dialogType;
    private Context context;
    /**
     * Public so callers can read what the user typed while the dialog is up.
     */
    public EditText inputView;
    private View contentView;

    public EditTextAlertBuilder(Activity activity, int dialogType, String inputHint) {
        super(activity);
        this.dialogType = dialogType;
        context = activity;
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.custom_alert_builder_et, null, false);
        inputView = (EditText) view.findViewById(R.id.et);

        setView(view);
        contentView = view;
        inputView.setHint(inputHint);
    }

    /**
     * Returns void, so this call ends a builder chain. It shows the subtitle view with the given
     * text.
     */
    public void setSubTitle(CharSequence subTitle) {
        if (contentView != null) {
            TextView contentTv = (TextView) contentView.findViewById(R.id.sub_title);

            contentTv.setText(subTitle);
            contentTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        if (contentView != null) {
            TextView titleView = (TextView) contentView.findViewById(R.id.title);

            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            return super.setIcon(drawable);
        }

        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(int drawableId) {
        return setIcon(context.getDrawable(drawableId));
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return setMessage(this.context.getString(messageId));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        inputView.setText(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return setTitle(this.context.getString(titleId));
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        if (contentView != null) {
            TextView titleView = (TextView) contentView.findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            return super.setTitle(title);
        }

        return this;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.create();

        // type 1 uses the shake animation
        if(AndroidVersion.getSdkInt() > 11 && this.dialogType == 1) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.anim_shake;	//设置窗口弹出动画
        }

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        return dialog;
    }
}
