// Stand-in for the app's fork of WebRTC's SurfaceViewRenderer: a real SurfaceView for layouts that
// fills its surface with the "black screen" colour and reports frames to its listeners. No native
// WebRTC here, so no frame pixels are drawn.
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class AHASurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
    private final List<AHAEglRenderer.FrameListener> frameListeners = new ArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private EglBase.Context eglContext;
    private int blackScreenColor = Color.BLACK;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public AHASurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public AHASurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
        rendererEvents = events;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    /**
     * This drops the context, the listeners and the picture only, whereas WebRTC's
     * SurfaceViewRenderer releases its EGL renderer here.
     */
    public synchronized void release() {
        eglContext = null;
        rendererEvents = null;
        frameListeners.clear();
        clearImage();
    }

    public void setMirror(boolean mirror) {
        // This mirrors by flipping the whole view with scaleX, whereas WebRTC's
        // SurfaceViewRenderer mirrors the drawn frame inside its EGL renderer.
        setScaleX(mirror ? -1f : 1f);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public void setBlackScreenColor(int color) {
        blackScreenColor = color;
        clearImage();
    }

    /** The listener gets the next frame once; scale is the bitmap's size relative to the frame. */
    public synchronized void addFrameListener(AHAEglRenderer.FrameListener listener, float scale) {
        // The scale is ignored in this stub, whereas WebRTC's EglRenderer uses it to size the
        // bitmap it copies from the next frame.
        frameListeners.add(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        final RendererCommon.RendererEvents events;
        final List<AHAEglRenderer.FrameListener> listeners;
        boolean first = false;
        boolean resized = false;
        synchronized (this) {
            if (eglContext == null) {
                return;
            }
            events = rendererEvents;
            if (!firstFrameRendered) {
                firstFrameRendered = first = true;
            }
            if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation) {
                frameWidth = frame.getRotatedWidth();
                frameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                resized = true;
            }
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        if (events != null && first) {
            events.onFirstFrameRendered();
        }
        if (resized) {
            post(this::requestLayout);
            if (events != null) {
                events.onFrameResolutionChanged(frame.getRotatedWidth(), frame.getRotatedHeight(), frame.getRotation());
            }
        }
        for (AHAEglRenderer.FrameListener l : listeners) {
            // The stand-in frame carries no pixels to copy.
            l.onFrame(null);
        }
    }

    /** SCALE_ASPECT_FIT keeps the frame's aspect ratio inside the given size; the others fill it. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        final int fw, fh;
        synchronized (this) {
            fw = frameWidth;
            fh = frameHeight;
        }
        if (scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FIT || fw == 0 || fh == 0) {
            return;
        }
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if ((long) w * fh > (long) h * fw) {
            w = h * fw / fh;
        } else {
            h = w * fh / fw;
        }
        setMeasuredDimension(w, h);
    }

    /** Fills the surface with the black screen colour, as the renderer shows with no frame. */
    private void clearImage() {
        final SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        final Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(blackScreenColor, android.graphics.PorterDuff.Mode.SRC);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        clearImage();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        clearImage();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
