/*
 * Drives a press-and-hold voice message recorder: the first toggle inflates a panel from a
 * ViewStub, and a touch listener on the round button starts an AudioRecorder on press. On release
 * it locks, discards or sends the recording, depending on which way the finger slid out. Sliding
 * out grows a colored circular reveal, right for lock and left for discard, and collapsing it
 * hands four shared booleans back. A Timer ticking every 30 ms drives the progress bar and splits
 * long recordings into clips. Clips and missing permissions reach the caller through
 * VoiceRecordListener.
 */
package voice;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import live.hala.R;

/**
 * All view fields stay null until toggleRecorder inflates the stub and bindViews fills them.
 * cancelRecording may still be called before that, because it returns early while recording is
 * false.
 */
public class CallRecord {

    private final Activity activity;
    private Chronometer timer;
    /**
     * Count of 30 ms ticks in the current clip, which drives the progress bar; cancelTickTimer
     * resets it to 0 whenever it tears the timer down.
     */
    private int elapsedTicks;
    private View recordCenter;
    private View revealView;

    private View voiceContainer;

    private VoiceRecordListener listener;

    private TextView statusText;

    private View aloudCenter;
    private AudioRecorder recorder;
    private View lockCenter;
    /**
     * Set while the finger is down or the recording is locked, and cleared when the recording
     * ends.
     */
    private  boolean holding;

    /**
     * True from the press that starts recording until the recording is sent, discarded or
     * cancelled; cancelRecording does nothing while it is false.
     */
    private boolean recording;
    private Timer tickTimer;
    /**
     * Wall-clock millis of the press, or of the restart of a split clip; release time minus this,
     * divided by 1000 with truncation, gives the whole seconds reported.
     */
    private long pressStartTime;
    private long releaseTime;
    /**
     * Set when a slide-out reveal starts and cleared when revealOut finishes; while either is set,
     * animateRevealColor does nothing.
     */
    private boolean lockGesture;
    private boolean cancelGesture;
    /**
     * Set together when a collapse starts and cleared together when a slide-out reveal starts;
     * while they are set, revealOut does nothing and ACTION_UP ignores the gesture flags.
     */
    private boolean lockEngaged;
    private boolean discardEngaged;
    private ImageView iconImage;
    private View garbageView;
    private View lockIcon;
    private File outputFile;
    private int recordedSeconds;
    private ProgressBar progressBar;
    /**
     * Set when a recording ends; the tick task checks it on every tick and cancels its timer once
     * it is true.
     */
    private boolean finished;
    /**
     * Null until the first toggleRecorder call inflates the stub.
     */
    private View rootView = null;

    private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Receives a decibel level about every 30 ms and scales aloudCenter around the button. For
     * example, 65 dB is divided by 35 for a scale of about 1.86, and 85 dB gives about 5.67;
     * anything under 40, including the 0 sent for silence, stays at 1.1.
     */
    private AudioRecorder.AmplitudeListener amplitudeListener = new AudioRecorder.AmplitudeListener() {
        @Override
        public void onAmplitude(float db) {
            // Louder input divides by a smaller factor, so the indicator grows faster
            float barHeightScale;
            if (db < 40) {
                barHeightScale = 1.1f;
            } else {
                float factor;
                if (db < 50) {
                    factor = 45f;
                } else if (db < 60) {
                    factor = 40f;
                } else if (db < 70) {
                    factor = 35f;
                } else if (db < 80) {
                    factor = 30f;
                } else {
                    factor = 15f;
                }
                barHeightScale = db / factor;
            }
            // Made visible on every reading because the end of each recording hides it again.
            aloudCenter.setVisibility(View.VISIBLE);
            if (recorder.getMaxSeconds() > 0) {
                // Readings arrive every 30 ms, so each new 300 ms animation on the same properties
                // replaces the one still running, which smooths the indicator instead of letting
                // it jump.
                ViewCompat.animate(aloudCenter)
                        .setInterpolator(interpolator)
                        .scaleX(barHeightScale).scaleY(barHeightScale)
                        .setDuration(300)
                        .start();
            } else {

                ViewCompat.setScaleX(aloudCenter, barHeightScale);
                ViewCompat.setScaleY(aloudCenter, barHeightScale);
            }
        }
    };

    public CallRecord(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same as the one-argument constructor followed by setListener.
     */
    public CallRecord(Activity activity, VoiceRecordListener listener) {
        this(activity);
        setListener(listener);
    }

    /**
     * onRecordFinished gets the clip file and its length in whole seconds, and a split clip always
     * reports 30. onPermissionsNeeded gets the array getMissingPermissions built, and the press
     * that triggered it records nothing.
     */
    public interface VoiceRecordListener {
        void onRecordFinished(File file, int seconds);

        void onPermissionsNeeded(String[] missing);
    }

    /**
     * Shrinks the button to 90% around its center over 300 ms for a pressed look; fill-after keeps
     * it shrunk until createGrowAnimation plays the reverse.
     */
    private static Animation createShrinkAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.90f,
                1.0f, 0.90f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    private static Animation createGrowAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation( 0.90f,1.0f,
                0.90f,1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    /**
     * Looks up the panel's views, creates a fresh AudioRecorder and attaches the click and touch
     * listeners. toggleRecorder calls it once, right after inflating the stub, and every other
     * method depends on the fields it fills.
     */
    private void bindViews(View v) {
        revealView = v.findViewById(R.id.record_center_reveal_view);
        statusText = v.findViewById(R.id.record_txv);
        recordCenter = v.findViewById(R.id.record_center_layout);
        aloudCenter = v.findViewById(R.id.aloud_center_layout);
        lockCenter = v.findViewById(R.id.lock_center_layout);
        View sendCenterLayout = v.findViewById(R.id.send_center_layout);
        voiceContainer = v.findViewById(R.id.voice_container);
        View deleteRecordLayout = v.findViewById(R.id.delete_record_rl);
        timer = v.findViewById(R.id.time_chronometer);
        iconImage = v.findViewById(R.id.icon_image);
        garbageView = v.findViewById(R.id.garbage_iv);
        lockIcon = v.findViewById(R.id.lock_iv);
        progressBar = v.findViewById(android.R.id.progress);
        recorder = new AudioRecorder();
        CoordinatorLayout snackbarContainer = v.findViewById(R.id.snackbar_container);

        // Shown only after a locked recording was stopped with at least one second. It hands the
        // file and the seconds computed in the lock click to the listener, skipping empty files,
        // then returns the panel to its idle look.
        sendCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outputFile.length() != 0 && recordedSeconds != 0) {
                    if (listener != null) {
                        listener.onRecordFinished(outputFile, recordedSeconds);
                    }
                }
                statusText.setText(R.string.voice_downspeak_upsend);
                iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                timer.setVisibility(View.GONE);
                timer.setBase(SystemClock.elapsedRealtime());
                recordCenter.startAnimation(createGrowAnimation());
                recordCenter.setVisibility(View.VISIBLE);
                sendCenterLayout.setVisibility(View.GONE);
                deleteRecordLayout.setVisibility(View.GONE);
            }
        });

        // Discards a stopped locked recording by deleting its file, then restores the same idle
        // look as the send button.
        deleteRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recorder.deleteRecording();
                statusText.setText(R.string.voice_downspeak_upsend);
                iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                timer.setVisibility(View.GONE);
                timer.setBase(SystemClock.elapsedRealtime());
                recordCenter.startAnimation(createGrowAnimation());
                recordCenter.setVisibility(View.VISIBLE);
                sendCenterLayout.setVisibility(View.GONE);
                deleteRecordLayout.setVisibility(View.GONE);
            }
        });

        // Tapping the stop button of a locked recording ends it. Seconds are truncated, so 1999 ms
        // counts as 1, while anything under 1000 ms counts as 0; that deletes the file and shows a
        // hint. Otherwise the send and delete buttons appear and the file waits for one of them.
        lockCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseTime = System.currentTimeMillis();
                long elapsedTime = (releaseTime - pressStartTime) / 1000;
                recordedSeconds = (int) elapsedTime;
                timer.stop();
                // Cancelling the tick timer here keeps later ticks from advancing the bar or
                // splitting off a new clip after this one ends.
                cancelTickTimer();
                progressBar.setProgress(0);
                recorder.stopRecording();
                if (recordedSeconds == 0) {
                    recorder.deleteRecording();
                    Snackbar.make(snackbarContainer, R.string.voice_please_touch_long, -1).show();
                    statusText.setText(R.string.voice_downspeak_upsend);
                    lockCenter.setVisibility(View.GONE);
                    recordCenter.startAnimation(createGrowAnimation());
                    recordCenter.setVisibility(View.VISIBLE);
                    iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                    timer.setVisibility(View.GONE);
                    timer.setBase(SystemClock.elapsedRealtime());
                } else {
                    statusText.setText(R.string.voice_click_sendspeaking);
                    deleteRecordLayout.setVisibility(View.VISIBLE);
                    sendCenterLayout.setVisibility(View.VISIBLE);
                    lockCenter.setVisibility(View.GONE);
                    iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_sended));
                }
                // Clearing recording makes a later cancelRecording a no-op until the next press.
                holding = false;
                recording = false;
                aloudCenter.setVisibility(View.GONE);
                revealOut();
            }
        });

        // Runs the whole hold-to-record gesture. It returns false for every event, so the view's
        // own touch handling still runs.
        recordCenter.setOnTouchListener(new View.OnTouchListener() {
            // The button's rectangle in its own coordinates, which matches the view-relative
            // values from event.getX and getY.
            private final RectF bounds = new RectF();
            private float downX;
            private float prevX;
            private float currentX;
            private boolean inRect;
            private boolean movedAway;
            private int seconds;
            private long releasedAt;
            // Decided once per gesture at ACTION_DOWN, and while it is false every later event of
            // that gesture returns before the switch. A failed recorder start also clears it, so
            // the rest of that gesture is ignored.
            private boolean permissionGranted = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The permission check runs only on press: the listener learns which permissions
                // are missing, and no recording starts.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String[] missingPermissions = getMissingPermissions();
                    permissionGranted = missingPermissions == null;
                    if (!permissionGranted) {
                        if (listener != null) {
                            listener.onPermissionsNeeded(missingPermissions);
                        }
                    }
                }
                if (!permissionGranted)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Bounds are taken at press time, so later moves are compared against the
                        // button's current size.
                        bounds.set(0f, 0f, recordCenter.getWidth(), recordCenter.getHeight());
                        statusText.setText(R.string.voice_leftcancel_rightlock);
                        recordCenter.startAnimation(createShrinkAnimation());
                        recordCenter.setBackgroundResource(R.drawable.voice_orange_circle_bg);
                        garbageView.setVisibility(View.VISIBLE);
                        lockIcon.setVisibility(View.VISIBLE);
                        downX = event.getX();
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.setVisibility(View.VISIBLE);
                        timer.start();
                        // finished is cleared before the new tick task starts, so that task does
                        // not cancel itself on its first tick.
                        finished = false;
                        startTickTimerTask();
                        holding = true;
                        recording = true;
                        pressStartTime = System.currentTimeMillis();
                        // If the start fails, AudioRecorder has already deleted the partial file,
                        // and cancelRecording resets the UI because recording is already true.
                        try {
                            if (holding) {
                                outputFile = recorder.startRecording(activity);
                                recorder.setAmplitudeListener(amplitudeListener);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            outputFile = recorder.outputFile;
                            cancelRecording();
                            permissionGranted = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Direction is judged two ways: against downX, to choose which reveal to
                        // grow once the finger leaves the button, and against prevX, to detect the
                        // finger coming back in.
                        currentX = event.getX();
                        inRect = bounds.contains(event.getX(), event.getY());
                        // Sliding right out of the button reveals the lock state
                        boolean blueRev = currentX - downX > 0;
                        // animateRevealColor ignores repeat calls while a gesture flag is set, so
                        // staying outside the button on later moves does not restart the reveal.
                        if (blueRev && !inRect) {
                            movedAway = true;
                            animateRevealColor(R.color.voice_color_bluebkg);
                        }
                        // Moving left back inside the button undoes a lock preview. revealOut
                        // collapses the reveal only if the finger has left the button at some
                        // point.
                        if (inRect && currentX - prevX < 0) {
                            statusText.setText(R.string.voice_leftcancel_rightlock);
                            lockCenter.setVisibility(View.GONE);
                            recordCenter.setVisibility(View.VISIBLE);
                            recordCenter.setBackgroundResource(R.drawable.voice_orange_circle_bg);
                            iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                            if (movedAway)
                                revealOut();
                        }
                        // Sliding left out of the button reveals the cancel state
                        boolean redRev = currentX - downX < 0;
                        if (redRev && !inRect) {
                            movedAway = true;
                            animateRevealColor(R.color.voice_color_redbkg);
                        }
                        // Mirror of the check above: moving right back inside the button undoes a
                        // cancel preview.
                        if (inRect && currentX - prevX > 0) {
                            statusText.setText(R.string.voice_leftcancel_rightlock);
                            lockCenter.setVisibility(View.GONE);
                            recordCenter.setVisibility(View.VISIBLE);
                            recordCenter.setBackgroundResource(R.drawable.voice_orange_circle_bg);
                            iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                            if (movedAway)
                                revealOut();
                        }
                        // Updated after both checks, so each move is compared with the previous
                        // event rather than with the press point.
                        prevX = currentX;
                        break;
                    // A cancelled gesture, for example one taken over by a parent view, discards
                    // the recording the same way as a slide to cancel.
                    case MotionEvent.ACTION_CANCEL:
                        cancelRecording();
                        break;
                    // Seconds are truncated from wall-clock millis; for example, a press at 10000
                    // and a release at 12500 give 2. The branches are checked in order. A lock
                    // preview still showing keeps recording in locked mode, and a cancel preview
                    // still showing discards. Anything else, including a slide that was undone,
                    // stops and sends.
                    case MotionEvent.ACTION_UP:
                        releasedAt = System.currentTimeMillis();
                        long elapsedTime = (releasedAt - pressStartTime) / 1000;
                        seconds = (int) elapsedTime;
                        garbageView.setVisibility(View.GONE);
                        lockIcon.setVisibility(View.GONE);
                        recordCenter.setBackgroundResource(R.drawable.voice_yellow_circle_bg);
                        // The tick timer and chronometer keep running in locked mode; only the
                        // lock button's click ends this recording.
                        if (lockGesture && !lockEngaged) {
                            holding = true;
                            statusText.setText(R.string.voice_click_stoprecording);
                            lockCenter.setVisibility(View.VISIBLE);
                            recordCenter.setVisibility(View.GONE);
                            iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_stopped));
                        } else if (cancelGesture && !discardEngaged) {
                            recorder.stopRecording();
                            recorder.deleteRecording();
                            lockCenter.setVisibility(View.GONE);
                            recordCenter.startAnimation(createGrowAnimation());
                            recordCenter.setVisibility(View.VISIBLE);
                            iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
                            statusText.setText(R.string.voice_downspeak_upsend);
                            revealOut();
                            holding = false;
                            recording = false;
                            aloudCenter.setVisibility(View.GONE);
                            timer.stop();
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.setVisibility(View.GONE);
                            cancelTickTimer();
                            progressBar.setProgress(0);
                            finished = true;
                        } else {
                            recordCenter.startAnimation(createGrowAnimation());
                            holding = false;
                            recording = false;
                            recorder.stopRecording();
                            // Nothing is sent for an empty file or for a recording under one
                            // second; the short one is also deleted, and a hint asks for a longer
                            // press.
                            if ((outputFile.length() != 0) && (seconds != 0)) {
                                if (listener != null) {
                                    listener.onRecordFinished(outputFile, seconds);
                                }
                            }
                            if (seconds == 0) {
                                recorder.deleteRecording();
                                Snackbar.make(snackbarContainer, R.string.voice_please_touch_long, -1).show();
                            }
                            aloudCenter.setVisibility(View.GONE);
                            statusText.setText(R.string.voice_downspeak_upsend);
                            timer.stop();
                            timer.setBase(SystemClock.elapsedRealtime());
                            cancelTickTimer();
                            progressBar.setProgress(0);
                            finished = true;
                            timer.setVisibility(View.GONE);
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Collapses the colored reveal over 500 ms toward recordCenter's midpoint, taken from its
     * position in its parent. The start radius is the container's diagonal; for example, 1080 by
     * 600 gives about 1235 px, which covers the container from any point inside it. Starting sets
     * both engaged flags, so repeat calls are skipped. Ending hides the view and clears the
     * gesture flags, so a new slide can reveal again.
     */
    private void revealOut() {
        if ((!lockEngaged) && (!discardEngaged)) {
            int cx = (int) (recordCenter.getX() + recordCenter.getWidth() / 2);
            int cy = (int) (recordCenter.getY() + recordCenter.getHeight() / 2);
            float finalRadius = (float) Math.hypot(voiceContainer.getWidth(), voiceContainer.getHeight());
            Animator reveal = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, finalRadius, 0);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    lockEngaged = true;
                    discardEngaged = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    revealView.setVisibility(View.GONE);
                    lockGesture = false;
                    cancelGesture = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            reveal.setDuration(500).start();
        }
    }

    /**
     * Shows the keyboard by focusing the field first, so the input method has a focused target, or
     * hides it through the field's window token; a null field leaves the keyboard alone.
     */
    private static void toggleSoftKeyboard(Context context, EditText editText, boolean show) {
        if (editText == null)
            return;
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            editText.requestFocus();
            inputManager.showSoftInput(editText, 0);
        } else {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Grows the reveal in the given color from the button's center to the container's diagonal
     * over 800 ms. State changes only for blue and red, when the animation starts. Blue shows the
     * lock hint and sets lockGesture, while red shows the discard hint and sets cancelGesture.
     * Both clear the engaged flags, so ACTION_UP and revealOut act on the new gesture.
     */
    private void animateRevealColor(int colorResId) {
        if (!lockGesture && !cancelGesture) {
            revealView.setBackgroundResource(colorResId);
            int cx = (int) (recordCenter.getX() + recordCenter.getWidth() / 2);
            int cy = (int) (recordCenter.getY() + recordCenter.getHeight() / 2);
            float finalRadius = (float) Math.hypot(voiceContainer.getWidth(), voiceContainer.getHeight());
            Animator reveal = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    revealView.setVisibility(View.VISIBLE);
                    if (colorResId == R.color.voice_color_bluebkg) {
                        statusText.setText(R.string.voice_up_lock);
                        lockCenter.setVisibility(View.VISIBLE);
                        iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_locked));
                        lockGesture = true;
                        lockEngaged = false;
                        discardEngaged = false;
                    } else if (colorResId == R.color.voice_color_redbkg) {
                        statusText.setText(R.string.voice_up_cancelsend);
                        lockCenter.setVisibility(View.VISIBLE);
                        iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_garbage));
                        cancelGesture = true;
                        discardEngaged = false;
                        lockEngaged = false;
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            reveal.setDuration(800).start();
        }
    }

    // Ticks every 30 ms; after 1000 ticks the current clip is sent and a new one is started
    private void startTickTimerTask() {
        // Cancelling first keeps a single Timer driving the bar, and it also resets elapsedTicks
        // to 0.
        cancelTickTimer();
        tickTimer = new Timer();
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs on its own thread, so each tick moves to the UI thread before
                // touching views or recorder state.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            if (elapsedTicks < 1000) {
                                elapsedTicks++;
                                progressBar.setProgress(elapsedTicks);
                                // The last 200 ticks, about the final 6 seconds of a 30-second
                                // clip, switch to the warning drawable.
                                if (elapsedTicks < 800) {
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_layer_progressbar));
                                } else {
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_layer_progressbar_lasttime));
                                }
                            } else {
                                // Once 1000 ticks have counted, the clip is closed and reported
                                // with a fixed 30 seconds. A new file, timer and chronometer start
                                // straight away, so recording continues without the finger
                                // lifting.
                                timer.stop();
                                timer.setBase(SystemClock.elapsedRealtime());
                                cancelTickTimer();
                                progressBar.setProgress(0);
                                recorder.stopRecording();
                                if ((outputFile.length() != 0)) {
                                    if (listener != null) {
                                        listener.onRecordFinished(outputFile, 30);
                                    }
                                }
                                elapsedTicks = 0;
                                startTickTimerTask();
                                timer.start();
                                pressStartTime = System.currentTimeMillis();
                                holding = true;
                                recording = true;
                                try {
                                    if (holding) {
                                        outputFile = recorder.startRecording(activity);
                                        recorder.setAmplitudeListener(amplitudeListener);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    outputFile = recorder.outputFile;
                                    cancelRecording();
                                }
                            }
                        } else {
                            // Once finished is set, the next tick cancels the timer.
                            cancelTickTimer();
                        }
                    }
                });
            }
        }, 0, 30);
    }

    /**
     * Does nothing when no timer exists, so callers may invoke it repeatedly. A cancelled Timer
     * cannot be scheduled again, so the field is cleared and each start creates a new one.
     */
    private void cancelTickTimer() {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
            elapsedTicks = 0;
        }
    }

    /**
     * Used by ACTION_CANCEL, by a failed start and by hiding the panel. It stops and deletes the
     * current file without notifying the listener, then restores the idle UI.
     */
    public void cancelRecording() {
        if (recording) {
            garbageView.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            recordCenter.setBackgroundResource(R.drawable.voice_yellow_circle_bg);
            recorder.stopRecording();
            recorder.deleteRecording();
            lockCenter.setVisibility(View.GONE);
            recordCenter.startAnimation(createGrowAnimation());
            recordCenter.setVisibility(View.VISIBLE);
            iconImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.voice_icon));
            statusText.setText(R.string.voice_downspeak_upsend);
            revealOut();
            holding = false;
            recording = false;
            aloudCenter.setVisibility(View.GONE);
            timer.stop();
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setVisibility(View.GONE);
            cancelTickTimer();
            progressBar.setProgress(0);
            finished = true;
        }
    }

    /**
     * Returns an array holding only RECORD_AUDIO when it is not granted, and null when it is;
     * callers test for null rather than for an empty array.
     */
    public String[] getMissingPermissions() {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }
        return null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * False before the first toggle inflates the panel.
     */
    public boolean isPanelVisible() {
        return (rootView != null) && (rootView.getVisibility() == View.VISIBLE);
    }

    public void setListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the panel is visible after the call. The first call inflates the stub and
     * binds views, or returns false if the stub is absent. Later calls alternate between hiding
     * the panel, which cancels any recording and brings the keyboard back, and showing it, which
     * hides the keyboard.
     */
    public boolean toggleRecorder(EditText messageEditText) {
        if (rootView == null) {
            ViewStub stub = activity.findViewById(R.id.stub_voice_recorder);
            if (stub != null) {
                toggleSoftKeyboard(activity, messageEditText, false);
                rootView = stub.inflate();
                bindViews(rootView);
                return true;
            } else {
                return false;
            }
        } else if (rootView.getVisibility() == View.VISIBLE) {
            cancelRecording();
            rootView.setVisibility(View.GONE);
            toggleSoftKeyboard(activity, messageEditText, true);
            return false;
        } else {
            toggleSoftKeyboard(activity, messageEditText, false);
            rootView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Wraps the current MediaRecorder, writing AAC audio to a new file for each recording, and
     * polls its amplitude through a Handler while recording.
     */
    public static class AudioRecorder {

        private MediaRecorder recorder;
        /**
         * The last file started; it is kept after stop, so deleteRecording and the caller's error
         * path can still reach it.
         */
        protected File outputFile;
        private AmplitudeListener listener;
        protected final int maxSeconds = 30;
        /**
         * Created without a looper argument, so it posts to the thread that constructs the
         * recorder, which is the UI thread in bindViews.
         */
        private final Handler handler = new Handler();
        /**
         * getMaxAmplitude returns the peak since the previous call, so each 30 ms poll measures
         * one interval. The peak becomes decibels as 20 times log10: 1000 gives 60, 10000 gives
         * 80, and 1 or less gives 0. The runnable reposts itself only while a listener is set.
         */
        private Runnable tickRunnable = new Runnable() {
            private int delayMillis = 30;
            private int amplitudeScale = 1;
            @Override
            public void run() {
                float amplitude = (float)recorder.getMaxAmplitude() / amplitudeScale;
                float dbLevel = amplitude > 1 ?  ((float)(20 * Math.log10(amplitude))) : 0;
                if (listener != null) {
                    listener.onAmplitude(dbLevel);
                    handler.postDelayed(tickRunnable, delayMillis);
                }
            }
        };

        /**
         * Uses the first app-specific external directory named audio, and names the file after
         * uptime millis, for example a_52310.
         */
        private static File createOutputFile(Context context) {
            File[] audioDirs = ContextCompat.getExternalFilesDirs(context, "audio");
            return new File(audioDirs[0], "a_" + SystemClock.uptimeMillis());
        }

        /**
         * Removes the last file if it still exists; the reference is kept, so repeat calls do
         * nothing more.
         */
        public void deleteRecording() {
            if (outputFile != null) {
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }


        protected int getMaxSeconds() {
            return maxSeconds;
        }

        public void setAmplitudeListener(AmplitudeListener listener) {
            this.listener = listener;
        }

        /**
         * Returns null without creating anything when external storage is not mounted. The setters
         * follow MediaRecorder's required order: source, then format, then encoder settings, then
         * output file, all before prepare and start. The result is 16 kHz mono AAC in an MPEG-4
         * container.
         */
        public File startRecording(Context context) throws IOException {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            outputFile = createOutputFile(context);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            // The parent directory is made first because createNewFile fails when it is missing.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            // Creates the empty file up front. It is removed again if prepare or start fails below.
            outputFile.createNewFile();
            // Failures of prepare or start release the recorder, delete the file and are thrown.
            try {
                recorder.prepare();
                recorder.start();
            } catch(RuntimeException e) {
                e.printStackTrace();
                releaseAfterFailure();
                // Runtime failures are wrapped, so callers only need to catch IOException.
                throw new IOException(e);
            } catch(IOException e) {
                e.printStackTrace();
                releaseAfterFailure();
                throw e;
            }
            // Polling starts only after a successful start. The first poll runs on a later pass of
            // the UI thread, after the caller has set the amplitude listener.
            handler.post(tickRunnable);
            return outputFile;
        }

        /**
         * Frees the half-set-up recorder and removes its file; leaving recorder null makes a later
         * stopRecording skip it.
         */
        private void releaseAfterFailure() {
            recorder.reset();
            recorder.release();
            recorder = null;
            deleteRecording();
        }

        /**
         * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, as with a
         * very short press. That exception is swallowed, so the recorder is still reset and
         * released and polling still stops. The file is returned either way.
         */
        public File stopRecording() {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {

                }
                recorder.reset();
                recorder.release();
                recorder = null;
                handler.removeCallbacks(tickRunnable);
            }
            return outputFile;
        }

        /**
         * Called on the Handler's thread about every 30 ms with a level in decibels, and 0 for
         * near silence.
         */
        public interface AmplitudeListener {
            void onAmplitude(float db);
        }
    }

}
