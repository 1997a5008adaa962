/*
 * Builds a device identifier with fallbacks: ANDROID_ID, then Build.SERIAL, then a random UUID
 * persisted in the app's files directory. Both results are cached in static fields for the life of
 * the process.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class DeviceId {

	private static String installId = null;
	private static String deviceId = null;

	public static String getDeviceId(final Context context) {
		// Computed once per process; later calls return the cached value even if the sources
		// change.
		if (deviceId == null) {
			final String androidId = Settings.Secure.getString(context
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The one fixed value compared here is rejected the same way as a null or empty ID.
			if (androidId == null || androidId.equals("")
					|| androidId.equalsIgnoreCase("9774d56d682e549c")) {
				final String serial = Build.SERIAL;
				if (serial == null || serial.equals("")) {
					deviceId = getInstallId(context);
				} else {
					deviceId = Build.SERIAL;
				}
			} else {
				deviceId = androidId;
			}
		}
		return deviceId;
	}

	/**
	 * Returns a unique ID for this installation, a random UUID stored in the
	 * INSTALL_ID file. A new ID is only generated when that file is missing.
	 */
	public static synchronized String getInstallId(Context context) {
		// Lazy and synchronized, so concurrent first calls create and read the file once.
		if (installId == null) {
			File installation = new File(context.getFilesDir(), "INSTALL_ID");
			try {
				if (!installation.exists()) {
					writeInstallId(installation);
				}
				installId = readInstallId(installation);
			} catch (Exception e) {
				// I/O failures are rethrown unchecked, so callers get a RuntimeException instead
				// of a fallback.
				throw new RuntimeException(e);
			}
		}
		return installId;
	}

	private static String readInstallId(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file. The bytes are decoded with the same default charset that getBytes
		// used when writing.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		// A 36-character UUID string. It is written only when the file is absent, so it survives
		// restarts.
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

}
