/*
 * Points the ServerUrls storage and CDN hosts at a regional set when the country code is in a
 * fixed list; otherwise the URLs are left as they were.
 */
package app.util;

import android.content.Context;

import callback.UpdateListener;

import app.chat.ServerUrls;

/**
 * 根据国家代码切换服务器地址
 */
public abstract class RegionConfig {

	/**
	 * 设置域名
	 */
	public static void applyRegionHosts(final String countryCode) {
		// Matching uses equals, so codes must be uppercase two-letter strings; "om" or null match
		// nothing.
		final String[] regions = {"OM", "AE", "SA", "IQ", "EG", "LB",
			"PK", "IR","LY", "SY", "DZ", "YE",
				"BD", "NP", "SD", "AF", "NG", "GH",
				"HT", "HN", "CI", "SO", "KW", "FR",
				"IN", "QA", "TR", "CN", "HK", "TW",
				"PH", "BH", "JO"};

		for (String region : regions) {
			if (region.equals(countryCode)) {
				ServerUrls.s3Url = "http://aha.region.example/";
				ServerUrls.ahaDirUrl = ServerUrls.s3Url + "h/";
				ServerUrls.mediaCdnUrl = "http://g-st.region.example/";
				ServerUrls.fileCdnUrl = "http://g-f.region.example/";
				ServerUrls.thumbCdnUrl = "http://hi-plugin.region.example/";
				// One match is enough, since every listed region gets the same hosts.
				break;
			}
		}
	}

	public static void checkRegion(final Context context, final UpdateListener callback) {
	}
}
