/*
 * Uploads an image and a set of further files as a multipart request instead of the usual encoded
 * form. upload checks preconditions and runs the request on the shared executor; execute in the
 * base class calls the overridden fetchJson, which builds the multipart body. On success the "d"
 * and "i" values of the reply are stored in shared ServerStub fields before the listener is
 * called.
 */
package app.request;

import android.content.Context;

import app.chat.ServerUrls;

import app.util.MultipartUploader;

import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

// Uploads an image file and further files as a multipart request
public class UploadRequest extends JsonRequest {
	@Override
	protected String getUrl() {
		// The session id goes into the query string here, since the multipart body carries only
		// files.
		StringBuilder str = new StringBuilder(ServerUrls.ahaCdnUrl );
		str.append("uaw").append("?").append("s").append("=").append(sessionId);
		return str.toString(); 
	}
	@Override
	protected JSONObject fetchJson(){
		try {
			URL url = new URL(getUrl());
			MultipartUploader multipart = new MultipartUploader(url);
			// The image is sent as part "i" and is optional.
			if(imageFile != null){
				multipart.addFilePart("i",imageFile);
			}
			if(filePaths != null){
				// Further files are numbered from "o1"; the first empty path ends the list, so
				// ["a.m4a", "", "b.m4a"] sends only o1.
				for(int i = 0, last=filePaths.length; i <last; i++){
					if(filePaths[i].length()==0){
						break;
					}
					multipart.addFilePart("o"+(i+1),new File(filePaths[i]));
				}
			}
			String res = multipart.finish();
			return new JSONObject(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private final String[] filePaths;
	private final File imageFile;
	private UploadRequest(final String[] filePaths,final File imageFile) {
		super(false, true);
		this.filePaths = filePaths;
		this.imageFile = imageFile;
	}

	public static void upload(Context context,final File photoFile, final String[] audioFiles, final UpdateListener listener) {
		if (checkPreconditions(context,listener)) {
			ServerStub.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The constructor takes the extra files first and the photo second, the
						// reverse of upload's own argument order.
						final JsonRequest request = new UploadRequest(audioFiles,photoFile);
						int res = request.execute();
						if (res == 0) {
							if (request.json.has("d")) {
								ServerStub.lastMessageText = request.json.getString("d");
							}
							if (request.json.has("i")) {
								ServerStub.lastSenderId = request.json.getString("i");
							}
						}
						// The listener gets only the result code; the stored reply values are read
						// from ServerStub, and an exception means the listener is not called.
						listener.onUpdate(res, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
