/*
 * Shows a list of text lines that it draws itself, scrolling them upward in a loop when they are
 * taller than the view. onMeasure sizes the view from the widest line and the line count, resets
 * the offset and starts or stops a Handler loop depending on whether the content fits. Message 0
 * moves the offset by one step per frame. When it reaches a line step or a full cycle, it posts
 * message 2 (advance the next stop) or message 3 (reset to the start). onDraw wraps each line by
 * the content height so the list repeats seamlessly. setScrollText goes through reset and a new
 * layout pass to restart all of this.
 */
package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

/**
 * 滚动的文本框
 */
public class ScrollTextView extends AppCompatTextView {

    // EXACTLY模式下文本框的宽和高，否则为-1
    private int measuredWidth = -1;
    private int measuredHeight = -1;

    /**
     * Grows by one line's share at each pause (message 2) and goes back to one share after a full
     * cycle (message 3) or a new measure.
     */
    private float stepHeight = 0f; //每次停顿前需要滚动的距离
    // 内部内容增加的高度，防止文字紧贴在一起
    private float internalSpacing = 0f;
    float contentHeight = 0f; //总内容高度

    private int frameDelay = 10; //每帧间隔时间
    private int pauseDelay = 0; //每屏停留时间

    private float scrollStepDp = 0.5f; //移动1帧，几个dp
    float scrollStep = 1.5f; //移动1帧，几个pixel
    float offset ;

    private List<String> texts;
    boolean scrolling = false;
    Handler handler;

    public ScrollTextView(Context context, AttributeSet at) {
        super(context, at);
        initHandler();
    }

    public ScrollTextView(Context context, AttributeSet at, int i) {
        super(context, at, i);
        initHandler();
    }

    /**
     * 要显示的文本改变时，停止当前的滚动，回到初始状态
     */
    private void reset() {
        // Clears the TextView's own text so super.onDraw draws nothing beneath the custom lines.
        // It drops every pending scroll message, then requests a layout so onMeasure decides again
        // whether to scroll.
        stopScroll();
        offset = 0f;
        contentHeight = 0f;
        setText("");
        if (handler!=null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
        }
        requestLayout();
        invalidate();
    }

    /**
     * 计算自己的高度
     */
    private int measureHeight(int measuredWidth, int measureSpec) {
        int heightMode = MeasureSpec.getMode(measureSpec);
        int heightSize = MeasureSpec.getSize(measureSpec);

        int lineCount = texts == null ? 0 : texts.size();
        // Example: 3 lines, line height 40, padding 10+10, spacing 5: contentHeight 120+20+15 =
        // 155, stepHeight about 51.7.
        contentHeight = (getLineHeight() * lineCount) + getPaddingBottom() +getPaddingTop() + internalSpacing * lineCount;
        stepHeight = contentHeight / lineCount;
        int measuredHeight = heightSize;
        // The field measuredHeight is kept only for EXACTLY, where onDraw uses it; AT_MOST clears
        // it, and UNSPECIFIED returns the given size and leaves the field unchanged.
        if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = (int) Math.min(contentHeight, heightSize);
            this.measuredHeight = -1;
        } else if (heightMode == MeasureSpec.EXACTLY) {
            this.measuredHeight = heightSize;
        }
        return measuredHeight;
    }

    /**
     * 计算自己的宽度，如果是AT_MOST则取所有line中宽度最大的一个。
     */
    private int measureWidth(int measureSpec) {
        int widthMode = MeasureSpec.getMode(measureSpec);
        int widthSize = MeasureSpec.getSize(measureSpec);
        int measuredWidth = widthSize;
        // AT_MOST takes the widest line's text width, rounded and capped at the offered size;
        // padding is not added.
        if (widthMode == MeasureSpec.AT_MOST) {
            float a = 0;
            if (texts != null && !texts.isEmpty()) {
                for (String s : texts) {
                    float b = getPaint().measureText(s);
                    if (a < b) {
                        a = b;
                    }
                }
            }
            measuredWidth = (int) Math.rint(a);
            measuredWidth = Math.min(measuredWidth, widthSize);
            this.measuredWidth = -1;
        }
        if (widthMode == MeasureSpec.EXACTLY) {
            this.measuredWidth = widthSize;
        }
        return measuredWidth;
    }

    public void startScroll() {
        // The scrolling flag keeps a second call from starting a second frame chain.
        if (!scrolling) {
            handler.sendEmptyMessage(0);
            scrolling = true;
        }
    }

    public void stopScroll() {
        if (scrolling) {
            handler.removeMessages(0);
            scrolling = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new layout pass decides again whether to scroll.
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every pending message, not only frames, so nothing fires while detached; the
        // cleared flag lets the next onMeasure start scrolling again.
        handler.removeCallbacksAndMessages(null);
        scrolling = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texts == null) return;
        float x = getPaddingLeft();
        float lineHeight = getLineHeight();
        float textSize = getPaint().getTextSize();

        for (int i = 0; i < texts.size(); i++) {
            float baseline = lineHeight * i + textSize + offset + i * internalSpacing;
            // With an EXACTLY height smaller than the content, the boundary becomes negative, so
            // lines stay in place until they scroll that far above the top.
            float boundary = measuredHeight>-1? Math.min(0, measuredHeight-contentHeight):0;
            if (baseline < boundary) {
                baseline += contentHeight;
            } else if (baseline >= boundary && baseline < boundary + textSize) {
                canvas.drawText(texts.get(i), x, baseline + contentHeight, getPaint());
            }
            // A baseline past the content height is drawn there and one content height higher, so
            // a line leaving the bottom also shows at the top.
            if (baseline >= contentHeight) {
                canvas.drawText(texts.get(i), x, baseline, getPaint());
                baseline -= contentHeight;
            }
            canvas.drawText(texts.get(i), x, baseline, getPaint());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every layout pass restarts from the first line, and a new height decides again whether
        // scrolling is needed.
        offset = 0f;
        if (height<contentHeight) {
            startScroll();
        } else {
            stopScroll();
        }
    }

    public void setInternalSpacing(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        internalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        invalidate();
    }

    public void setScrollText(List<String> texts) {
        this.texts = texts;
        reset();
    }

    void initHandler() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 0.5 dp at density 3 gives 1.5 px per frame.
        scrollStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollStepDp, metrics);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // When the content fits, any message ends the loop and resets the offset, so a
                // pending message cannot scroll a view that no longer overflows.
                if (contentHeight <= getHeight()) {
                    offset = 0f;
                    stopScroll();
                    return;
                }
                switch (msg.what) {
                    case 0://滚动一帧，滚完一整轮或到达停顿位置时发暂停信号，否则继续下一帧
                        offset -= scrollStep;
                        invalidate();
                        // The full-cycle check comes before the line-stop check. Example: with
                        // content 155 and 3 lines, stops come at about 51.7 and 103.3, and at 155
                        // message 3 resets instead.
                        if (offset >= contentHeight || offset <= -contentHeight) {
                            handler.sendEmptyMessageDelayed(3, pauseDelay);
                        } else if (offset >= stepHeight || offset <= -stepHeight|| getHeight() <= 0){
                            handler.sendEmptyMessageDelayed(2, pauseDelay);
                        } else {
                            handler.sendEmptyMessageDelayed(0, frameDelay);
                        }
                        break;
                    case 1://移动信号
                        offset += msg.arg1;
                        if (offset >= contentHeight || offset <= -contentHeight || getHeight() <= 0) {
                            offset = 0;
                        }
                        invalidate();
                        break;
                    case 2://停滞...
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, frameDelay);
                        // Removing message 0 before reposting keeps a single frame chain; the next
                        // stop is pushed one line's share further.
                        stepHeight += contentHeight / texts.size();
                        break;
                    case 3:
                        offset = 0;
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, frameDelay);
                        stepHeight = contentHeight / texts.size();
                        break;
                }
            }
        };
    }
}
