/*
 * Records the camera preview to a video file. The record button toggles between beginRecord and
 * endRecord. processFrame receives frame data and the preview SurfaceTexture, and it starts and
 * feeds the VideoRecorder. beginRecord creates a recorder and starts a Chronometer plus a
 * 30-second CountDownTimer, which drives the progress bar and stops recording when it finishes.
 * When the recorder reports state 2, processFrame creates an output file and starts encoding, and
 * while it reports state 1 each frame is drawn. Recording is gated on the RECORD_AUDIO permission,
 * requested with code 105.
 */
package live.hala;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velbetro.sayhi.ChatDataHelper;

import common.customview.MessageAlertBuilder;

import java.io.File;

import media.VideoRecorder;
import app.util.AndroidVersion;

public class HalaVideoRecordActivity extends HalaCameraBaseActivity {
	private Chronometer timer;
	private CountDownTimer countDown;
	private Button recordButton;
	private VideoRecorder recorder;
	private ProgressBar progressBar;
	/**
	 * True between beginRecord and endRecord; the button listener and onReleaseResources read it
	 * to decide whether to stop.
	 */
	private boolean recording=false;
	/**
	 * Returns a file under the first external files directory of type "video", named "v" followed
	 * by the uptime and wall-clock milliseconds; returns null when that directory is unavailable
	 * or cannot be created.
	 */
	private static File createOutputFile(Context context) {
		final File dir =androidx.core.content.ContextCompat.getExternalFilesDirs(context, "video")[0];
		final String name= "v"+SystemClock.uptimeMillis()+System.currentTimeMillis();
		
		// getExternalFilesDirs can return a null entry when storage is not mounted, and mkdirs
		// covers a directory that does not exist yet.
		if (dir==null || !(dir.exists() || dir.mkdirs())) {
			return null;
		}
		return new File(dir, name);
	}
	private void beginRecord() {
		// The button stays hidden until the recorder listener's onStarted shows it again, so it
		// cannot be tapped before the encoder reports it has started.
		this.recordButton.setVisibility(View.INVISIBLE);
		this.recording=true;
		
		this.recordButton.setText("stop record");
		this.recorder=new VideoRecorder();
		this.timer.setVisibility(View.VISIBLE);
		
		
		// Resetting the base makes both the displayed time and onTick's elapsed value start from
		// zero.
		this.timer.setBase(SystemClock.elapsedRealtime());
		this.timer.start();
		
		
		this.progressBar.setVisibility(View.VISIBLE);
		// Ticks every 60 ms for 30000 ms; onFinish fills the bar and calls endRecord, so a clip is
		// capped at 30 seconds.
		countDown=new CountDownTimer(30000, 60) {

		     @Override
		     public void onFinish() {
		    	 progressBar.setProgress(progressBar.getMax());
		    	 endRecord(false);
		     }

		     @Override
		     public void onTick(long millisUntilFinished) {
		    	 // Progress comes from the chronometer base rather than millisUntilFinished. For
		    	 // example, with max 100 and 15000 ms elapsed, 15000*100/30000 gives 50;
		    	 // multiplying before dividing keeps integer precision.
		    	 final long elapsed=SystemClock.elapsedRealtime()-timer.getBase();
		    	 progressBar.setProgress((int)(elapsed*progressBar.getMax()/30000));
		     }
		}.start();
		
	}
	
	/**
	 * Hides the button until onStopped shows it again and clears the recording flag. The encoder,
	 * chronometer, countdown and progress bar are stopped only when the recorder reports state 1.
	 */
	private void endRecord(final boolean flag) {
		recordButton.setVisibility(View.INVISIBLE);
		this.recording=false;
		recordButton.setText("start record");
		if(this.recorder!=null && this.recorder.isInState(1)) {
			this.recorder.stopEncoding();
			this.timer.stop();
			this.timer.setVisibility(View.GONE);
			final long elapsed=SystemClock.elapsedRealtime()-timer.getBase();
			countDown.cancel();
			progressBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns true only on SDK 23 or later when RECORD_AUDIO is not yet granted; callers request
	 * the permission when it is true and start recording when it is false.
	 */
	private boolean hasCameraPermission() {
		return (AndroidVersion.getSdkInt()>=23)&&(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED);
	}
	@Override
	protected void processFrame(int cameraDegree, int orientation, byte[] data, final SurfaceTexture surfaceTexture) {
		
		
		// The encoder is configured here, on the thread that delivers frames, because the config
		// reads this thread's current EGL context and this frame's timestamp.
		if(this.recorder!=null && this.recorder.isInState(2)) {
			final File outputFile = createOutputFile(this);
			if (outputFile==null) {
				
				// The recorder is left in state 2, so the next frame tries again to create a file.
				return;
			}
            // The config takes the file, previewHeight before previewWidth, 3000000, the EGL
            // context and the frame timestamp.
            VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig(
                    outputFile, previewHeight,  previewWidth,
                    3000000,
                    EGL14.eglGetCurrentContext(),
                    surfaceTexture.getTimestamp()
            );
            this.recorder.startEncoding(config);
            // Both callbacks post to the UI thread to make the record button visible again after
            // the encoder starts or stops.
            this.recorder.setListener(new VideoRecorder.RecorderListener() {

				@Override
				public void onStarted() {	
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.e("HalaVideoRecord","start encoder success");
							recordButton.setVisibility(View.VISIBLE);
						}
					});
				}

				@Override
				public void onStopped() {				
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.e("HalaVideoRecord","stop encoder success");
							recordButton.setVisibility(View.VISIBLE);
						}
					});
				}
            	
            });

			// The toast shows the path as soon as encoding is requested, before any frame is
			// written.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {


					Toast.makeText(HalaVideoRecordActivity.this, "video file saved to " + outputFile.getAbsolutePath(),
							Toast.LENGTH_SHORT).show();
				}
			});

		}
        // While the recorder is in state 1, it is given the current orientation and then this
        // frame's SurfaceTexture.
        if (this.recorder!=null && this.recorder.isInState(1)) {
            this.recorder.setOrientation(orientation);
			this.recorder.drawFrame(surfaceTexture);

        }

	}
	/**
	 * On teardown with active encoding, endRecord runs on the UI thread, and only if the recording
	 * flag is still set, so a session already ended by the button or the timer is not stopped
	 * twice.
	 */
	@Override
	protected void onReleaseResources() {
		if(this.recorder!=null && this.recorder.isInState(1)) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(recording) {

						endRecord(true);
					}
				}
			});
		}
	}
	@Override
	protected void applyTopInset(int topInset) {
		if(topInset<=0) {
			return;
		}
		View childView=this.findViewById(R.id.btn_choose_camera);
		if(childView!=null) {
			MarginLayoutParams params=(MarginLayoutParams)childView.getLayoutParams();
			params.topMargin=topInset;
		}
		childView=this.findViewById(R.id.btn_record);
		if(childView!=null) {
			MarginLayoutParams params=(MarginLayoutParams)childView.getLayoutParams();
			params.topMargin=topInset;
		}
		childView=this.findViewById(android.R.id.progress);
		if(childView!=null) {
			MarginLayoutParams params=(MarginLayoutParams)childView.getLayoutParams();
			params.topMargin=topInset;
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// 998 is the code passed to showPermissionRationale below; on return, the permission is
		// requested again if it is still missing.
		if(requestCode==998) {
			if(hasCameraPermission()) {
				androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},105);
			}
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked on every version except API 26.
		if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
		case 105:

			if((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& permissions.length > 0
					&& permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
				// After a grant, hasCameraPermission returns false, so the simulated click goes
				// straight to beginRecord.
				recordButton.performClick();
			}else {
				// On denial, if a rationale may still be shown, a dialog re-requests with the same
				// code; otherwise showPermissionRationale is called with code 998.
				if(androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
					final Activity activity=this;
					new MessageAlertBuilder(this,1)
							.setTitle(R.string.notice)
							.setMessage(R.string.permission_record_audio_explain)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									androidx.core.app.ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO},105);
								}
							}).show();
				}else {
					ChatDataHelper.showPermissionRationale(this,getString(R.string.permission_record_audio_set_in_settings),998);
				}
			}
			break;
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_video_record;
	}

	@Override
	protected void onViewsReady() {
		// timer and progressBar are assigned here and must exist before beginRecord or onTick
		// touch them.
		this.recordButton=(Button) findViewById(R.id.btn_record);
		this.recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(recording) {
					endRecord(false);

				}else {
					if(hasCameraPermission()) {
						androidx.core.app.ActivityCompat.requestPermissions(HalaVideoRecordActivity.this,new String[]{Manifest.permission.RECORD_AUDIO},105);
					}else {
						beginRecord();
					}
				}
			}

		});
		this.timer=(Chronometer) this.findViewById(android.R.id.hint);
		this.progressBar=(ProgressBar)findViewById(android.R.id.progress);
	}

}
