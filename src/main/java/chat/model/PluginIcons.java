/*
 * Puts plugin icons on a view's background, trying the in-memory ImageCache first, then a private
 * app file, and downloading only when that file does not exist. Downloads run on
 * ServerStub.executor, and ServerStub.downloadingPaths holds the file names in flight so that
 * repeat requests return early. A downloaded icon is written to the private file, decoded, cached
 * under its key and posted to the view on the UI thread. Every bitmap shown here is wrapped in a
 * DisabledDimDrawable.
 */
package chat.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.request.BinaryDownloader;
import app.util.LogUtil;
import app.util.Util;
import common.customview.DisabledDimDrawable;
import com.velbetro.sayhi.ServerStub;

public abstract class PluginIcons {

	/**
	 * Returns without work for a null or empty file name, when there is no network, or when that
	 * file is already being fetched.
	 */
	private static void fetchIcon(final Activity activity, final String fileName,
			final View base, final String key) {
		if (fileName == null || fileName.length() == 0) return;
		if(!Util.isNetworkConnected(activity)) return;
		// skip files already being downloaded
		if (ServerStub.downloadingPaths.contains(fileName)) return;
		ServerStub.executor.execute(new Runnable() {
			@Override
			public void run() {
				// The marker is added on the worker thread and removed both when the data comes
				// back empty and at the end of run.
				ServerStub.downloadingPaths.add(fileName);
				byte[] b = null;
				try {
					b = BinaryDownloader.fetchBinary(fileName);
					// Empty or missing data is logged, and nothing is written or shown.
					if (b == null || b.length <= 0) {
						LogUtil.logError("PluginItem",
								"ERROR in get data is null!!!");
						ServerStub.downloadingPaths.remove(fileName);
						return;
					}
					FileOutputStream fos = activity.openFileOutput(fileName, Activity.MODE_PRIVATE);
					fos.write(b);
					fos.close();
				} catch (Exception e) {
					LogUtil.logErrorWithException("PluginItem",
							"ERROR in fetchPluginIcon", e);
				}
				if (b != null) {
					final Bitmap br = BitmapFactory.decodeByteArray(b, 0, b.length);
					if (br != null) {
						// Caching under the key lets the next loadIcon for it skip both disk and
						// network.
						ImageCache.putBitmap(key, br);
						final DisabledDimDrawable obd = new DisabledDimDrawable(
								new BitmapDrawable(activity.getResources(), br));
						// The view is changed on the UI thread, and any exception from it is
						// ignored.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									base.setBackgroundDrawable(obd);
								} catch (Exception ignored) {
								}
							}
						});
					}
				} else {
					LogUtil.logError("PluginItem",
							"ERROR in fetchPluginIcon!! data");
				}
				ServerStub.downloadingPaths.remove(fileName);
			}
		});
	}

	/**
	 * Sets the view's background directly, so it must run on the UI thread. A cached bitmap is
	 * wrapped at once; otherwise the private file named by pluginFileName is decoded and cached.
	 */
	public static void loadIcon(final Activity activity, final View base,
			final String key) {

		final Bitmap cached = ImageCache.getBitmap(key);
		if (cached == null) {
			final String fileName = pluginFileName(key);
			FileInputStream fis = null;
			try {
				fis = activity.openFileInput(fileName);
				BufferedInputStream bis = new BufferedInputStream(fis);
				Bitmap bip = BitmapFactory.decodeStream(bis);

				// If the file exists but does not decode, the background stays as it was and no
				// download starts.
				if (bip != null) {
					ImageCache.putBitmap(key, bip);
					base.setBackgroundDrawable(new DisabledDimDrawable(
							new BitmapDrawable(activity.getResources(), bip)));
				}

			} catch (FileNotFoundException e) {
				// Only a missing file starts a download, and the old background is cleared first
				// so a stale icon is not shown.
				base.setBackgroundDrawable(null);
				fetchIcon(activity, fileName, base, key);

			} finally {
				// The stream is closed whether or not decoding worked.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ignored) {
					}
				}
			}
		} else {
			base.setBackgroundDrawable(new DisabledDimDrawable(
					new BitmapDrawable(activity.getResources(), cached)));
		}
	}

	// local file name: "pluginroid_" plus the part after the last '.'
	public static String pluginFileName(String key) {
		// For example, "a.b.chat" gives "pluginroid_chat", a key with no dot is used unchanged,
		// and a trailing dot gives "pluginroid_".
		int i = key.lastIndexOf('.');
		return i == -1 ? key : "pluginroid_" + key.substring(i + 1);
	}

}
