/*
 * Builds an AlertDialog with a themed title and message layout, or with the base builder's own
 * layout when touch-outside cancelling is enabled. With the custom layout, setTitle and setIcon
 * write into its title view and setMessage writes into its message view. Without it, the title and
 * icon calls go to the base builder. show() creates the dialog, applies the shake animation for
 * style 1 on newer SDKs and the touch-outside choice, then shows it.
 */
package common.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import live.hala.R;

import app.theme.ThemeHelper;
import app.util.AndroidVersion;

public class MessageAlertBuilder extends AlertDialog.Builder {
    protected View customView;
    private final boolean cancelOnTouchEnabled;

    private Context context;
    private TextView messageView;
    private final int dialogStyle;

    private boolean cancelOnTouchOutside = true;


    public MessageAlertBuilder(Activity activity, int dialogStyle) {
        // Defaults to the custom layout, which leaves touch-outside behaviour unchanged in show().
        this(activity,dialogStyle,false);
    }

    /**
     * Passing true skips inflation and leaves customView and messageView null, so setMessage needs
     * this flag to be false.
     */
    public MessageAlertBuilder(Activity activity, int dialogStyle, boolean cancelOnTouchEnabled) {
        super(activity);
        this.dialogStyle = dialogStyle;
        this.cancelOnTouchEnabled = cancelOnTouchEnabled;

        context = activity;
        if(!cancelOnTouchEnabled) {
            LayoutInflater inflater = activity.getLayoutInflater();

            View view = inflater.inflate(R.layout.custom_alert_builder, null, false);

            messageView = (TextView) view.findViewById(R.id.message);

            setView(view);

            ThemeHelper.applyBackgroundColor(view);
            customView = view;
        }
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        if (customView != null) {
            TextView titleView = (TextView) customView.findViewById(R.id.title);

            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            return super.setIcon(drawable);
        }

        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return setMessage(this.context.getString(messageId));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        // Writes into the custom message view, which exists only when the builder was made with
        // cancelOnTouchEnabled false.
        messageView.setText(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return setTitle(this.context.getString(titleId));
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        if (customView != null) {
            TextView titleView = (TextView) customView.findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            ThemeHelper.applyTextTheme(titleView);
        } else {
            return super.setTitle(title);
        }

        return this;
    }

    @Override
    public AlertDialog show() {
        try {
            AlertDialog dialog = super.create();

            // style 1 uses the shake animation
            if(AndroidVersion.getSdkInt() > 11 && this.dialogStyle == 1) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.anim_shake;	//设置窗口弹出动画
            }

            // Only builders without the custom layout apply this. cancelOnTouchOutside picks
            // whether an outside touch cancels the dialog.
            if (cancelOnTouchEnabled)
            {
                if (cancelOnTouchOutside)
                    dialog.setCanceledOnTouchOutside(true);    //点击外边可以关闭
                else
                    dialog.setCanceledOnTouchOutside(false);   //点击外边不可以关闭
            }

            dialog.show();
            return dialog;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
