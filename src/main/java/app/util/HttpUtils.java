/*
 * Downloads a URL's text with URLConnection and optionally parses it as a JSON object. Any network
 * or read failure is logged, and fetchUrlContent returns null.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpUtils {

	/**
	 * 获取url的json对象
	 */
	public static JSONObject fetchJsonObject(final String url) throws JSONException {
		// The text comes back null whenever the download fails, and that null is passed straight
		// to JSONObject.
		return new JSONObject(fetchUrlContent(url));
	}

	/**
	 * 获取url的文本信息
	 */
	public static String fetchUrlContent(final String url) {
		String result = null;
		InputStream is = null;
		try {
			final URL serverUrl = new URL(url);
			final URLConnection conn = serverUrl
					.openConnection();
			is = new BufferedInputStream(conn.getInputStream());
			final StringBuffer resultBuffer = new StringBuffer();
			String tempStr = "";
			// 把输入流转换成字符串组
			final BufferedReader br = new BufferedReader(new InputStreamReader(
					is));
			// readLine strips line terminators, so lines are joined with no separator. "a\nb"
			// becomes "ab", which still parses as JSON but alters multi-line text.
			while ((tempStr = br.readLine()) != null) {//readLine 读取一行数据， 当数据返回null时代表读取结束了
				resultBuffer.append(tempStr);
			}
			result = resultBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
