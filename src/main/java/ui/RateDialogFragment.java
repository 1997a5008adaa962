/*
 * A dialog fragment for submitting a star rating with a title and description. newInstance puts
 * the icon, name, rating and edit=false into the arguments and keeps the listener in a field.
 * onCreateDialog inflates the layout and calls setupViews to bind it. The commit button queues the
 * upload on ServerStub.executor and closes the dialog without waiting. When the server's JSON
 * reply has r equal to 0, the listener receives a RateItem built from the submitted values, on the
 * executor thread.
 */
package ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import callback.UpdateListener;
import app.chat.ServerUrls;
import app.request.BaseRequest;
import app.request.LoginRequest;
import app.util.Util;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.RateListActivity;
import com.velbetro.sayhi.ServerStub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import live.hala.R;

import org.json.JSONObject;

public class RateDialogFragment extends DialogFragment {
	private static String KEY_EDIT = "edit";
	private static String KEY_ICON = "icon";
	private static String KEY_USER = "usr";
	private static String KEY_RATE = "rate";
	private static String KEY_TITLE = "title";
	private static String KEY_DESC = "desc";
	/**
	 * Held in a field rather than the arguments bundle; the background task reads it through
	 * getListener.
	 */
	private UpdateListener listener;

    public RateDialogFragment() {
        // required empty public constructor
    }
    
    private void setupViews(View api) {
    	Bundle b = getArguments();
    	boolean edit = b.getBoolean(KEY_EDIT);
    	String uri = b.getString(KEY_ICON);
    	String name = b.getString(KEY_USER);
    	int rateValue = b.getInt(KEY_RATE);
   	
    	ImageView iv = (ImageView) api.findViewById(R.id.iv_head_icon);
    	TextView tv_name = (TextView) api.findViewById(R.id.tv_head_title);
    	tv_name.setText(name);
    	
    	RatingBar ratingBar = (RatingBar) api.findViewById(R.id.ratingbar);
    	ratingBar.setRating(rateValue);
    	final TextView rateText = (TextView) api.findViewById(R.id.tv_rate_text);
    	final String[] rateTitles = getResources().getStringArray(R.array.rate_title);
    	// Star values map to the rate_title array with an offset of one, so rateValue must be
    	// between 1 and the array length. For example, 3 selects rateTitles[2].
    	rateText.setText(rateTitles[rateValue - 1]);
    	
    	ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar,
					float rating, boolean fromUser) {
				if ( fromUser ) {
					// A user drag to zero is pushed back to one star, which keeps the title index
					// at zero or above.
					if(rating < 1.0f) {
						ratingBar.setRating(1.0f);
						rating = 1.0f;
					}
					// The rating is rounded before indexing, so 3.5 becomes 4 and selects
					// rateTitles[3].
					rateText.setText(rateTitles[Math.round(rating)-1]);
				}
			}

        });
		Button btn = (Button) api.findViewById(R.id.btn_commit);
		Button btnDelete = (Button) api.findViewById(R.id.btn_delete);
		final EditText titleEt = (EditText) api.findViewById(R.id.et_rate_title);
		final EditText descEt = (EditText) api.findViewById(R.id.et_rate_desc);
		// In edit mode the fields are prefilled and the delete button just cancels the dialog;
		// otherwise the delete button is hidden.
		if ( edit ) {
			final String title = b.getString(KEY_TITLE);
			final String desc = b.getString(KEY_DESC);
			titleEt.setText(title);
			descEt.setText(desc);
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RateDialogFragment.this.getDialog().cancel();
				}
				
			});
		} else {
			btnDelete.setVisibility(View.GONE);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String title = titleEt.getText().toString();
				final String desc = descEt.getText().toString();
				// The form values and the rounded star count are read on the UI thread before the
				// task is queued.
				final int rateStar = Math.round(ratingBar.getRating());
				// Only the application context goes into the background task, where it is used to
				// read the version code.
				final android.content.Context appContext = v.getContext().getApplicationContext();
				
				ServerStub.executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							String lang = Locale.getDefault().getLanguage();
							// Everything after the first dash is dropped, so "zh-CN" would become
							// "zh".
							int index = lang.indexOf("-");
							if ( index != -1 ) {
								lang = lang.substring(0, index);
							}

							String mod = "";
							try {
								String m = Build.MANUFACTURER;
								String model = android.os.Build.MODEL;
								// The manufacturer is not repeated when the model already starts
								// with it. Manufacturer "Maker" with model "Maker 5" gives "Maker
								// 5", and with model "5" gives "Maker 5".
								if ( model.startsWith(m)) {
									mod = model;
								} else {
									mod = m + " " + model;
								}
							} catch (Exception ex) {
							}
							// The request URL is cdnUrl + "sop?gt=rating&s=" + sessionId, and the
							// encoded payload is appended later as the ed parameter.
							StringBuilder sb = new StringBuilder(ServerUrls.cdnUrl)
									.append("sop?gt=rating&").append("s").append("=").append(BaseRequest.sessionId);
							IMWrapper.getInstance();
							// The title, description, device id and device label are URL-encoded
							// as UTF-8. The whole query string is then passed through
							// LoginRequest.encodeRequest.
							String content = "c=" + rateStar + "&t="+URLEncoder.encode(title, "UTF-8")+"&d=" + URLEncoder.encode(desc, "UTF-8") + "&lan=" + lang + "&img="+IMWrapper.getNickname()+"&n=" + URLEncoder.encode(ServerStub.deviceId, "UTF-8")+"&type=0&vn="+Util.getVersionCode(appContext) + "_" + URLEncoder.encode(mod, "UTF-8");
							
							content = LoginRequest.encodeRequest(content);
							sb.append("&ed=");
							sb.append(content);
							URL url = new URL(sb.toString());
							URLConnection conn = url.openConnection();
							BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

							// Only the first response line is parsed as a JSON object. getInt
							// throws if "r" is missing, and the catch below handles that.
							String retStr = reader.readLine();
							try {
								reader.close();
							} catch (Exception ex) {
							}
							final JSONObject jsonResp = new JSONObject(retStr);
							final int r = jsonResp.getInt("r");
							if ( r == 0 ) {
								// The item is built from local values: userId gets the session
								// token, name gets the device id, the avatar is empty and the
								// timestamp is the current time.
								RateListActivity.RateItem item = new RateListActivity.RateItem();
								item.userId = ServerStub.sessionToken;
								item.avatarUrl = "";
								item.stars = rateStar;
								item.title = title;
								item.content = desc;
								item.name = ServerStub.deviceId;
								item.timestamp = System.currentTimeMillis();
								// This runs on the executor thread, not the UI thread.
								getListener(RateDialogFragment.this).onUpdate(0,item);
							}
						} catch ( Exception ex ) {
							// Network, encoding and JSON failures are only printed, and the user
							// gets no feedback because the dialog has already closed.
							ex.printStackTrace();
						}

					}
				});
				// The dialog closes as soon as the upload is queued, before any result arrives.
				RateDialogFragment.this.getDialog().dismiss();
			}
		});
    }
    public static RateDialogFragment newInstance(String icon, String name,
			int rateValue, UpdateListener listener) {
		RateDialogFragment fragment = new RateDialogFragment();
		fragment.listener = listener;

		Bundle b = new Bundle();
		b.putString(KEY_ICON, icon);
		b.putString(KEY_USER, name);
		b.putInt(KEY_RATE, rateValue);
		b.putBoolean(KEY_EDIT, false);
		fragment.setArguments(b);
		return fragment;
	}
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View api = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate, null);
		setupViews(api);
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setView(api);
		final Dialog d = ab.create();
		// A transparent window background lets the inflated layout's own background show.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return d;
	}

	static UpdateListener getListener(RateDialogFragment f) {
		return f.listener;
	}
	

}
