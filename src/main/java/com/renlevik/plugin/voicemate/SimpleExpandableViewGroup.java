package com.renlevik.plugin.voicemate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds one TextView that is cut to its layout's maxLines while collapsed and shows all of its
 * lines while expanded. The listener hears the state after each measure that changes it: 1 when
 * the text fits in the collapsed lines (nothing to expand), 2 expanded, 3 collapsed.
 */
public class SimpleExpandableViewGroup extends FrameLayout {

    public interface ExpandEventListener {
        void onExpandEvent(int state);
    }

    public static final int STATE_NOT_EXPANDABLE = 1;
    public static final int STATE_EXPANDED = 2;
    public static final int STATE_COLLAPSED = 3;

    // Lines shown while collapsed when the TextView sets no maxLines of its own.
    private static final int DEFAULT_COLLAPSED_LINES = 3;

    private int collapsedLines = 0;
    private boolean expand = false;
    // 0 until the first measure, so the first state is always reported.
    private int state = 0;
    private ExpandEventListener listener;

    public SimpleExpandableViewGroup(Context context) {
        super(context);
    }

    public SimpleExpandableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExpandableViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpandEventListener(ExpandEventListener l) {
        this.listener = l;
    }

    /**
     * Used on bind, so a recycled row takes the state of its new item.
     */
    public void setExpand(boolean expand) {
        if (this.expand != expand) {
            this.expand = expand;
            requestLayout();
        }
    }

    /**
     * Text that already fits has nothing to expand, so the toggle is ignored.
     */
    public void toggle() {
        if (state == STATE_NOT_EXPANDABLE) {
            return;
        }
        expand = !expand;
        requestLayout();
    }

    private TextView findTextView() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    // setMaxLines asks for a new layout each time, so it is called only on a change.
    private static void setMaxLines(TextView text, int lines) {
        if (text.getMaxLines() != lines) {
            text.setMaxLines(lines);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final TextView text = findTextView();
        if (text == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (collapsedLines == 0) {
            final int max = text.getMaxLines();
            collapsedLines = (max > 0 && max < Integer.MAX_VALUE) ? max : DEFAULT_COLLAPSED_LINES;
        }
        // Measured with no line limit first, to learn whether the text needs more lines.
        setMaxLines(text, Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newState;
        if (text.getLineCount() <= collapsedLines) {
            newState = STATE_NOT_EXPANDABLE;
        } else if (expand) {
            newState = STATE_EXPANDED;
        } else {
            setMaxLines(text, collapsedLines);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            newState = STATE_COLLAPSED;
        }
        if (newState != state) {
            state = newState;
            // Posted, since the listener changes other views of the row during this layout pass.
            final ExpandEventListener l = listener;
            if (l != null) {
                post(() -> l.onExpandEvent(newState));
            }
        }
    }
}
