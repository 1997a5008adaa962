/*
 * Shows a full-screen support video behind a small camera preview that the user can drag around.
 * Once the camera permission is held, initViews builds the layout, installs a CameraRenderer in
 * the GLSurfaceView and starts the video. CameraRenderer works across three threads. The camera
 * callback stores each frame and asks for a redraw. The GL thread owns the texture and
 * SurfaceTexture and draws them. The UI thread starts the preview. onPause releases the camera and
 * GL resources, and onResume reopens the camera and restarts playback. When the video file is not
 * on disk yet, a waiting dialog is shown and VideoDownloadListener plays the file once the
 * download reports success.
 */
package live.hala;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.match.MainScreenController;
import app.util.AndroidVersion;
import app.util.Util;

import com.faceunity.fulivedemo.AspectFrameLayout;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.ChatDataHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import camera.CameraUtils;
import gles.GlTextureRenderer;
import gles.TextureSpec;

import org.appspot.apprtc.PercentFrameLayout;

public class HalaSoloCallingSupportActivity extends AppCompatActivity implements View.OnClickListener{


    /**
     * Flipped by the mic button, and used only to choose which icon that button shows.
     */
    private boolean micOn = true;
    private VideoView videoView = null;
    private boolean resumed = false;
    private boolean cameraReady = false;

    private CameraRenderer renderer;

    private GLSurfaceView glSurfaceView;

    /**
     * Preview bounds as percentages of the PercentFrameLayout: left 70, top 0, right 100, bottom
     * 30. That is a 30 by 30 box in the top-right corner. Dragging moves it but never resizes it.
     */
    private final Rect previewRect = new Rect(70,0,100,30);


   private View bottomLayout;

   /**
    * Runs only once the camera permission is held, from onCreate or from the permission result.
    * Until it runs, renderer, glSurfaceView and videoView stay null, and the lifecycle methods
    * check for that.
    */
   private void initViews(){

        final PercentFrameLayout pfl;

        setContentView(R.layout.hala_solo_calling_support);

        // camera preview

        glSurfaceView = findViewById(R.id.glsv);
        pfl = findViewById(R.id.percent_layout);
        pfl.setVerticalGravity(PercentFrameLayout.CHILD_VERTICAL_GRAVITY.TOP);
        // Starts the preview at x 70, y 0 with size 30 by 30, in percent.
        pfl.setPosition(previewRect.left, previewRect.top,
                previewRect.width(), previewRect.height());
       final AspectFrameLayout afl = findViewById(R.id.afl);
       // CENTER_INSIDE keeps the whole camera image visible at the aspect ratio that openCamera
       // sets later.
       afl.setMeasureType(AspectFrameLayout.MeasureType.CENTER_INSIDE);

       // Version 2 is the GLES context the texture renderer draws with. The media overlay z-order
       // places the GL surface above the VideoView surface. WHEN_DIRTY means a frame is drawn only
       // after onPreviewFrame calls requestRender.
       glSurfaceView.setEGLContextClientVersion(2);
       glSurfaceView.setZOrderMediaOverlay(true);
       renderer = new CameraRenderer(this, glSurfaceView, afl);
       glSurfaceView.setRenderer(renderer);
       glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        bottomLayout = findViewById(R.id.layout_bottom);
        // Tapping this view shows or hides the bottom controls.
        findViewById(android.R.id.custom).setOnClickListener(this);
        // With fewer than two cameras there is nothing to switch to, so the switch button is
        // hidden and gets no listener.
        if (Camera.getNumberOfCameras() < 2) {
            findViewById(R.id.bt_camera).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bt_camera).setOnClickListener(this);
        }
        (findViewById(R.id.bt_exit)).setOnClickListener(this);
        (findViewById(R.id.bt_mic)).setOnClickListener(this);
        findViewById(R.id.bt_filter).setVisibility(View.GONE);

        final VideoView videoView = findViewById(R.id.video_view);
        // Kept in a field so that onResume can restart playback.
        this.videoView = videoView;
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Once the first video frame is on screen, the background is made transparent so
                // the video shows through. Returning false leaves the event unhandled.
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                   videoView.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
       final AspectFrameLayout videoContainer = findViewById(R.id.video_container);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                videoContainer.setMeasureType(AspectFrameLayout.MeasureType.CENTER_CROP);
                // Width over height, so a 720x1280 video gives 0.5625. CENTER_CROP fills the
                // container at that ratio and trims whatever overflows.
                videoContainer.setAspectRatio((float)videoWidth / videoHeight);
                videoView.requestLayout();
            }
        });
        // If there is no download directory, this can finish the activity.
        playVideo(videoView);

        // drag the camera preview around; positions are in percent of the layout
        pfl.setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging = false;
            private float downX, downY;

            private final Rect startRect = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
               float x = event.getX();
               float y = event.getY();
               float lw = pfl.getWidth();
               float lh = pfl.getHeight();
               switch(action) {
                   case MotionEvent.ACTION_DOWN:
                       downX = x;
                       downY = y;
                       // Converts the touch point to percent and tests it against previewRect. For
                       // example, x 900 of 1080 gives 83 and y 200 of 1920 gives 10. (83, 10) lies
                       // inside (70,0)-(100,30), so the drag starts. Rect.contains treats the
                       // right and bottom edges as outside.
                       dragging = previewRect.contains(Math.round(x/lw*100f), Math.round(y/lh*100f));
                       // Offsets are measured from the rectangle as it was at ACTION_DOWN, so they
                       // do not pile up across move events.
                       startRect.set(previewRect);
                       break;
                   // Cancel and up are handled like a move, so the last finger position is
                   // applied.
                   case MotionEvent.ACTION_CANCEL:
                   case MotionEvent.ACTION_MOVE:
                   case MotionEvent.ACTION_UP:
                       if(dragging) {
                          float dx = x-downX;
                          float dy = y-downY;
                           int ox = Math.round(dx/lw*100f);
                           int oy = Math.round(dy/lh*100f);
                          // Clamps the box so it stays fully inside 0..100. For example, a start
                          // left of 70 with dx +200 of 1080 px gives +19 and 89, clamped to
                          // 100-30=70. A dx of -800 gives -74 and -4, clamped to 0.
                          ox = Math.min(100 - previewRect.width(), Math.max(0, startRect.left + ox));
                           oy = Math.min(100 - previewRect.height(), Math.max(0, startRect.top + oy));
                           previewRect.offsetTo(ox, oy);
                           pfl.setPosition(previewRect.left, previewRect.top,
                                   previewRect.width(), previewRect.height());
                           pfl.requestLayout();
                       }
                       break;
               }
               // The gesture is consumed only while dragging. A touch that starts outside the
               // preview returns false and is left to other views.
               return dragging;
            }
       });
   }

    /**
     * Shares state across three threads. The camera preview callback writes latestFrame. The GL
     * thread creates textureId and surfaceTexture and draws. The UI thread starts the preview
     * through runOnUiThread.
     */
    private static class CameraRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

        private final Activity activity;
        private final GLSurfaceView glView;
        private final AspectFrameLayout aspectLayout;
        private Camera camera;
        private int cameraFacing;
        /**
         * Filled from the SurfaceTexture on each draw, so the texture is sampled with the camera's
         * coordinate transform.
         */
        private final float[] transformMatrix = new float[16];
        /**
         * Guarded by synchronized(this). Draw code uses it only to check that a non-empty frame
         * has arrived. The pixels drawn come from the SurfaceTexture.
         */
        private byte[] latestFrame;
        private GlTextureRenderer textureRenderer;
        /**
         * Makes the GL view's background go transparent just once, after the first frame is drawn.
         */
        private boolean backgroundCleared;

        private int previewWidth;
        private int previewHeight;

        private int textureId;
        private SurfaceTexture surfaceTexture;
        private int cameraOrientation;

        public CameraRenderer(Activity act, GLSurfaceView gv, AspectFrameLayout afl) {
            this.activity = act;
            this.glView = gv;
            this.aspectLayout = afl;
        }

        /**
         * Lets switchCamera queue texture creation so that it runs on the GL thread.
         */
        private void createTextureOnGlThread() {
            createSurfaceTexture();
        }

        /**
         * Precondition: no camera is open. It opens the first camera whose facing matches, or else
         * the last camera. It then sets the display orientation, enables continuous video focus if
         * the camera supports it, picks a preview size within the given maximum, and sets the
         * layout ratio to height over width. A 640x480 preview gives 0.75.
         */
        private void openCamera(final int facing, int maxWidth, int maxHeight){
            if(camera != null) {
                // A second open without closeCamera fails here, which is why switchCamera closes
                // first.
                throw new RuntimeException("camera already initialized");
            }

           final Camera.CameraInfo info = new Camera.CameraInfo();
           final int n = Camera.getNumberOfCameras();
           int i = 0;
           int index = 0;

           while(i < n) {
               Camera.getCameraInfo(i, info);
               if (info.facing == facing) {
                   camera = Camera.open(i);
                   this.cameraFacing = facing;
                   index = i;
                   break;
               }
               i++;
           }
           // fall back to the last camera if none has the requested facing
           if(camera == null && n > 0) {
               final int j = n - 1;
               Camera.getCameraInfo(j, info);
               camera = Camera.open(j);
               this.cameraFacing = info.facing;
               index = j;
           }
           // Reached when the device reports zero cameras.
           if(camera == null) {
               throw new RuntimeException("unable to open camera");
           }
           cameraOrientation = CameraUtils.setCameraDisplayOrientation(this.activity, index, this.camera);
           final Camera.Parameters params = camera.getParameters();

           final List<String> fm = params.getSupportedFocusModes();
           if(fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
               params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
           }
           CameraUtils.choosePreviewSize(params, maxWidth, maxHeight);
           camera.setParameters(params);
           Camera.Size size = params.getPreviewSize();
           previewWidth = size.width;
           previewHeight = size.height;
           aspectLayout.setAspectRatio((float)previewHeight / previewWidth);
        }

        /**
         * Stops the preview and clears the callback before release, so onPreviewFrame no longer
         * fires. Setting camera to null lets openCamera pass its guard again.
         */
        private void closeCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        /**
         * Does nothing while no camera is open. The callback is registered before the preview
         * starts so no frame is missed. Failures are only printed, so a failed preview leaves the
         * view blank.
         */
        private void startPreview(SurfaceTexture st) {
            if(camera == null) return;

            camera.setPreviewCallback(this);
            try {
                camera.setPreviewTexture(st);
            } catch (IOException e) {
                e.printStackTrace();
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
         * Called from onPause. The camera is closed first, then the GL-side texture renderer and
         * the SurfaceTexture are released.
         */
        public void release() {
            closeCamera();
            if (textureRenderer != null) {
                textureRenderer.release(false);
            }
            if(surfaceTexture != null) {
                surfaceTexture.release();
            }
        }

        /**
         * Reopens the front camera with a preview size limit of 640x480. It does not start the
         * preview; createSurfaceTexture does that when it runs. On failure it tries once more
         * after 500 ms on ServerStub.executor.
         */
        public void resume() {
            try {
                openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 640, 480);
            } catch (RuntimeException re) {
                re.printStackTrace();
                // retry once in the background after a short delay
                ServerStub.executor.execute(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 640, 480);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Closes the current camera and opens the one with the opposite facing. It then queues a
         * new SurfaceTexture on the GL thread, which starts the preview again on the UI thread.
         * openCamera exceptions reach the caller.
         */
        public void switchCamera() {
            closeCamera();
            if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 640, 480);
            }
            else {
                openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 640, 480);
            }
            final CameraRenderer renderer = this;
            glView.queueEvent(()-> renderer.createTextureOnGlThread());
        }

        /**
         * Must run on the GL thread, because the SurfaceTexture is bound to textureId in the
         * current GL context. Any earlier SurfaceTexture is released first. The preview is started
         * on the UI thread and is given the new texture.
         */
        public void createSurfaceTexture() {
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
            }
            this.surfaceTexture = new SurfaceTexture(this.textureId);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraRenderer.this.startPreview(CameraRenderer.this.surfaceTexture);
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            try {
                // Loads the newest camera image into the external texture. It also reads that
                // image's transform. Errors are printed, and drawing continues with the previous
                // content.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final byte[] data;
            synchronized (this) {
                data = this.latestFrame;
            }
            // Nothing is drawn until a preview callback has delivered non-empty data, which avoids
            // drawing an empty texture.
            if(data == null || data.length == 0) return;
            textureRenderer.draw(textureId, transformMatrix);
            // Makes the background transparent on the UI thread after the first real frame.
            if(!backgroundCleared){
                backgroundCleared = true;
                this.activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        glView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (this) {
                this.latestFrame = data;
            }
            glView.requestRender();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            textureRenderer = new GlTextureRenderer(new TextureSpec(TextureSpec.Target.TEXTURE_EXT));
            textureId = textureRenderer.createTexture();
            createSurfaceTexture();
        }

    }



    private boolean needsCameraPermission(){
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (AndroidVersion.getSdkInt() < 23) return false; // Permissions are grant by default.
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case android.R.id.custom:
                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bt_camera:
                try {
                    // Errors from reopening the camera are only printed.
                    renderer.switchCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bt_exit:
                finish();
                break;
            case R.id.bt_mic:
                micOn = !micOn;
                ((ImageView) view).setImageResource(micOn
                        ? R.drawable.img_toggle_mic_on
                        : R.drawable.img_toggle_mic_off);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait on every SDK level except 26.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        MainScreenController.setupStatusBar(this);

        // request camera permission if not granted yet
        if (needsCameraPermission()){
            // The view setup waits for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    106);
        }
        else {
            initViews();
        }
    }

    @Override
    protected void onPause() {
        // renderer is still null while the permission request is pending.
        if(renderer != null) {
            renderer.release();
        }
        if(glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        resumed = false;
        super.onPause();
    }

    // request permission result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean cameraPermission = false;
        // Only the camera entry decides the outcome. If it is absent, for example with empty
        // arrays, cameraPermission stays false and the dialog is shown.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                cameraPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        if (cameraPermission) {
            initViews();
        } else {
            ChatDataHelper.showPermissionDialog(this, getString(R.string.permission_camera_set_in_settings));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume this opens the camera. Every resume restarts the video from the
        // stored file.
        if(renderer != null) {
            renderer.resume();
        }
        if(glSurfaceView != null) {
            glSurfaceView.onResume();
        }
        resumed = true;
        if(videoView != null) playVideo(videoView);
    }

    private static File getDownloadFile(Context context, String fileName){
       // The first entry is the primary app-specific downloads directory. It is null when that
       // storage is unavailable, and the callers then report an error.
       final File[] files = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        final File path = files[0];
        if(path == null) return null;
        path.mkdirs();
        return new File(path, fileName);
    }

    public static File getVideoFile(Activity activity){
        // The file name is the MD5 hex of a fixed string, so every call resolves to the same path.
        return getDownloadFile(activity.getApplicationContext(), Util.md5Hex("hala_support_video"));
    }

    public static File getHiddenVideoFile(Activity activity){
        // The same name with a leading dot.
        return getDownloadFile(activity.getApplicationContext(), "."+Util.md5Hex("hala_support_video"));
    }

    /**
     * Plays the stored file if it exists. Otherwise it shows a cancelable waiting dialog, where
     * cancelling closes the activity, and starts the download. The listener plays the file when
     * the download succeeds.
     */
    private void playVideo(final VideoView videoView) {
        final File file = getVideoFile(HalaSoloCallingSupportActivity.this);
        if(file == null){
            Util.showLongToastRes(HalaSoloCallingSupportActivity.this, R.string.error_try_later);
            finish();
            return;
        }
        if(file.exists()){
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        }
        else {
            ChatDataHelper.showCancelableWaitingDialog(this, R.string.please_wait, new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            HalaActivity.ensureWelcomeVideo(this,false, new VideoDownloadListener(this, videoView, file));
        }
    }

}
