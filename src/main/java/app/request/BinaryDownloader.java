/*
 * Downloads binary content over HTTP GET with 20-second connect and read timeouts, either into
 * memory as a byte array or onto disk. Cache names and bucket/file pairs are mapped to a CDN base
 * URL chosen by bucket, then read by fetchBytes, the shared in-memory reader. fetchBytes logs a
 * failure and rethrows it, so the bucket methods catch it and return null instead. Disk downloads
 * go through writeUrlToFile, which returns false on IOException, or downloadFileByUrl, which
 * writes a temporary file, renames it and rethrows failures. Every method is static and no state
 * is kept between calls.
 */
package app.request;

import app.chat.MessageParser;
import app.chat.ServerUrls;

import app.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BinaryDownloader {

	/**
	 * Streams the response body straight into the file in 1024-byte chunks and returns true once
	 * it is fully written; any IOException is printed and reported as false rather than thrown.
	 */
	private static boolean writeUrlToFile(final String url, final File file) {
		try {
			final HttpURLConnection urlConnection = (HttpURLConnection) new URL(
					url).openConnection();
			urlConnection.setConnectTimeout(20000); // 20
			// seconds
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);
			final BufferedInputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			final BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(file));

			final byte[] buffer = new byte[1024];
			int len;
			// The loop stops on the first read that returns 0 or less, so end of stream (-1) ends
			// the copy.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			urlConnection.disconnect();
			out.flush();
			out.close();
			return true;
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the bytes for a cache key of the form bucket_file from the CDN
	 * that serves the bucket.
	 */
	public static byte[] fetchBinary(final String cName) {

		try {
			// Rejects names with no underscore (index -1) or one that starts with it (index 0),
			// since a bucket name must come before the separator; for example "a-u_pic.jpg" has
			// the underscore at index 3 and passes.
			if (cName.indexOf("_") <= 0) {
				LogUtil.logError("GetBinaryReq",
						"ERROR in GetBinaryReq: name parse error");
				return null;
			}

			// Element 0 is taken as the bucket name and element 1 as the file name that is
			// appended to the CDN base URL.
			final String[] forNameFile = MessageParser.splitBucketName(cName);
			final String bucketName = forNameFile[0];
			final String fileName = forNameFile[1];

			// Each known bucket picks its base URL: "moca-icon" and "a-u" use assetCdnUrl, "g-st"
			// uses mediaCdnUrl and "hi-plugin" uses thumbCdnUrl; an unknown bucket falls through
			// to the final null.
			if (bucketName.equals("moca-icon")) {
				try {
					return fetchBytes((ServerUrls.assetCdnUrl + fileName));
				} catch (Exception e) {
					LogUtil.logErrorWithException("GetBinaryReq",
							"ERROR using CDN!", e);
				}
				return null;
			} else if (bucketName.equals("a-u")) {
				try {
					return fetchBytes((ServerUrls.assetCdnUrl + fileName));
				} catch (Exception e) {
					LogUtil.logErrorWithException("GetBinaryReq",
							"ERROR using CDN for banned!", e);
				}
				return null;
			} else if (bucketName.equals("g-st")) {
				try {
					LogUtil.logInfo("GetBinaryReq",
							"will use cdn for small gift!");
					return fetchBytes((ServerUrls.mediaCdnUrl + fileName));
				} catch (Exception e) {
					LogUtil.logErrorWithException("GetBinaryReq",
							"ERROR using CDN for banned!", e);
				}
				return null;
			} else if (bucketName.equals("hi-plugin")) {
				try {
					return fetchBytes((ServerUrls.thumbCdnUrl + fileName));
				} catch (Exception e) {
					LogUtil.logErrorWithException("GetBinaryReq",
							"ERROR using CDN for banned!", e);
				}
				return null;
			} else if (bucketName.equals("pluginroid")) {
				// This branch has no inner try, so a failure from fetchBytes here is logged by the
				// outer catch before null is returned.
				return fetchBytes(
						(ServerUrls.at("https://plugins.cdn.example/") + fileName));
			}
		} catch (Exception e) {
			LogUtil.logErrorWithException("GetBinaryReq",
					"ERROR in saveByteResult()", e);

		}
		return null;
	}

	/**
	 * Same bucket-to-URL mapping as fetchBinary, but takes the bucket and file names already
	 * split; a null argument is logged and gives null, and an unknown bucket also ends in null.
	 */
	public static byte[] fetchBinaryFromCdn(final String bucketName, final String fileName) {
		try {
			if (bucketName != null && fileName != null) {
				if (bucketName.equals("moca-icon")) {
					try {
						return fetchBytes(
								(ServerUrls.assetCdnUrl + fileName));
					} catch (Exception e) {
						LogUtil.logErrorWithException("GetBinaryReq",
								"ERROR using CDN!", e);
					}
					return null;
				} else if (bucketName.equals("a-u")) {
					try {
						return fetchBytes(
								(ServerUrls.assetCdnUrl + fileName));
					} catch (Exception e) {
						LogUtil.logErrorWithException("GetBinaryReq",
								"ERROR using CDN for banned!", e);
					}
					return null;
				} else if (bucketName.equals("g-st")) {
					try {
						LogUtil.logInfo("GetBinaryReq",
								"will use cdn for small gift!");
						return fetchBytes(
								(ServerUrls.mediaCdnUrl + fileName));
					} catch (Exception e) {
						LogUtil.logErrorWithException("GetBinaryReq",
								"ERROR using CDN for banned!", e);
					}
					return null;
				} else if (bucketName.equals("hi-plugin")) {
					try {
						return fetchBytes(
								(ServerUrls.thumbCdnUrl + fileName));
					} catch (Exception e) {
						LogUtil.logErrorWithException("GetBinaryReq",
								"ERROR using CDN for banned!", e);
					}
					return null;
				} else if (bucketName.equals("pluginroid")) {
					return fetchBytes(
							(ServerUrls.at("https://plugins.cdn.example/") + fileName));
				} else if (bucketName.equals("hi-plugin")) {
					return fetchBytes(
							(ServerUrls.thumbCdnUrl + fileName));
				}
			} else {
				LogUtil.logError("GetBinaryReq",
						"ERROR in getBytesResult() bucketName or fileName null");
				return null;
			}
		} catch (Exception e) {
			LogUtil.logError("GetBinaryReq", "ERROR in fetch cdn photo small!");
		}
		return null;
	}

	/**
	 * Returns the whole response body, or null when the body is empty; network and HTTP errors are
	 * logged and rethrown unchecked through sneakyThrow, so callers must catch Exception even
	 * though none is declared.
	 */
	public static byte[] fetchBytes(final String pUrl) {

		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			final URL url = new URL(pUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000); // 20
																// seconds
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);

			byte[] ret = null;
			inputStream = urlConnection.getInputStream();
			final BufferedInputStream bufInput = new BufferedInputStream(
					inputStream, 8190);

			final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int nextByte = 0;
			final byte[] data = new byte[128];

			// Reads in 128-byte chunks into a growing in-memory buffer until end of stream, so the
			// full body is held in memory at once.
			while ((nextByte = bufInput.read(data)) != -1) {
				byteBuffer.write(data, 0, nextByte);
			}
			ret = byteBuffer.toByteArray();
			try {
				bufInput.close();
			} catch (Exception e) {
			}

			if (ret != null && ret.length > 0) {
				return ret;
			}
			return null;
		} catch (Exception e) {
			LogUtil.logErrorWithException("GetBinaryReq",
					"Exception in getWebResponseForBitmapByURL:", e);
			throw sneakyThrow(e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				// Runs after both the normal return and the rethrow, so the connection is released
				// on every path; errors from closing are ignored.
				urlConnection.disconnect();

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the body to fileName plus ".tmp" in dirPath and renames it to fileName at the end, so
	 * fileName only takes the new content after the whole body has been written.
	 */
	public static boolean downloadFileByUrl(String dirPath, String fileName,String fileUrl) throws IOException {
		InputStream inputStream = null;
		FileOutputStream outStream = null;
		HttpURLConnection urlConnection = null;

		final File finalFile = new File(dirPath, fileName);
		final File tmpFile = new File(dirPath, fileName + ".tmp");

		try {
			final URL url = new URL(fileUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000); // 20
																// seconds
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);

			inputStream = urlConnection.getInputStream();
			final BufferedInputStream bufInput = new BufferedInputStream(
					inputStream, 4096);

			outStream = new FileOutputStream(tmpFile);
			byte nextByte[] = new byte[4096];
			int length;
			while ((length = bufInput.read(nextByte, 0, nextByte.length)) != -1) {
				outStream.write(nextByte, 0, length);
			}

			try {
				bufInput.close();
				outStream.close();
			} catch (Exception e) {
			}

			tmpFile.renameTo(finalFile);
			return true;

		} catch (Exception e) {
			LogUtil.logErrorWithException("GetBinaryReq",
					"Exception in getWebResponseForFileByURL:", e);
			// A partial temporary file from a failed transfer is removed before the exception is
			// passed on to the caller.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
			}

		}
	}
	
	
	/**
	 * Fetches the name relative to ahaDirUrl and saves it under the same name in filePath.
	 */
	public static boolean downloadByName(final String filePath, final String name) {
		return writeUrlToFile(ServerUrls.ahaDirUrl + name, new File(filePath, name));
	}
	/**
	 * Like downloadByName, but the local file is named dest while the remote path is source.
	 */
	public static boolean downloadByNameAs(final String filePath, final String source, final String dest) {
		return writeUrlToFile(ServerUrls.ahaDirUrl+ source, new File(filePath, dest));
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original exception is thrown as is; the
		// declared RuntimeException return only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
