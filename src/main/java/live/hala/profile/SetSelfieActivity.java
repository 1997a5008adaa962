/*
 * Runs a selfie screen that shows the camera preview and, after a tap and a three-second
 * countdown, saves one frame (or five in burst mode) and returns the saved file paths as the
 * activity result. onResume opens a camera and the GL thread's onSurfaceCreated builds a texture
 * and SurfaceTexture, then posts it to CameraHandler, whose startPreview on the main thread
 * attaches it to the camera. Each onPreviewFrame stores the newest NV21 buffer and requests a
 * render, and onDrawFrame draws it. When countdownTask has set capturePending, onDrawFrame hands
 * that buffer to saveSelfie, which decodes and writes WebP files on a background thread. Nothing
 * camera-related runs until the camera permission is granted and setupViews has built the views,
 * renderer and handler.
 */
package live.hala.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import camera.CameraUtils;

import com.faceunity.fulivedemo.AspectFrameLayout;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import common.customview.MessageAlertBuilder;

import app.chat.ServerUrls;

import gles.GlTextureRenderer;
import gles.TextureSpec;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import live.hala.R;

import app.match.MainScreenController;

import app.util.AndroidVersion;
import app.util.LogUtil;
import app.util.Util;

/**
 * Serves as the camera's preview callback (registered in startPreview) and as a click listener
 * whose onClick reacts only to the btn_choose_camera id.
 */
public class SetSelfieActivity extends Activity implements Camera.PreviewCallback, View.OnClickListener {

    /**
     * Runs on the GLSurfaceView render thread and owns the GL texture and the SurfaceTexture that
     * the camera writes preview images into.
     */
    class PreviewRenderer implements GLSurfaceView.Renderer {
        /**
         * Created once per GL surface in onSurfaceCreated; every recreateTexture wraps this same
         * texture id in a fresh SurfaceTexture.
         */
        int textureId;

        boolean initialized;
        SurfaceTexture surfaceTexture;
        GlTextureRenderer filter;
        /**
         * Filled from the SurfaceTexture on each frame and passed to filter.draw so the texture is
         * sampled with the camera's orientation and crop.
         */
        float[] transformMatrix = new float[16];
        private final int[] textureHolder = new int[1];

        int renderedFrames = 0;

        /**
         * Called from onPause after the camera is stopped and the GL view is paused; the false
         * argument is passed straight to GlTextureRenderer.release.
         */
        public void release() {
            renderedFrames = 0;
            if (filter != null) {
                filter.release(false);
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
        }

        /**
         * Must run on the GL thread because the SurfaceTexture is bound to a GL texture. The
         * camera must already be open when this runs, since the main-thread handler passes the new
         * SurfaceTexture to startPreview, which logs and returns when camera is null.
         */
        public void recreateTexture() {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            SurfaceTexture map = new SurfaceTexture(textureId);
            handler.sendMessage(handler.obtainMessage(CAMERA_SET_PREVIEW_TEXTURE, map));
            surfaceTexture = map;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (debug) {
                LogUtil.logError("FURenderToNV21Image", "onDrawFrame");
            }
            try {
                // Latches the newest camera image into textureId; a failure is printed and the
                // frame is still drawn from whatever the texture holds.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Logs once every 100 frames: if 100 frames took 4000 ms, (4000 / 100) = 40 ms per
            // frame, so 1000 / 40 = 25 FPS is logged.
            fpsFrameCount++;
            if (fpsFrameCount == 100) {
                fpsFrameCount = 0;
                long now = System.currentTimeMillis();
                LogUtil.logInfo("FURenderToNV21Image", "renderToNV21Image FPS : " + 1000.f / ((now - lastFpsTime) / 100.f));
                lastFpsTime = now;

                LogUtil.logInfo("FURenderToNV21Image", "renderToNV21Image cost time avg : " + costTotal / 100.f);
                costTotal = 0;
            }

            // Reads the shared frame reference once so the checks, the draw and the capture below
            // all use the same array.
            byte[] currentNV21Array;
            synchronized (this) {
                currentNV21Array = frameData;
            }

            // Until the first onPreviewFrame arrives there is no buffer, so nothing is drawn and
            // no capture can happen.
            if (currentNV21Array == null || currentNV21Array.length == 0) {
                LogUtil.logError("FURenderToNV21Image", "camera nv21 bytes null");
                return;
            }
            filter.draw(textureId, transformMatrix);

            // capturePending is set through queueEvent on this same thread, so it is read and
            // cleared here without racing countdownTask. The bytes saved are the raw NV21 preview
            // buffer, not the drawn image, and they are mirrored only for a front-facing camera.
            if (capturePending) {
                boolean mirror = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                saveSelfie(currentNV21Array, mirror, orientation, previewWidth, previewHeight,
                        ServerUrls.DATA_DIR_TEMP + SystemClock.uptimeMillis());
                capturePending = false;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LogUtil.logError("FURenderToNV21Image", "onSurfaceChanged "+width +" "+height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            LogUtil.logError("FURenderToNV21Image", "xnSurfaceCreated");

            // Camera images reach GL through a SurfaceTexture, which needs an external texture
            // target, hence TEXTURE_EXT.
            filter = new GlTextureRenderer(new TextureSpec(TextureSpec.Target.TEXTURE_EXT));

            textureId = filter.createTexture();
            // Creating the SurfaceTexture here also starts the camera preview through the handler,
            // so the preview begins as soon as the GL surface exists.
            recreateTexture();


            initialized = true;
        }

    }

    /**
     * Holds the activity only weakly so messages still queued after the activity finishes do not
     * keep it reachable. It handles only CAMERA_SET_PREVIEW_TEXTURE, whose obj is the
     * SurfaceTexture, and runs on the main thread because setupViews creates it there.
     */
    static class CameraHandler extends Handler {
        private WeakReference activityRef;

        CameraHandler(SetSelfieActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SetSelfieActivity activity = (SetSelfieActivity) activityRef.get();
            final int what = msg.what;
            if (what == CAMERA_SET_PREVIEW_TEXTURE) {
                activity.startPreview((SurfaceTexture) msg.obj);
            }
        }
    }

    /**
     * Checked means burst mode (five captures); unchecked means a single capture.
     */
    private SwitchCompat switchButton;

    protected ImageView faceDetectView;
    private View faceLargeView;

    CameraHandler handler;

    Context context;

    private View flashView;
    private TextView screenshotHint;

    /**
     * Gates the per-frame debug logs in onDrawFrame, onPreviewFrame and openCamera.
     */
    boolean debug = false;
    Camera camera;
    PreviewRenderer renderer;
    GLSurfaceView glSurfaceView;
    /**
     * onResume requests 1280x720 and then overwrites these with the size the camera actually
     * chose; they give the NV21 dimensions used when decoding a capture and the view's aspect
     * ratio.
     */
    int previewWidth, previewHeight;
    /**
     * Facing of the camera that openCamera actually opened, which may differ from the one
     * requested; switchCamera opens the opposite facing.
     */
    int cameraFacing;
    final boolean ready = true;
    /**
     * Newest preview buffer handed over by onPreviewFrame and read by the renderer on the GL
     * thread.
     */
    byte[] frameData;

    int fpsFrameCount = 0;
    long lastFpsTime = 0;
    long costTotal = 0;

    /**
     * Number of captures already queued in the current countdown run, compared with 5 or 1 in
     * countdownTask.
     */
    private int burstCount = 0;

    private static final int CAMERA_SET_PREVIEW_TEXTURE = 1;

    /**
     * Clearing the callback before release stops further onPreviewFrame calls. Nulling the field
     * lets openCamera run again, since it throws when a camera is still held.
     */
    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            LogUtil.logError("FURenderToNV21Image", "release camera");
        }
    }

    /**
     * The camera parameter is the mirror flag. Decoding and file writes run on a new thread so the
     * GL thread keeps drawing while a capture is saved.
     */
    private void saveSelfie(byte[] dapNv21Array, boolean camera, int orientation, int w, int h, String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // decode the NV21 frame into a square bitmap
                Bitmap b = null;
                // The primary decoder rotates the raw NV21 data before cropping; if it throws or
                // returns null, nv21ToBitmap crops first and rotates the bitmap instead.
                try {
                    b = Nv21Converter.decodeRotatedNv21(dapNv21Array, camera, orientation, w, h);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (b == null) {
                    try {
                        b = nv21ToBitmap(dapNv21Array, camera, orientation, w, h);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                BufferedOutputStream fout = null;
                BufferedOutputStream foutS = null;
                try {
                    // frameIndex is reset to 0 on each tap and advances once per capture, so a
                    // burst fills slots 0 to 4 of resultPaths. Only the capture in slot 0 can
                    // write the full-size image.
                    int fi = frameIndex++;
                    fi %= 5;
                    if (fi == 0) {
                        // The full-size WebP at path is written only when ServerStub.lastSenderId
                        // is null or empty; otherwise resultPath is set to "" so the result
                        // carries no full-size file.
                        if (ServerStub.lastSenderId == null || ServerStub.lastSenderId.length() <= 0) {
                            fout = new BufferedOutputStream(new FileOutputStream(path));
                            b.compress(Bitmap.CompressFormat.WEBP, 80, fout);
                            resultPath = path;
                        } else {
                            resultPath = "";
                        }
                    }

                    // Every capture also writes a 160x160 thumbnail at path + "_s". In single mode
                    // only slot 0 of resultPaths is filled and the other four stay "".
                    Bitmap thumb = Bitmap.createScaledBitmap(b, 160, 160, false);
                    foutS = new BufferedOutputStream(new FileOutputStream(
                            path + "_s"));
                    thumb.compress(Bitmap.CompressFormat.WEBP, 80, foutS);
                    thumb.recycle();
                    resultPaths[fi] = path + "_s";
                    // The full bitmap is recycled only after both encodes have used it.
                    b.recycle();
                } catch (IOException t) {
                    t.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing also flushes the buffered streams; close errors are ignored so one
                    // failure does not skip the other close.
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (Exception e) {
                        }
                    }
                    if (foutS != null) {
                        try {
                            foutS.close();
                        } catch (Exception e) {
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Runs only once the camera permission is held: from onCreate, from a granted permission
     * result, or after request 997 returns. It builds the views, the GL renderer and the handler
     * that the camera code relies on.
     */
    private void setupViews() {
        setContentView(R.layout.activity_base);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window brightness to 70 percent of full while this screen is shown.
        lp.screenBrightness = 0.7f;

        getWindow().setAttributes(lp);

        // With fewer than two cameras there is nothing to switch to, so the switch button is
        // hidden.
        if (Camera.getNumberOfCameras() < 2) {
            findViewById(R.id.btn_choose_camera).setVisibility(View.GONE);
        }


        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        // A ColorStateList matches the first listed state that applies, so pressed must come
        // before enabled; the last entry applies when the switch is disabled.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
        };
        final int[] colors = new int[]{
                0xFF2B9978,
                0xFF2B9978,
                Color.GRAY,
        };
        DrawableCompat.setTintList(switchButton.getThumbDrawable(), new ColorStateList(states, colors));
        // The starting mode comes from the intent extra "live.aha.dt" and defaults to burst mode.
        switchButton.setChecked(getIntent().getBooleanExtra("live.aha.dt", true));

        final ImageView leftText = (ImageView) findViewById(R.id.switch_left);
        final ImageView rightText = (ImageView) findViewById(R.id.switch_right);

        // Keeps the two icons in step with the switch: burst highlights the right icon, single
        // highlights the left one.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                leftText.setImageResource(isChecked ? R.drawable.switch_oneframe_normal : R.drawable.switch_oneframe_press);
                rightText.setImageResource(isChecked ? R.drawable.switch_burstmode_press : R.drawable.switch_burstmode_normal);
            }
        });
        // Tapping an icon sets the switch, which in turn updates both icons through the listener
        // above.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.switch_left) {
                    switchButton.setChecked(false);

                } else if (v.getId() == R.id.switch_right) {
                    switchButton.setChecked(true);

                }
            }
        };

        leftText.setOnClickListener(clickListener);
        rightText.setOnClickListener(clickListener);

        faceDetectView = (ImageView) findViewById(R.id.iv_face_detect);
        flashView = findViewById(R.id.flash_view);
        screenshotHint = (TextView) findViewById(R.id.tv_screenshot_hint);

        context = this;


        glSurfaceView = (GLSurfaceView) findViewById(R.id.glsv);
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new PreviewRenderer();
        glSurfaceView.setRenderer(renderer);
        // Draws only when onPreviewFrame calls requestRender, so the draw rate follows the
        // camera's frame rate.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        handler = new CameraHandler(this);

        // A tap anywhere on the preview starts a capture run. The mode controls are disabled so
        // the capture count cannot change mid-run, and the counters are reset. Starting at 3 gives
        // the ticks "3", "2", "1" before the first capture.
        glSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButton.setEnabled(false);
                leftText.setEnabled(false);
                rightText.setEnabled(false);
                countdown = 3;
                burstCount = 0;
                frameIndex = 0;
                handler.post(countdownTask);
            }
        });

        Util.showLongToastRes(this, R.string.touch_to_set_selfie);

        // Sizes the face outline as a square whose side is the shorter screen edge minus
        // Util.dpToPx(this, 45).
        faceLargeView = findViewById(R.id.iv_face_large);
        int ls[] = Util.getDisplayMetricsSize(this);
        int s = Math.min(ls[0], ls[1]);
        ViewGroup.LayoutParams faceParams = faceLargeView.getLayoutParams();
        faceParams.width = faceParams.height = s - Util.dpToPx(this, 45);

        faceLargeView.setLayoutParams(faceParams);
    }

    /**
     * Crops a centred square from the unrotated frame through a JPEG at quality 70, then rotates
     * and mirrors the bitmap. For 1280x720, d = 560 and x = 280, so the crop is
     * (280,0)-(1000,720). For 720x1280, d = -560, y = 280 and h becomes 720, so the crop is
     * (0,280)-(720,1000).
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, boolean mirrored, int cameraOrientation, int w, int h) {

        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // crop the centered square whose side is the shorter edge
        int x = 0, y = 0, d = w - h;
        if (d > 0) {
            x = d / 2;
        } else {
            y = -d / 2;
            h = w;
        }
        image.compressToJpeg(new Rect(x, y, x + h, y + h), 70, stream);
        byte[] bytes = stream.toByteArray();
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // createBitmap with a matrix shifts the transformed bounds back to the origin, so rotating
        // about (0,0) needs no extra translation.
        Matrix mat = new Matrix();
        switch (cameraOrientation) {
            case 90:
                mat.postRotate(90f);
                break;
            case 270:
                mat.postRotate(270f);
                break;
            case 180:
                mat.postRotate(180f);
                break;
            default:// 0
                break;
        }
        // d is reused as the centre of the h-by-h square, so the horizontal flip keeps the image
        // in place.
        if (mirrored) {
            d = h / 2;
            mat.postScale(-1, 1, d, d);
        }

        // h now holds the square's side, so the whole decoded square is transformed.
        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, h, h, mat, true);
        bitmap.recycle();
        return b;
    }

    /**
     * Runs on the main thread through CameraHandler. If setPreviewTexture throws, the error is
     * printed and startPreview is still called.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        LogUtil.logError("FURenderToNV21Image", "handleCameraStartPreview");

        if (camera == null) {
            LogUtil.logError("FURenderToNV21Image", "handleCameraStartPreview camera null!!!");
            return;
        }

        camera.setPreviewCallback(this);

        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }


    /**
     * Below API 23 the permission is granted at install time, so no runtime check is needed.
     */
    private boolean needsCameraPermission() {
        if (AndroidVersion.getSdkInt() < 23) {
            return false;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the first camera with the requested facing; if none matches, it opens the
     * highest-index camera and records that camera's facing. It throws when a camera is already
     * open or none could be opened. It also stores the display orientation used to rotate saved
     * frames.
     */
    private void openCamera(int cameraFacing, int desiredWidth, int desiredHeight) {
        if (debug) {
            LogUtil.logWarning("FURenderToNV21Image", "openCamera");
        }
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        int cameraId = 0;
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == cameraFacing) {
                camera = Camera.open(i);
                cameraId = i;
                this.cameraFacing = cameraFacing;
                break;
            }
        }

        if (camera == null) {
            if (numCameras > 0) {
                cameraId = numCameras - 1;
                Camera.getCameraInfo(cameraId, info);
                camera = Camera.open(cameraId);
                this.cameraFacing = info.facing;
            }
        }

        if (camera == null) {
            throw new RuntimeException("unable to open camera");
        }
        orientation = CameraUtils.setCameraDisplayOrientation(this, cameraId, camera);

        Camera.Parameters params = camera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous video focus is used only where the camera lists it as supported; otherwise
        // the default focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        CameraUtils.choosePreviewSize(params, desiredWidth, desiredHeight);

        camera.setParameters(params);
    }

    /**
     * Degrees returned by CameraUtils.setCameraDisplayOrientation; both decoders handle 90, 180
     * and 270 and treat any other value as 0.
     */
    private int orientation;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After request 997 returns, the permission is checked again; setupViews runs only if it
        // is now held.
        if (requestCode == 997) {
            if (needsCameraPermission()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 106);
                return;
            }

            setupViews();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_choose_camera) {
            switchCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Portrait is locked on every version except API 26 (Build.VERSION_CODES.O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        MainScreenController.setupStatusBar(this);

        // Without the permission this returns before setupViews, so glSurfaceView, renderer and
        // handler stay null until the permission is granted.
        if (needsCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 106);
            return;
        }

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without the permission nothing was opened in onResume, so there is nothing to stop.
        if (needsCameraPermission()) {
            return;
        }
        // Order matters: the camera stops first so no more frames arrive, then the GL view pauses,
        // then renderer resources are released.
        stopCamera();
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        if (renderer != null) {
            renderer.release();
        }
        lastFpsTime = 0;
        costTotal = 0;

        // Cancels a pending countdown or capture tick, so a run interrupted by pausing does not
        // continue in the background.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (debug) {
            LogUtil.logWarning("FURenderToNV21Image", "onPreviewFrame");
        }
        // Only the reference is stored; requestRender schedules onDrawFrame on the GL thread,
        // which reads it.
        synchronized (this) {
            frameData = data;
        }
        glSurfaceView.requestRender();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Any request code is handled the same way; a grant builds the screen.
            setupViews();
        } else {
            // The do-while(false) runs once, so break simply leaves the block after the rationale
            // dialog is shown.
            do {
                final Activity activity = this;
                // When a rationale may be shown, the dialog's OK asks again; otherwise a dialog
                // points the user to the app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.CAMERA)) {
                    new MessageAlertBuilder(this, 1).setTitle(R.string.notice)
                            .setMessage(R.string.permission_camera_explain)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 106);

                                }
                            }).show();
                    break;
                } else {

                    ChatDataHelper.showPermissionDialog(activity, getString(R.string.permission_camera_set_in_settings));
                }
            } while (false);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsCameraPermission()) {
            return;
        }

        // These are the requested preview size; they are replaced below by the size the camera
        // picked, and the aspect ratio is height over width, e.g. 720 / 1280 = 0.5625.
        previewWidth = 1280;
        previewHeight = 720;
        try {
            openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, previewWidth, previewHeight);
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            LogUtil.logError("FURenderToNV21Image", "open camera size " + size.width + " " + size.height);
            ((AspectFrameLayout) findViewById(R.id.afl)).setAspectRatio(previewHeight * 1.0f / previewWidth);
        } catch (RuntimeException e) {
            // On failure, the camera is opened again once on an executor thread after a 500 ms
            // pause. On success the UI update runs on the main thread and the texture is rebuilt
            // on the GL thread.
            e.printStackTrace();
            // retry opening the camera once after a short delay
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, previewWidth, previewHeight);

                        Camera.Size size = camera.getParameters().getPreviewSize();
                        previewWidth = size.width;
                        previewHeight = size.height;
                        LogUtil.logError("FURenderToNV21Image", "open camera size " + size.width + " " + size.height);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((AspectFrameLayout) findViewById(R.id.afl)).setAspectRatio(previewHeight * 1.0f / previewWidth);
                                // The first texture found no camera; as in switchCamera, a new
                                // one starts the preview on this one.
                                glSurfaceView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.recreateTexture();
                                    }
                                });
                            }
                        });
                        } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        // By default a GLSurfaceView paused in onPause lost its EGL context, so resuming recreates
        // it and calls onSurfaceCreated, which builds a new texture and starts the preview on the
        // camera opened above.
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }

    }

    /**
     * Stops the current camera and opens the opposite facing one with the current preview size. A
     * new SurfaceTexture is then created on the GL thread, and through the handler it starts the
     * preview on the new camera.
     */
    protected void switchCamera() {
        LogUtil.logWarning("FURenderToNV21Image", "onCameraChange");

        stopCamera();
        // When the other camera fails to open, the preview stays off until the next tap or resume.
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

        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.recreateTexture();
            }
        });
    }

    /**
     * Advanced by each saveSelfie thread and wrapped modulo 5 into a resultPaths slot.
     */
    private int frameIndex = 0;
    /**
     * One thumbnail path per burst capture; unused slots stay "".
     */
    private final String resultPaths[] = {"", "", "", "", ""};
    private String resultPath = "";

    private int countdown = 0;
    /**
     * Set on the GL thread by a queued event and consumed in onDrawFrame on that thread.
     */
    private boolean capturePending = false;
    // counts down, then captures one frame (or five in burst mode) once per second
    private final Runnable countdownTask=new Runnable() {
        @Override
        public void run() {
            // Each countdown tick shows the number at full size, fades it out while tripling its
            // scale over 800 ms, and reruns one second later.
            if (countdown > 0) {
                TextView tv = screenshotHint;
                tv.setText(String.valueOf(countdown));
                ViewCompat.setAlpha(tv, 1f);
                ViewCompat.setScaleX(tv, 1f);
                ViewCompat.setScaleY(tv, 1f);
                --countdown;
                ViewCompat.animate(tv)
                        .alpha(0f)
                        .scaleX(3f)
                        .scaleY(3f)
                        .setDuration(800L)
                        .start();
                // Removing before posting keeps at most one pending copy of this task, even if the
                // preview is tapped again during a run.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000);
            } else {
                View v = flashView;
                // The flash view becomes visible at the first capture tick, and the countdown text
                // is cleared.
                if (v.getVisibility() == View.INVISIBLE) {
                    screenshotHint.setText("");
                    v.setVisibility(View.VISIBLE);
                }
                // Timeline in burst mode: ticks at 0, 1 and 2 s show 3, 2, 1; captures are queued
                // at 3 to 7 s; the tick at 8 s returns the result. In single mode one capture is
                // queued at 3 s and the result is returned at 4 s.
                if (burstCount < (switchButton.isChecked() ? 5 : 1)) {
                    // The flag is set on the GL thread, so the capture happens at the next frame
                    // that onDrawFrame draws with a buffer.
                    glSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            capturePending = true;
                        }
                    });
                    ViewCompat.setAlpha(v, 1f);
                    ViewCompat.animate(v).alpha(0f).start();
                    ++burstCount;
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000);
                } else {
                    handler.removeCallbacks(this);
                    v.setVisibility(View.INVISIBLE);

                    // "live.aha.dt" carries the full-size path (or ""), and "live.aha.dt2" carries
                    // the array of thumbnail paths.
                    Intent intent = new Intent();
                    intent.putExtra("live.aha.dt", resultPath);
                    intent.putExtra("live.aha.dt2", resultPaths);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    /**
     * Works on NV21 data: w*h luma bytes followed by w*h/2 bytes of interleaved V,U pairs, one
     * pair per 2x2 pixel block.
     */
    private abstract static class Nv21Converter {

        private static void swapBytes(byte[] data, int i, int j) {
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;
        }

        /**
         * Rotates the raw data first so the centred square crop is taken in upright coordinates,
         * then mirrors it in place, crops, and decodes a quality-60 JPEG. 90 and 270 swap width
         * and height, e.g. 1280x720 becomes 720x1280, and the crop is then (0,280)-(720,1000).
         */
        public static Bitmap decodeRotatedNv21(byte[] srcData, boolean mirrored, int orientationLandscapeCorrection,
                                               int srcImageWidth, int srcImageHeight) {
            int imageWidth, imageHeight;
            byte[] nv21Data = srcData;
            switch (orientationLandscapeCorrection) {
                case 90:
                    nv21Data = rotate90Nv21(srcData, srcImageWidth, srcImageHeight);
                    imageWidth = srcImageHeight;
                    imageHeight = srcImageWidth;
                    break;
                case 180:
                    nv21Data = rotate180Nv21(srcData, srcImageWidth, srcImageHeight);
                    imageWidth = srcImageWidth;
                    imageHeight = srcImageHeight;
                    break;
                case 270:
                    nv21Data = rotate270Nv21(srcData, srcImageWidth, srcImageHeight);
                    imageWidth = srcImageHeight;
                    imageHeight = srcImageWidth;
                    break;
                default:
                    imageWidth = srcImageWidth;
                    imageHeight = srcImageHeight;
                    break;
            }

            if (mirrored) {
                mirrorNv21(nv21Data, imageWidth, imageHeight);
            }

            YuvImage img = new YuvImage(nv21Data, ImageFormat.NV21, imageWidth, imageHeight, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // crop the centered square whose side is the shorter edge
            int x = 0, y = 0, d = imageWidth - imageHeight;
            if (d > 0) {
                x = d / 2;
            } else {
                y = -d / 2;
                imageHeight = imageWidth;
            }
            img.compressToJpeg(new Rect(x, y, x + imageHeight, y + imageHeight), 60, stream);
            return BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().length);
        }

        /**
         * Luma is read column by column from the right edge leftward, each column top to bottom,
         * so source column w-1 becomes output row 0. For w=4, h=2 the output starts data[3],
         * data[7], data[2], data[6]. Chroma pair columns are walked the same way, keeping V before
         * U.
         */
        private static byte[] rotate270Nv21(final byte[] data,
                                            final int imageWidth,
                                            final int imageHeight) {
            byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
            int count = 0;
            for (int i = imageWidth - 1; i >= 0; i--) {
                for (int j = 0; j < imageHeight; j++) {
                    yuv[count] = data[j * imageWidth + i];
                    count++;
                }
            }
            for (int i = imageWidth - 1; i > 0; i -= 2) {
                for (int j = 0; j < imageHeight / 2; j++) {
                    int offset = imageWidth * imageHeight + j * imageWidth;
                    yuv[count] = data[offset + i - 1];
                    yuv[count + 1] = data[offset + i];
                    count += 2;
                }
            }
            return yuv;
        }

        /**
         * Luma is read column by column from the left, each column bottom to top, so for w=4, h=2
         * the output starts data[4], data[0], data[5], data[1]. Chroma pairs are written from the
         * end of the buffer backwards, which gives the same clockwise turn.
         */
        private static byte[] rotate90Nv21(final byte[] data,
                                           final int imageWidth,
                                           final int imageHeight) {
            byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
            int count = 0;
            // Rotate the Y luma
            for (int i = 0; i < imageWidth; i++) {
                for (int j = imageHeight - 1; j >= 0; j--) {
                    yuv[count] = data[j * imageWidth + i];
                    count++;
                }
            }
            // Rotate the U and V color components
            count = imageWidth * imageHeight * 3 / 2 - 1;
            for (int i = imageWidth - 1; i > 0; i -= 2) {
                for (int j = 0; j < imageHeight / 2; j++) {
                    int offset = imageWidth * imageHeight + j * imageWidth;
                    yuv[count] = data[offset + i];
                    yuv[count - 1] = data[offset + (i - 1)];
                    count -= 2;
                }
            }
            return yuv;
        }

        /**
         * Reverses the luma bytes, then reverses the chroma by whole V,U pairs so each pair keeps
         * V before U.
         */
        private static byte[] rotate180Nv21(final byte[] data,
                                            final int imageWidth,
                                            final int imageHeight) {
            byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
            int count = 0;
            for (int i = imageWidth * imageHeight - 1; i >= 0; i--) {
                yuv[count] = data[i];
                count++;
            }
            for (int i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
                yuv[count++] = data[i - 1];
                yuv[count++] = data[i];
            }
            return yuv;
        }

        /**
         * Works in place: each luma row is swapped end to end, and each chroma row is swapped in
         * two-byte pairs, with V and U moved separately so their order is kept. For w=8, the pair
         * at bytes 0,1 swaps with 6,7 and the pair at 2,3 swaps with 4,5.
         */
        private static void mirrorNv21(byte[] data, final int imageWidth, final int imageHeight) {
            for (int i = 0; i < imageHeight; i++) {
                for (int j = 0; j < imageWidth / 2; j++) {
                    swapBytes(data, i * imageWidth + j, i * imageWidth + (imageWidth - j - 1));
                }
            }
            for (int i = 0; i < imageHeight / 2; i++) {
                for (int j = 0; j < imageWidth / 4; j++) {
                    swapBytes(data, imageWidth * imageHeight + i * imageWidth + j * 2,
                            imageWidth * imageHeight + i * imageWidth + (imageWidth - j * 2 - 2));
                    swapBytes(data, imageWidth * imageHeight + i * imageWidth + j * 2 + 1,
                            imageWidth * imageHeight + i * imageWidth + (imageWidth - j * 2 - 1));
                }
            }
        }
    }
}
