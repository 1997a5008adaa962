package common.customview;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Util;

import chat.model.Buddy;

/**
 * One row of a group's member list: the member's avatar and name.
 */
public class MemberItemView extends LinearLayout {

    private final ImageView avatarView;
    private final TextView nameView;

    public MemberItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int pad = Util.dpToPx(context, 8);
        setPadding(pad, pad, pad, pad);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        avatarView = new ImageView(context);
        final int size = Util.dpToPx(context, 40);
        addView(avatarView, new LayoutParams(size, size));
        nameView = new TextView(context);
        nameView.setPadding(pad, 0, 0, 0);
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void bind(Buddy buddy) {
        nameView.setText(buddy.getBestName(getContext()));
        buddy.loadImageInto(getContext(), avatarView);
    }
}
