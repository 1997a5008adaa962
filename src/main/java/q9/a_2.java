/*
 * Performs one blocking HTTPS GET. The constructor fixes the base URL and query parameters, d adds
 * request headers and can be chained, and c() builds the full URL, sends the request with those
 * headers and returns the status code and UTF-8 body as an HttpResponse. Headers must be added
 * before c() is called to be sent.
 */
package q9;

import com.google.firebase.crashlytics.internal.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.google.firebase.crashlytics.internal.network.HttpResponse;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;

public class a_2 {

    private final String a;


    private final Map c;
    private final Map b;

    public a_2(String url, Map params) {
        this.a = url;
        this.b = params;
        this.c = new HashMap();
    }

    /**
     * Joins params as key=value pairs separated by &, URL-encoding values in UTF-8 but not keys,
     * with a null value written as empty; the map needs at least one entry, since the first next()
     * is unchecked and throws NoSuchElementException on an empty one. E.g. {q: "a b", x: null}
     * gives q=a+b&x= in the map's iteration order.
     */
    private String a(Map params) throws UnsupportedEncodingException {
        StringBuilder sbParams = new StringBuilder();
        Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();

        Map.Entry<String, String> param = i.next();
        sbParams.append(param.getKey()).append("=")
                .append(param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "");
        while (i.hasNext()) {
            param = i.next();
            sbParams.append("&").append(param.getKey()).append("=")
                    .append(param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "");
        }
        return sbParams.toString();
    }

    private String b(String url, Map params) throws UnsupportedEncodingException {
        String paramString = a(params);
        if (paramString.isEmpty()) {
            return url;
        }

        if (url.contains("?")) {
            if (!url.endsWith("&")) {
                url += "&";
            }
        } else {
            url += "?";
        }
        return url + paramString;
    }

    private String e(InputStream inputStream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder total = new StringBuilder();
        int read;
        while ((read = r.read(buffer)) != -1) {
            total.append(buffer, 0, read);
        }
        return total.toString();
    }

    public HttpResponse c() throws IOException {

        CrashlyticsWorkers.checkBlockingThread();

        InputStream errorStream = null;
        HttpsURLConnection con = null;
        String content = null;
        int responseCode = 0;

        try {
            // build the request URL with its query parameters
            String strUrl = b(a, b);
            Logger.getLogger().v("GET Request URL: " + strUrl);

            // create the HttpsURLConnection
            con = (HttpsURLConnection) new URL(strUrl).openConnection();
            // The cast needs an https URL, since an http one opens a connection that is not an
            // HttpsURLConnection; both timeouts are 10 seconds.
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");

            // add the headers to the request
            Map.Entry<String, String> header;
            for (Iterator i = c.entrySet().iterator(); i.hasNext(); con.addRequestProperty(header.getKey(),
                    header.getValue())) {
                header = (Map.Entry) i.next();
            }

            // make the connection
            con.connect();

            // read the response
            responseCode = con.getResponseCode();

            // For an error status, HttpURLConnection's getInputStream throws IOException, which
            // leaves c() after the finally block closes and disconnects.
            errorStream = con.getInputStream();
            if (errorStream != null) {
                content = e(errorStream);
            }

        } finally {

            if (errorStream != null) {
                errorStream.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // wrap the status code and body in the response
        return new HttpResponse(responseCode, content);

    }

    public a_2 d(String key, String value) {

        this.c.put(key, value);

        return this;
    }

}
