/*
 * Builds an AlertDialog from an inflated layout with a title, an icon, banner images, a message
 * and two buttons whose clicks go to View listeners rather than to the platform's dialog buttons.
 * The layout is inflated only when cancelable is false. With cancelable true, contentView and
 * messageView stay null and setTitle and setIcon fall back to the base builder. Only a cancelable
 * builder has its touch-outside setting applied in show(). The setters write straight into the
 * inflated views, so they run before show(), which creates the dialog, shows it and clears its
 * window background.
 */
package common.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import live.hala.R;

import app.theme.ThemeHelper;

public class ButtonAlertBuilder extends AlertDialog.Builder {
    private final int dialogType;
    private Context context;
    private TextView messageView;
    protected View contentView;
    
    private final boolean cancelable;

    private boolean cancelOnTouchOutside = true;

    /**
     * Passes false, so this form always gets the custom layout.
     */
    public ButtonAlertBuilder(Activity activity, int dialogType) {
       this(activity,dialogType,false);
    }

    /**
     * cancelable decides both whether the custom layout exists and whether show() sets
     * touch-outside cancelling. Methods that use contentView or messageView directly therefore
     * need it to be false.
     */
    public ButtonAlertBuilder(Activity activity, int dialogType, boolean cancelable) {
        super(activity);
        this.dialogType = dialogType;
        this.cancelable = cancelable;
        context = activity;
        
        if(!cancelable) {
	        LayoutInflater inflater = activity.getLayoutInflater();
	
	        View view = inflater.inflate(R.layout.custom_alert_dialog, null, false);
	
	        messageView = (TextView) view.findViewById(R.id.message);
	
	        setView(view);
	        contentView = view;
        }
    }

    /**
     * Shows the cancel button with the given text. The listener receives the button view, and
     * nothing here dismisses the dialog on click.
     */
    public ButtonAlertBuilder setCancelButton(int buttonTextId, View.OnClickListener listener) {
        Button cancelButton = (Button) contentView.findViewById(R.id.bt_cancel);
        cancelButton.setText(buttonTextId);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Resolves the string resource against the activity and reuses setActionButton.
     */
    public ButtonAlertBuilder setActionButtonRes(int buttonTextId, View.OnClickListener listener) {
    	return setActionButton(context.getString(buttonTextId), listener);
    }
    
    public ButtonAlertBuilder setActionButton(String buttonText, View.OnClickListener listener) {
    	// Unlike the cancel button, visibility is left unchanged, so the action button appears as
    	// the layout defines it.
    	Button actionButton = (Button) contentView.findViewById(R.id.bt_action);
    	actionButton.setText(buttonText);
    	actionButton.setOnClickListener(listener);
    	return this;
    }

    public ButtonAlertBuilder setIconRes (int iconResId) {
        contentView.findViewById(R.id.iv_icon).setBackgroundResource(iconResId);

        return this;
    }
    
    /**
     * Sets the image content of the same icon view whose background setIconRes sets, so both can
     * be drawn at once.
     */
    public ButtonAlertBuilder setIconDrawable(Drawable d) {
    	((ImageView) contentView.findViewById(R.id.iv_icon)).setImageDrawable(d);
    	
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
    public AlertDialog.Builder setMessage(CharSequence message) {
        // Needs messageView, which exists only when the builder was made with cancelable false.
        messageView.setText(message);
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

    public ButtonAlertBuilder setBannerRes (int bannerResId, int bannerImgResId) {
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
            
            // Only builders without the custom layout get here. cancelOnTouchOutside then decides
            // whether a touch outside the window cancels the dialog.
            if (cancelable) {
            	if(cancelOnTouchOutside) {
	                dialog.setCanceledOnTouchOutside(true); //点击外边可以关闭
	           	}else {
	           		dialog.setCanceledOnTouchOutside(false);   //点击外边不可以关闭
	           	}
             }

            return dialog;
        }catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }
}
