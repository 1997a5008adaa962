/*
 * Builds an AlertDialog around a layout with a phone number field, a title, an icon, banner images
 * and an action button, and offers a static helper that shows such a dialog and reports a
 * validated number. showPhoneDialog chains the styling setters, shows the dialog and then wires
 * the action button. On click it checks the phone field and either passes the number to an
 * UpdateListener and dismisses, or marks the field invalid and keeps the dialog open.
 * getPhoneInputOf gives that click handler access to the builder's phone field.
 */
package common.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.ialokim.phonefield.PhoneInputLayout;

import callback.UpdateListener;
import live.hala.R;

import app.theme.ThemeHelper;

public class PhoneInputAlertBuilder extends AlertDialog.Builder {
    private final int dialogType;
    private Context context;
    protected View contentView;

    /**
     * Found in the inflated layout by the constructor and read back through getPhoneInputOf.
     */
    private PhoneInputLayout phoneInput;

    private boolean enabled = true;

    public PhoneInputAlertBuilder(Activity activity, int dialogType) {
        super(activity);
        this.dialogType = dialogType;
        context = activity;
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_input_phone, null, false);
        phoneInput = (PhoneInputLayout) view.findViewById(R.id.phone_input_layout);

        setView(view);
        contentView = view;
    }

    public PhoneInputAlertBuilder setIconRes (int iconResId) {
        contentView.findViewById(R.id.iv_icon).setBackgroundResource(iconResId);

        return this;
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
    public AlertDialog.Builder setMessage(int messageId) {
        return setMessage(this.context.getString(messageId));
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

    public PhoneInputAlertBuilder setBannerRes (int bannerResId, int bannerImgResId) {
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

    public static void showPhoneDialog(Activity activity, UpdateListener listener) {
        // Type 1 makes show() select the shake animation.
        final PhoneInputAlertBuilder builder = new PhoneInputAlertBuilder(activity,1);

        // setTitle returns the base builder type, but show() still runs this class's override. The
        // action button is looked up after show(), once the dialog holds the inflated layout.
        final AlertDialog dialog = builder.setIconRes(R.drawable.img_points_big).setBannerRes(R.drawable.alert_dialog_banner_bkg, R.drawable.alert_dialog_banner_img).setTitle(R.string.login).show();

        Button action = (Button) dialog.findViewById(R.id.bt_action);
        action.setText(R.string.ok);

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is reported only when isValid() on the phone input returns true. Otherwise
                // an error appears and the dialog stays open.
                if (getPhoneInputOf(builder).isValid()) {
                    // The E.164 form begins with a plus sign, which is dropped, so "+4930123456"
                    // is passed on as "4930123456".
                    String phoneNumber = getPhoneInputOf(builder).getPhoneNumberE164();
                    if (phoneNumber.startsWith("+")) {
                        phoneNumber = phoneNumber.substring(1);
                    }
                    
                    // The listener runs before the dismiss. A failure while dismissing is ignored,
                    // so it cannot undo the report.
                    listener.onUpdate(0,phoneNumber);

                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                } else {
                    getPhoneInputOf(builder).setError(activity.getString(R.string.error_invalid));
                }
            }
        });
    }

    /**
     * Package-level static accessor that the anonymous click listener calls on the final builder
     * reference.
     */
    static PhoneInputLayout getPhoneInputOf(PhoneInputAlertBuilder builder) {
        return builder.phoneInput;
    }
}
