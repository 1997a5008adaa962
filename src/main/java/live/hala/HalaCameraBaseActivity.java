/*
 * Runs a camera preview through OpenGL and hands each drawn frame to a subclass. onResume opens a
 * camera and resumes the GLSurfaceView. The renderer's onSurfaceCreated builds a texture and a
 * SurfaceTexture on it, then posts that to PreviewHandler, whose main-thread startCameraPreview
 * binds the camera to it and starts the preview. Each preview callback stores the frame bytes in
 * frameData and requests a render. onDrawFrame then latches the texture, draws it, and passes the
 * texture and bytes to processFrame. Camera and GL resources are dropped in onPause, and camera
 * steps are skipped while hasCameraPermission returns true, which means the permission is missing.
 */
package live.hala;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import camera.CameraUtils;
import com.faceunity.fulivedemo.AspectFrameLayout;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;
import common.customview.MessageAlertBuilder;
import gles.GlTextureRenderer;
import gles.TextureSpec;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.AndroidVersion;
import app.util.LogUtil;

import app.match.MainScreenController;

/**
 * Subclasses supply a layout with the views glsv, afl and btn_choose_camera, plus the hooks
 * onViewsReady, applyTopInset and processFrame.
 */
public abstract class HalaCameraBaseActivity extends AppCompatActivity
		implements Camera.PreviewCallback, View.OnClickListener {

	private static final String TAG = "FURenderToNV21Image";
    private Camera camera;
    protected GLSurfaceView glSurfaceView;
    protected int previewWidth, previewHeight;

    private final boolean enabled = true;
    /**
     * Frame counter and window start time for the FPS log written every 100 drawn frames.
     */
    private int frameCount = 0;
    private long fpsStartTime = 0;
    private long costTime = 0;
    private Context context;

    private CameraRenderer renderer;
    protected PreviewHandler previewHandler;

    private boolean debug = false;

    /**
     * Newest preview buffer from onPreviewFrame, read by onDrawFrame on the GL thread.
     */
    private byte[] frameData;

    /**
     * Facing constant of the camera actually opened, which can differ from the one requested after
     * the fallback; switchCamera toggles from it.
     */
    private int cameraFacing;

    /**
     * Display orientation returned by CameraUtils when the camera opened; subclasses read it
     * through getCameraOrientation.
     */
    private int cameraOrientation;

    /**
     * Last top system-bar inset, kept so setupViews can apply an inset that arrived before the
     * views existed.
     */
    private int topInset;

    /**
     * Opens the first camera with the requested facing, or else the last camera. It then sets
     * orientation, continuous-video focus where supported, and a preview size chosen for w by h.
     * It throws a RuntimeException if a camera is already held or none opens, and callers catch
     * that.
     */
    private void openCamera(int facing, int w, int h) {
        if (debug) LogUtil.logWarning(TAG, "openCamera");
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }
        int index=0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
                cameraFacing = facing;
                index = i;
                break;
            }
        }
        // Fall back to the last camera when none has the requested facing
        if (camera == null) {
            if (numberOfCameras > 0) {
                index = numberOfCameras - 1;
                Camera.getCameraInfo(index, info);
                camera = Camera.open(index);
                cameraFacing = info.facing;
            }
        }
        if (camera == null) {
            throw new RuntimeException("unable to open camera");
        }

        // index is the camera actually opened, so the orientation also matches a fallback camera.
        cameraOrientation = CameraUtils.setCameraDisplayOrientation(this, index,camera);

        Camera.Parameters parameters = camera.getParameters();

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        CameraUtils.choosePreviewSize(parameters, w, h);

        // Focus mode and preview size only take effect once the edited parameters are set back
        // here.
        camera.setParameters(parameters);
    }

    /**
     * Clears the callback before release so no frame reaches onPreviewFrame afterwards, and nulls
     * the field so openCamera may run again. It does nothing when no camera is held.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            LogUtil.logError(TAG, "release camera");
        }
    }

    protected abstract int getLayoutId();

    protected abstract void onViewsReady();

    /**
     * Called only once the permission is present: from onCreate, the permission result or
     * onActivityResult.
     */
    private void setupViews() {
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 0.7f;
        getWindow().setAttributes(params);

        // The switch button is hidden when the device reports fewer than two cameras.
        if (Camera.getNumberOfCameras() <2) {
            findViewById(R.id.btn_choose_camera).setVisibility(View.GONE);
        }
        context = this;
        glSurfaceView = findViewById(R.id.glsv);
        // GLSurfaceView requires the ES 2.0 context version before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new CameraRenderer();
        glSurfaceView.setRenderer(renderer);
        // Frames are drawn only when onPreviewFrame calls requestRender, so the draw rate follows
        // the camera.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Built on the main thread, so startCameraPreview, reached through its messages, runs
        // there.
        previewHandler = new PreviewHandler(this);

        if (topInset > 0) {
            applyTopInset(topInset);
        }
        onViewsReady();
    }

    protected abstract void applyTopInset(int top);

    /**
     * Carries a new SurfaceTexture from the GL thread to the main thread under message code 1. It
     * holds the activity weakly so queued messages don't keep it alive.
     */
    static class PreviewHandler extends Handler {

        private WeakReference activityRef;

        PreviewHandler(HalaCameraBaseActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HalaCameraBaseActivity activity = (HalaCameraBaseActivity) activityRef.get();
            switch (msg.what) {
                case 1:
                    activity.startCameraPreview((SurfaceTexture) msg.obj);
                    break;
            }
        }
    }

    /**
     * Hook run first in CameraRenderer.release during onPause; empty by default.
     */
    protected void onReleaseResources() {

    }

    /**
     * Binds the open camera to the given texture and starts the preview. With no camera it only
     * logs, and a later createSurfaceTexture posts again. A failure in either step is printed and
     * the next step still runs.
     */
    private void startCameraPreview(SurfaceTexture previewSurfaceTexture) {
        LogUtil.logError(TAG, "handleCameraStartPreview");
        if (camera == null) {
            LogUtil.logError(TAG, "handleCameraStartPreview camera null!!!");
            return;
        }
        camera.setPreviewCallback(this);
        try {
            camera.setPreviewTexture(previewSurfaceTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its GL callbacks run on the GL thread, while release runs on the main thread from onPause
     * after glSurfaceView.onPause.
     */
    class CameraRenderer implements GLSurfaceView.Renderer {

        private final int[] textureIdHolder = new int[1];
        int textureId;
        SurfaceTexture surfaceTexture;
        GlTextureRenderer effect;
        /**
         * Texture transform of the latest camera frame, refreshed on each draw.
         */
        float[] transformMatrix = new float[16];

        boolean ready;

        public void release() {
            onReleaseResources();
            if (effect != null) {
                effect.release(false);
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
        }

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs whenever a GL context is created, so the texture and the SurfaceTexture are
            // built with it and the preview is started through the handler.
            LogUtil.logError(TAG, "xnSurfaceCreated");
            effect = new GlTextureRenderer(new TextureSpec(TextureSpec.Target.TEXTURE_EXT));
            textureId = effect.createTexture();
            createSurfaceTexture();
            ready = true;
		}

        /**
         * Must run on the GL thread, from onSurfaceCreated or queueEvent, because the
         * SurfaceTexture is tied to textureId. It releases any old one and posts the new one so
         * the handler restarts the preview on whatever camera is open.
         */
        public void createSurfaceTexture() {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(textureId);
            previewHandler.sendMessage(previewHandler.obtainMessage(1, surfaceTexture));
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LogUtil.logError(TAG, "onSurfaceChanged " + width + " " + height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (debug) LogUtil.logError(TAG, "onDrawFrame");
            try {
                // updateTexImage latches the newest camera frame into the texture; errors are
                // printed and drawing goes on with the previous matrix.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }

            frameCount++;

            // Logs FPS as 1000 / (elapsed ms / 100): 100 frames in 4000 ms gives 1000 / 40 = 25.
            if (frameCount == 100) {
                frameCount = 0;
                long currentFrameTime = System.currentTimeMillis();
                LogUtil.logInfo(TAG, "renderToNV21Image FPS : " + 1000.0f / ((currentFrameTime - fpsStartTime) / 100.0f));
                fpsStartTime = currentFrameTime;
                LogUtil.logInfo(TAG, "renderToNV21Image cost time avg : " + costTime / 100.0f);
                costTime = 0;
            }

            byte[] data;
            // The local copy keeps the null check and the processFrame call on the same array even
            // if a new frame is stored meanwhile.
            synchronized (this) {
                data = frameData;
            }
            // Nothing is drawn until the first preview callback has stored bytes.
            if (data == null || data.length == 0) {
                LogUtil.logError(TAG, "camera nv21 bytes null");
                return;
            }
            effect.draw(textureId, transformMatrix);
            processFrame(0, textureId, data, surfaceTexture);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_choose_camera) {
            switchCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainScreenController.setupStatusBar(this);
        if (hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 106);
        } else {
            setupViews();
        }

        // The insets listener is set in both branches, so topInset is recorded even before
        // setupViews runs.
        ViewCompat.setOnApplyWindowInsetsListener(
                getWindow().getDecorView(), this::onApplyWindowInsets);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasCameraPermission()) {
            return;
        }
        releaseCamera();

        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }

        if (renderer != null) {
            renderer.release();
        }
        fpsStartTime = 0;
        costTime = 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (debug) LogUtil.logWarning(TAG, "onPreviewFrame");
        synchronized (this) {
            frameData = data;
        }
        glSurfaceView.requestRender();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 106 matches the requests made in onCreate, onActivityResult and the rationale
        // dialog.
        if (requestCode == 106) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViews();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Should we show an explanation?
                Activity activity = this;
                MessageAlertBuilder builder = new MessageAlertBuilder(this, 1);
                builder.setTitle(R.string.notice)
                        .setMessage(R.string.permission_camera_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 106);
                            }
                        }).show();
            } else {
                // Permission has been denied before; tell the user to enable it in Settings
                ChatDataHelper.showPermissionDialog(this, getString(R.string.permission_camera_set_in_settings));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            return;
        }
        previewWidth = 1280;
        previewHeight = 720;

        try {
            openCamera(1, 1280, 720);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            LogUtil.logError(TAG, "open camera size " + size.width + " " + size.height);

            ((AspectFrameLayout) findViewById(R.id.afl))
                    .setAspectRatio(this.previewHeight * 1.0f / this.previewWidth);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Retry opening the camera after a short delay
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        openCamera(1, previewWidth, previewHeight);
                        Camera.Parameters parameters = camera.getParameters();
                        Camera.Size size = parameters.getPreviewSize();
                        previewWidth = size.width;
                        previewHeight = size.height;
                        LogUtil.logError(TAG, "open camera size " + size.width + " " + size.height);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((AspectFrameLayout) findViewById(R.id.afl))
                                        .setAspectRatio(HalaCameraBaseActivity.this.previewHeight * 1.0f / HalaCameraBaseActivity.this.previewWidth);
                                // The first SurfaceTexture found no camera; as in switchCamera, a
                                // new one starts the preview on this one.
                                glSurfaceView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.createSurfaceTexture();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Null when setupViews has not run yet.
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 997) {
            if (hasCameraPermission()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 106);
            } else {
                setupViews();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called on the GL thread after each draw with type 0, the texture id, the newest stored
     * preview bytes and the SurfaceTexture.
     */
    protected abstract void processFrame(int type, int textureId,
                                         byte[] imageBytes,
                                         SurfaceTexture previewSurfaceTexture);

    protected int getCameraOrientation() {
        return cameraOrientation;
    }

    protected boolean isFrontCamera() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Toggles between front and back, passing the current preview size as the requested size.
     */
    protected void switchCamera() {
        LogUtil.logWarning(TAG, "onCameraChange");
        releaseCamera();
        // Release comes first because openCamera throws while a camera is still held. When the
        // other camera fails to open, the preview stays off until the next tap or resume.
        try {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, previewWidth, previewHeight);
            } else {
                openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, previewWidth, previewHeight);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        // A new SurfaceTexture made on the GL thread makes the handler start the preview on the
        // newly opened camera.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.createSurfaceTexture();
            }
        });
    }

    /**
     * Stores the top system-bar inset and applies it when positive. Returning CONSUMED keeps the
     * insets from reaching child views.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        this.topInset = top;
        if (top > 0) {
            this.applyTopInset(top);
        }
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Returns true when CAMERA is not granted on API 23 and up, and false below 23. Every caller
     * treats true as a reason to request the permission or skip camera work.
     */
    private boolean hasCameraPermission() {
        if (AndroidVersion.getSdkInt() < 23) {
            return false;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permissionCheck != PackageManager.PERMISSION_GRANTED;
    }
}
