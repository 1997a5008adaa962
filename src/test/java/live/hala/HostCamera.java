package live.hala;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * The device's camera pipeline that Robolectric lacks, among StandInRunner's shadows (the tests'
 * and the launcher's): a previewing camera sends NV21 frames of its preview size (what it sees: a
 * colour gradient) to its preview callback on the main looper, 15 a second; a GLSurfaceView's
 * renderer runs on a GL thread of its own from setRenderer until the view leaves its window
 * (queued events; once in a window and not paused, surface created and changed, then a frame drawn
 * for each requestRender), drawing nowhere as there is no EGL; YuvImage compresses NV21 to JPEG.
 */
public class HostCamera {

    @Implements(Camera.class)
    public static class Preview extends ShadowCamera {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable frame = this::frame;

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            main.removeCallbacks(frame);
            main.postDelayed(frame, 66);
        }

        @Implementation
        @Override
        protected void stopPreview() {
            super.stopPreview();
            main.removeCallbacks(frame);
        }

        @Implementation
        @Override
        protected void release() {
            super.release();
            main.removeCallbacks(frame);
        }

        private void frame() {
            Camera.Size size = getParameters().getPreviewSize();
            int w = size.width, h = size.height;
            byte[] nv21 = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    nv21[y * w + x] = (byte) (40 + 180 * (x + y) / (w + h));
                }
            }
            for (int y = 0; y < h / 2; y++) {
                for (int x = 0; x < w; x += 2) {
                    nv21[w * h + y * w + x] = (byte) (96 + 64 * y * 2 / h); // V
                    nv21[w * h + y * w + x + 1] = (byte) (160 - 64 * x / w); // U
                }
            }
            invokePreviewCallback(nv21);
            main.postDelayed(frame, 66);
        }
    }

    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowGLSurfaceView {
        @RealObject
        private GLSurfaceView view;
        private GLSurfaceView.Renderer renderer;
        private ScheduledExecutorService thread;
        private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private final AtomicBoolean dirty = new AtomicBoolean();
        /** A surface to draw on: the view's window gives it once attached, a pause takes it. */
        private volatile boolean surface;
        private boolean paused;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            start();
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    start();
                    if (!paused) surface();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    surface = false;
                    thread.shutdown();
                }
            });
            if (view.isAttachedToWindow()) surface();
        }

        private void start() {
            if (thread != null && !thread.isShutdown()) return;
            thread = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "GLThread");
                t.setDaemon(true);
                return t;
            });
        }

        /** A new surface and GL context, then a frame: once attached, and on resume (the pause let them go). */
        private void surface() {
            queueEvent(() -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                surface = true;
            });
            requestRender();
        }

        @Implementation
        protected void setRenderMode(int mode) {
            this.mode = mode;
            if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) requestRender();
        }

        @Implementation
        protected int getRenderMode() {
            return mode;
        }

        @Implementation
        protected void requestRender() {
            if (thread == null || thread.isShutdown() || !dirty.compareAndSet(false, true)) return;
            queueEvent(() -> {
                dirty.set(false);
                if (!surface) return;
                renderer.onDrawFrame(null);
                if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && !thread.isShutdown()) {
                    thread.schedule(this::requestRender, 16, TimeUnit.MILLISECONDS);
                }
            });
        }

        /** Runs R on the GL thread; once the view has left its window that thread has ended, and R is dropped. */
        @Implementation
        protected void queueEvent(Runnable r) {
            if (!thread.isShutdown()) thread.execute(r);
        }

        @Implementation
        @Override
        protected void onPause() {
            paused = true;
            surface = false;
        }

        @Implementation
        @Override
        protected void onResume() {
            if (paused && view.isAttachedToWindow()) surface();
            paused = false;
        }
    }

    @Implements(YuvImage.class)
    public static class Jpeg {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
            if (format != ImageFormat.NV21) return false;
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                    int vu = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                    int v = (yuv[vu] & 0xff) - 128, u = (yuv[vu + 1] & 0xff) - 128;
                    argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                            | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double c) {
            return Math.max(0, Math.min(255, (int) c));
        }
    }
}
