/*
 * Builds an AlertDialog whose whole body is an inflated layout holding an input field, a title, an
 * icon and banner images, and routes builder calls into that layout. setMessage fills the input
 * field instead of a message line, while setTitle and setIcon write into the layout's title view.
 * show() creates and shows the dialog, then restyles its window. Every setter writes straight into
 * the views inflated by the constructor, so callers chain the setters first and call show() last.
 */
package common.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import live.hala.R;

import app.theme.ThemeHelper;

public class BannerEditAlertBuilder extends AlertDialog.Builder {
    private final int dialogType;
    private Context context;
    private EditText inputView;
    protected View contentView;

    private boolean enabled = true;

    /**
     * Inflating with a null parent and then passing the view to setView makes the dialog own it.
     * contentView is kept so that later setters can find views inside it.
     */
    public BannerEditAlertBuilder(Activity activity, int dialogType) {
        super(activity);
        this.dialogType = dialogType;
        context = activity;
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.custom_alert_builder_et_new, null, false);
        inputView = (EditText) view.findViewById(R.id.et);

        setView(view);
        contentView = view;
    }
    
    public BannerEditAlertBuilder setInputTypeFlag(int type) {
    	inputView.setInputType(type);
    	return this;
    }

    /**
     * Returns the base builder type, so a chain that continues from here can reach only base or
     * overridden methods, not setIconRes or setBannerRes.
     */
    public AlertDialog.Builder setHintRes(int hintResId) {
        inputView.setHint(hintResId);
        return this;
    }

    public BannerEditAlertBuilder setIconRes (int iconResId) {
        contentView.findViewById(R.id.iv_icon).setBackgroundResource(iconResId);

        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        // The constructor always sets contentView, so the icon is drawn at the start of the title
        // text. The base builder's icon is used only when contentView is null.
        if (contentView != null) {
            TextView titleView = (TextView) contentView.findViewById(R.id.title);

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
        // The text becomes the input field's starting content for the user to edit, not a
        // read-only message.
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
            ThemeHelper.applyTextTheme(titleView);
        } else {
            return super.setTitle(title);
        }

        return this;
    }

    public BannerEditAlertBuilder setBannerRes (int bannerResId, int bannerImgResId) {
        contentView.findViewById(R.id.iv_banner).setBackgroundResource(bannerResId);
        contentView.findViewById(R.id.iv_banner_img).setBackgroundResource(bannerImgResId);

        return this;
    }

    @Override
    public AlertDialog show() {
        try {
            AlertDialog dialog = super.create();

            dialog.show();

            dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

            // type 1 uses the shake animation
            if(dialogType == 1) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.anim_shake;	//设置窗口弹出动画
            }

            return dialog;
        }catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }
}
