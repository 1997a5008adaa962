/*
 * Runs a selfie capture screen on top of the camera base activity. A tap on the preview starts a
 * three-second countdown, then requests one frame, or five frames one second apart, depending on
 * the switch. processFrame picks up each request and passes the NV21 frame to saveSelfie, whose
 * worker thread turns it into a cropped square bitmap, may write a full-size WEBP file and writes
 * a 160x160 WEBP thumbnail. countdownRunnable waits on savesDone, then returns the full-size path
 * and the thumbnail paths in the result intent and finishes.
 */
package live.hala;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import app.chat.ServerUrls;

import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ServerStub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自拍设置页面：点击预览后倒计时，从相机预览帧中截取一张或连续五张自拍，
 * 保存原图与 160x160 缩略图，并把文件路径作为结果返回。
 */
public class HalaSetSelfieActivity extends HalaCameraBaseActivity {

    // 人脸检测图片
    private ImageView faceDetectImage;

    // 检测到人脸时显示的大图
    private View faceLargeView;

    // 单张照片按钮, 还是五张前后连做按钮
    private SwitchCompat switchButton;

    // 闪光View
    private View flashView;

    // 提示文字
    private TextView screenshotHintView;

    // 已拍摄次数
    private int shotCount = 0;

    /**
     * Seconds still to show before capturing; set to 3 on each tap and decremented once per tick.
     */
    private int countdown = 0;

    /**
     * One runnable drives the whole session through previewHandler at one-second ticks: countdown
     * digits, then one capture request per tick, then waiting for saves and returning the result.
     * In burst mode a tap at t=0 shows 3, 2 and 1 at t=0..2 s, requests captures at t=3..7 s and
     * reaches the finishing branch at t=8 s. In single mode it requests at t=3 s and checks for
     * completion at t=4 s.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                final TextView imageView = screenshotHintView;
                imageView.setText(String.valueOf(countdown));
                ViewCompat.setAlpha(imageView, 1f);
                ViewCompat.setScaleX(imageView, 1f);
                ViewCompat.setScaleY(imageView, 1f);
                --countdown;
                ViewCompat.animate(imageView).alpha(0f)
                        .scaleX(3f)
                        .scaleY(3f)
                        .setDuration(800L)
                        .start();
                // Removing before reposting keeps at most one pending copy, so a second tap that
                // posts the runnable again collapses into one chain at the next tick.
                previewHandler.removeCallbacks(this);
                previewHandler.postDelayed(this, 1000);
            } else {

                // 开始抓图
                final View v = flashView;
                // The flash view starts invisible; only the first capture tick clears the hint
                // text and shows it, and later ticks just replay its fade.
                if (v.getVisibility() == View.INVISIBLE) {
                    screenshotHintView.setText("");
                    v.setVisibility(View.VISIBLE);
                }
                // 抓图
                // 抓5次完成, 抓1次完成
                if (shotCount < (switchButton.isChecked() ? 5 : 1)) {
                    // 请求在下一帧保存图像
                    glSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Set through glSurfaceView's event queue rather than directly from
                            // this runnable; processFrame reads it on a later frame, starts one
                            // save and clears it.
                            captureRequested = true;
                        }
                    });
                    ViewCompat.setAlpha(v, 1f);
                    ViewCompat.animate(v).alpha(0f)
                            .start();
                    // Counts requests, not finished saves; the finishing branch compares it with
                    // savesDone.
                    ++shotCount;
                    previewHandler.removeCallbacks(this);
                    previewHandler.postDelayed(this, 1000);
                } else {
                    // This branch runs one second after the last capture request. It waits up to
                    // four more seconds for the requested saves before returning savedPath and thumbPaths.
                    if (savesDone.get() < shotCount && ++waitTicks < 5) {
                        // Because && short-circuits, waitTicks only advances while saves are
                        // outstanding. After its fifth increment the runnable finishes anyway and
                        // returns whatever paths the finished saves have set.
                        previewHandler.removeCallbacks(this);
                        previewHandler.postDelayed(this, 1000);
                        return;
                    }
                    // Ends the chain; nothing reposts after this point.
                    previewHandler.removeCallbacks(this);
                    // 完成
                    v.setVisibility(View.INVISIBLE);

                    // 完成
                    final Intent i = new Intent();
                    // The same extra key carries the burst-mode flag into this activity (read in
                    // onViewsReady) and the full-size path out of it. The path is empty when no
                    // full-size file was written.
                    i.putExtra("live.aha.dt", savedPath);
                    // Always five elements. In single mode only index 0 can be filled; in burst
                    // mode a slot stays empty if its save failed or had not finished.
                    i.putExtra("live.aha.dt2", thumbPaths);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    };

    /**
     * Written by save worker threads and read by countdownRunnable when finishing.
     */
    private String savedPath = "";
    /**
     * Also the lock object guarding frameCounter in saveSelfie; each slot receives the thumbnail
     * path of the save that drew that index.
     */
    private final String[] thumbPaths = new String[]{"", "", "", "", "",};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait on every API level except 26, where the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Hands out slot indexes 0..4 to save threads in the order they enter the synchronized block,
     * which need not match capture order; reset on each tap.
     */
    private int frameCounter = 0;

    // Number of saves finished since the last tap.
    private final AtomicInteger savesDone = new AtomicInteger();
    // Ticks spent waiting for unfinished saves since the last tap.
    private int waitTicks = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_selfie;
    }

    /**
     * Pushes the camera-chooser button and the container of the mode switch down by the inset.
     * Each view is skipped when absent, and its layout params must be MarginLayoutParams or the
     * cast throws.
     */
    @Override
    protected void applyTopInset(int topInset) {
        // 处理按钮区域
        final View chooseCamera = findViewById(R.id.btn_choose_camera);
        if (chooseCamera != null) {
            ((ViewGroup.MarginLayoutParams) chooseCamera.getLayoutParams()).topMargin = topInset;
        }
        final View switchButtonView = findViewById(R.id.switch_button);
        if (switchButtonView != null) {
            final View switchContainer2 = (View) switchButtonView.getParent();
            ((ViewGroup.MarginLayoutParams) switchContainer2.getLayoutParams()).topMargin = topInset;
        }
    }

    /**
     * Holds only static NV21 helpers and is never instantiated; convertToBitmap is the path
     * saveSelfie tries first.
     */
    private abstract static class YuvFrameConverter {

        /**
         * 📦 YUV420SP Nv21格式 帧转换工具类
         * 用于将相机捕获的 YUV 帧数据裁剪、旋转、镜像，并转换为 Bitmap
         */

        // =====================================================================================
        // ✅ 提供统一调用入口: 将 YUV 帧数据转换为 Bitmap
        // =====================================================================================
        public static Bitmap convertToBitmap(
                byte[] data,
                boolean isFrontCamera,
                int rotation,
                int previewWidth,
                int previewHeight
        ) {
            // For rotation 0 or any value other than 90, 180 and 270, yuv stays the caller's
            // array, so the mirror step below flips the caller's frame in place. The rotate
            // helpers return new arrays instead.
            byte[] yuv = data;

            // 1️⃣ 旋转
            int rotatedWidth = previewWidth;
            int rotatedHeight = previewHeight;

            // A quarter turn swaps the dimensions, e.g. a 640x480 frame becomes 480x640.
            if (rotation == 90) {
                yuv = YuvFrameConverter.rotate90Nv21(data, previewWidth, previewHeight);
                rotatedWidth = previewHeight;
                rotatedHeight = previewWidth;
            } else if (rotation == 180) {
                yuv = YuvFrameConverter.rotate180Nv21(data, previewWidth, previewHeight);
            } else if (rotation == 270) {
                yuv = YuvFrameConverter.rotate270Nv21(data, previewWidth, previewHeight);
                rotatedWidth = previewHeight;
                rotatedHeight = previewWidth;
            }

            // 2️⃣ 前置镜像
            if (isFrontCamera) {
                // Mirroring runs after rotation on the rotated dimensions, so it flips the columns
                // of the turned image.
                YuvFrameConverter.mirrorNv21(yuv, rotatedWidth, rotatedHeight);
            }

            // 3️⃣ 创建 YuvImage
            final YuvImage image = new YuvImage(
                    yuv, ImageFormat.NV21, rotatedWidth, rotatedHeight, null
            );

            // 4️⃣ 裁切中心正方形
            final ByteArrayOutputStream cropOut = new ByteArrayOutputStream();
            int srcX = 0, srcY = 0;
            int srcRectWidth = rotatedWidth;
            int srcRectHeight = rotatedHeight;
            // Takes the largest centred square. For 640x480, s=160 gives rect (80,0,560,480); for
            // 480x640, s=-160 gives rect (0,80,480,560); a square frame takes the else branch with
            // srcY=0 and the full frame.
            final int s = rotatedWidth - rotatedHeight;
            if (s > 0) {
                srcX = s / 2;
                srcRectWidth = rotatedHeight;
            } else {
                srcY = -s / 2;
                srcRectHeight = rotatedWidth;
            }

            // Quality 60 here versus 70 in frameToBitmap; the JPEG is decoded straight back, so it
            // only serves as the crop and YUV-to-RGB step.
            image.compressToJpeg(
                    new Rect(srcX, srcY, srcX + srcRectWidth, srcY + srcRectHeight),
                    60, cropOut
            );

            // 5️⃣ 转为 Bitmap
            final byte[] cropData = cropOut.toByteArray();
            // decodeByteArray returns null on undecodable bytes, which sends saveSelfie to its
            // fallback.
            return BitmapFactory.decodeByteArray(
                    cropData, 0, cropData.length
            );
        }

        // =====================================================================================
        // 🔁 镜像处理
        // =====================================================================================

        public static void mirrorNv21(byte[] data, int width, int height) {
            // Y plane: each row swaps column x with width-1-x across the left half, and an odd
            // middle column stays put.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width / 2; x++) {
                    int i = y * width + x;
                    int j = y * width + width - x - 1;
                    swapBytes(data, i, j);
                }
            }

            // Chroma has height/2 rows of width bytes, one V,U pair per two pixels. Pair k swaps
            // with the pair starting at width-2-2k, both bytes together, so V stays before U; for
            // width 8, pairs 0 and 3 swap, then pairs 1 and 2.
            int uvStart = width * height;
            for (int y = 0; y < height / 2; y++) {
                for (int x = 0; x < width / 4; x++) {
                    int i = uvStart + y * width + x * 2;
                    int j = uvStart + y * width + width - x * 2;
                    swapBytes(data, i, j - 2);
                    swapBytes(data, i + 1, j - 1);
                }
            }
        }

        // =====================================================================================
        // 🔧 内部工具方法: 像素交换
        // =====================================================================================
        private static void swapBytes(byte[] data, int i, int j) {
            byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }

        // =====================================================================================
// 🔄 旋转 NV21
// =====================================================================================
        public static byte[] rotate90Nv21(byte[] data, int width, int height) {
            // Output has the NV21 size, so the input must hold at least width*height*3/2 bytes,
            // with even width and height.
            byte[] rotated = new byte[width * height * 3 / 2];
            int i = 0;

            // Y 通道顺时针旋转 90 度
            for (int x = 0; x < width; x++) {
                for (int y = height - 1; y >= 0; y--) {
                    // Each source column x, read bottom to top, becomes output row x, a clockwise
                    // quarter turn; for a 4x2 Y plane the first output row is data[4], data[0].
                    rotated[i++] = data[y * width + x];
                }
            }

            // UV 通道旋转 (每两个字节为一组，保持 V、U 顺序)
            int uvStart = width * height;
            // Chroma is written backwards from the buffer end, pair columns right to left and rows
            // top to bottom. Writing data[x] before data[x-1] while moving backwards keeps each
            // pair in V,U order, and the last output row is the rightmost source pair column read
            // bottom to top, matching the Y turn.
            i = rotated.length - 1;
            for (int x = width - 1; x > 0; x -= 2) {
                for (int y = 0; y < height / 2; y++) {
                    rotated[i--] = data[uvStart + y * width + x];     // U
                    rotated[i--] = data[uvStart + y * width + (x - 1)]; // V
                }
            }

            return rotated;
        }


        /**
         * Half turn: both planes are copied in reverse, Y byte by byte and chroma pair by pair,
         * with i running straight on from the end of Y into the chroma area.
         */
        public static byte[] rotate180Nv21(byte[] data, int width, int height) {
            // 旋转 180°：可先垂直翻转再水平翻转，或直接像素倒置
            byte[] rotated = new byte[width * height * 3 / 2];
            int i = 0;

            // Y
            for (int y = width * height - 1; y >= 0; y--) {
                rotated[i++] = data[y];
            }

            // UV
            int uvStart = width * height;
            // Steps two bytes at a time from the last pair down to uvStart, writing data[y-1] then
            // data[y], so each pair keeps V before U while the pair order reverses.
            for (int y = rotated.length - 1; y >= uvStart; y -= 2) {
                rotated[i++] = data[y - 1]; // 保持 V/U 交错顺序
                rotated[i++] = data[y];
            }

            return rotated;
        }

        /**
         * Counter-clockwise quarter turn, the inverse of rotate90Nv21; callers must swap width and
         * height, as convertToBitmap does.
         */
        public static byte[] rotate270Nv21(byte[] data, int width, int height) {
            // 顺时针旋转 270°
            byte[] rotated = new byte[width * height * 3 / 2];
            int i = 0;

            // Y (从右到左，从上到下)
            for (int x = width - 1; x >= 0; x--) {
                // Source columns right to left each become an output row read top to bottom, so
                // output row 0 is the rightmost source column.
                for (int y = 0; y < height; y++) {
                    rotated[i++] = data[y * width + x];
                }
            }

            // UV
            int uvStart = width * height;
            // i already equals uvStart after the Y loop; the reset makes the chroma start
            // explicit.
            i = uvStart; // 从 UV 区起点往后写
            // Chroma pair columns go right to left and rows top to bottom, written forward in
            // source V,U order.
            for (int x = width - 1; x > 0; x -= 2) {
                for (int y = 0; y < height / 2; y++) {
                    rotated[i++] = data[uvStart + y * width + (x - 1)]; // V
                    rotated[i++] = data[uvStart + y * width + x];       // U
                }
            }

            return rotated;
        }

    }


    /**
     * Starts one thread per capture. Every path through it ends in the finally that increments
     * savesDone, which tells countdownRunnable the save is over whether or not it succeeded.
     */
    private void saveSelfie(
            final byte[] data,
            final boolean isFront,
            final int rotation,
            final int pwidth,
            final int pheight,
            final String filePath
    ) {
        (new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Tries the rotate-then-crop converter first and falls back to
                        // crop-then-rotate frameToBitmap when it throws or returns null.
                        android.graphics.Bitmap bitmap = null;
                        try {
                            bitmap = YuvFrameConverter.convertToBitmap(data, isFront, rotation, pwidth, pheight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (bitmap == null) {
                            try {
                                bitmap = frameToBitmap(data, isFront, rotation, pwidth, pheight);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        OutputStream fout = null;
                        OutputStream sout = null;
                        try {
                            // 每五帧中的第一帧保存原图
                            final int i;
                            // Holding the lock keeps two save threads from drawing the same index;
                            // i cycles 0..4 and wraps after five saves.
                            synchronized (thumbPaths) {
                                i = frameCounter++ % 5;
                            }
                            // Only the save that drew index 0 may write the full-size image; the
                            // others write thumbnails only.
                            if (i == 0) {
                                final String id = ServerStub.lastSenderId;
                                // When ServerStub.lastSenderId is non-empty, the full-size file is
                                // skipped and the returned path is empty, while the thumbnail is
                                // still written.
                                if (id != null && id.length() > 0) {
                                    savedPath = "";
                                } else {
                                    fout = new BufferedOutputStream(new FileOutputStream(filePath));
                                    // bitmap 必须是最终的 Bitmap 对象
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fout);


                                    savedPath = filePath;
                                }
                            }
                            // 生成 160x160 缩略图
                            final Bitmap r = Bitmap.createScaledBitmap(bitmap, 160, 160, false);
                            // The thumbnail file is the full-size path plus "_s", written whether
                            // or not the full-size file was.
                            sout = new BufferedOutputStream(new FileOutputStream(filePath + "_s"));
                            r.compress(Bitmap.CompressFormat.WEBP, 80, sout);
                            r.recycle();
                            thumbPaths[i] = filePath + "_s";
                            bitmap.recycle();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fout != null) {
                                try {
                                    fout.close();
                                } catch (Exception e) {
                                }
                            }
                            if (sout != null) {
                                try {
                                    sout.close();
                                } catch (Exception e) {
                                }
                            }
                            // Counted in finally so that failed saves also end countdownRunnable's
                            // wait.
                            savesDone.incrementAndGet();
                        }
                    }
                }
        )).start();
    }

    /**
     * Last detection state seen, so the views are switched only on a change.
     */
    private int lastDetectState = 0;
    /**
     * processFrame starts at most one save each time this flag is set.
     */
    private boolean captureRequested = false;  // 是否在下一帧保存图像

    /**
     * Called per preview frame with a detection state and the frame bytes. On a state change it
     * posts a swap between the face hint image (state 0) and the large face view. When a capture
     * was requested, it starts one save named from ServerUrls.unusedB plus the uptime in
     * milliseconds.
     */
    @Override
    protected void processFrame(
            final int state,
            final int width,
            final byte[] rgba,
            final SurfaceTexture ignore
    ) {
        if (state != lastDetectState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == 0) {
                        LogUtil.log("SetSelfie", "detect1 fail");
                        faceDetectImage.setVisibility(View.VISIBLE);
                        faceLargeView.setVisibility(View.INVISIBLE);
                    } else {
                        LogUtil.log("SetSelfie", "detect1 success");
                        faceDetectImage.setVisibility(View.INVISIBLE);
                        faceLargeView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Updated at once rather than inside the posted runnable, so later frames with the
            // same state post nothing.
            lastDetectState = state;
        }

        // The rgba parameter goes to saveSelfie as NV21 data, with previewWidth and previewHeight
        // as its dimensions.
        if (captureRequested) {
            saveSelfie(rgba, isFrontCamera(), getCameraOrientation(),
                    previewWidth, previewHeight, ServerUrls.unusedB + SystemClock.uptimeMillis());
            captureRequested = false;
        }

    }

    /**
     * Assigns the view fields that countdownRunnable and processFrame use, wires the mode switch,
     * its two icons and the tap-to-capture listener, and sizes the large face view.
     */
    @Override
    protected void onViewsReady() {
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);

        // ColorStateList takes the first matching row, so pressed is tested before enabled, and
        // only a disabled thumb gets the grey.
        androidx.core.graphics.drawable.DrawableCompat.setTintList(
                switchButton.getThumbDrawable(),
                new ColorStateList(
                        new int[][]{
                                {android.R.attr.state_pressed},              // 按下
                                {android.R.attr.state_enabled},              // 正常启用
                                {-android.R.attr.state_enabled}              // 禁用
                        },
                        new int[]{
                                0xFF2B9978, // 按下时的主题色
                                0xFF2B9978, // 启用未按下也是主题色（防止变灰）
                                0xFF888888  // 禁用状态为灰色
                        }
                )
        );

        // Checked means burst mode, the default when the extra is missing. This runs before the
        // listener is attached, so the icons keep their layout images until the first change.
        switchButton.setChecked(getIntent().getBooleanExtra("live.aha.dt", true));

        final ImageView switchLeft = (ImageView) findViewById(R.id.switch_left);
        final ImageView switchRight = (ImageView) findViewById(R.id.switch_right);

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchLeft.setImageResource(isChecked ? R.drawable.switch_oneframe_normal : R.drawable.switch_oneframe_press);
                switchRight.setImageResource(isChecked ? R.drawable.switch_burstmode_press : R.drawable.switch_burstmode_normal);
            }
        });

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The left icon selects single shot and the right icon selects burst; the checked
                // listener then swaps both icon images.
                if (view.getId() == R.id.switch_left) {
                    switchButton.setChecked(false);
                } else if (view.getId() == R.id.switch_right) {
                    switchButton.setChecked(true);
                }
            }
        };

        switchLeft.setOnClickListener(onClickListener);
        switchRight.setOnClickListener(onClickListener);

        // 图片
        faceDetectImage = (ImageView) findViewById(R.id.iv_face_detect);

        // 闪光临时View
        flashView = findViewById(R.id.flash_view);

        // 提示文字
        screenshotHintView = (TextView) findViewById(R.id.tv_screenshot_hint);

        // 点击预览开始倒计时拍摄
        glSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 准备拍摄
                switchButton.setEnabled(false); // 不允许修改拍摄模式
                switchLeft.setEnabled(false);
                switchRight.setEnabled(false);

                // Resets every per-session counter before the first tick, so a new tap starts a
                // fresh three-second countdown and empty save counts.
                countdown = 3;
                shotCount = 0;
                frameCounter = 0;
                savesDone.set(0);
                waitTicks = 0;

                previewHandler.post(countdownRunnable);
            }
        });


        Util.showLongToastRes(this, R.string.touch_to_set_selfie);

        faceLargeView = findViewById(R.id.iv_face_large);


        // iv_face_large
        int[] displaySize = Util.getDisplayMetricsSize(HalaSetSelfieActivity.this);
        // Makes the large face view a square whose side is the shorter display side minus
        // Util.dpToPx(this, 45); for a 1080x2340 display, l is 1080.
        int l = Math.min(displaySize[0], displaySize[1]);
        ViewGroup.LayoutParams p = faceLargeView.getLayoutParams();
        p.width = l - Util.dpToPx(this, 45);
        p.height = p.width;
        faceLargeView.setLayoutParams(p);
    }

    /**
     * Fallback converter: crops the centred square from the unrotated frame at quality 70, decodes
     * it, then rotates and mirrors the square with one Matrix. Rotations other than 90, 180 and
     * 270 leave it unturned.
     */
    private static Bitmap frameToBitmap(byte[] frameData, boolean isFrontCamera, int rotation, int previewWidth, int previewHeight) {
        // 创建YUV图像, NV21格式
        YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, previewWidth, previewHeight, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 裁切中心正方形
        // 将YUV转换为JPEG,这里使用70%质量
        int s = previewWidth - previewHeight;
        int srcX = 0, srcY = 0;
        int srcRectWidth = previewWidth;
        int srcRectHeight = previewHeight;
        // The same square choice as in convertToBitmap but on the unrotated dimensions, e.g.
        // 640x480 gives rect (80,0,560,480).
        if (s > 0) {
            srcX = s / 2;
            srcRectWidth = previewHeight;
        } else {
            srcY = -s / 2;
            srcRectHeight = previewWidth;
        }
        yuvImage
                .compressToJpeg(
                        new Rect(
                                srcX,
                                srcY,
                                srcX + srcRectWidth,
                                srcY + srcRectHeight
                        ), 70, out);
        // 获取YUV转换后的字节
        final byte[] imageBytes = out.toByteArray();

        // 创建Bitmap
        // 使用BitmapFactory将字节数组解码成Bitmap
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // postScale comes after postRotate, so mirroring acts on the already turned square,
        // pivoting on its centre computed with integer halves.
        Matrix matrix = new Matrix();

        // 根据设备旋转角度调整Bitmap方向  rotation
        switch (rotation) {
            case 90:
                matrix.postRotate(90);
                break;
            case 180:
                matrix.postRotate(180);
                break;
            case 270:
                matrix.postRotate(270);
                break;
        }

        // 如果使用前置摄像头，通常需要镜像处理
        if (isFrontCamera) {
            // 水平翻转（创建镜像效果）
            matrix.postScale(-1f, 1f, srcRectWidth / 2, srcRectHeight / 2);
        }

        // Applies the matrix with filtering; a square crop keeps its size under any quarter turn.
        final Bitmap ret = Bitmap.createBitmap(bitmap, 0, 0, srcRectWidth, srcRectHeight, matrix, true);
        bitmap.recycle(); // 回收旧的bitmap
        return ret;
    }
}
