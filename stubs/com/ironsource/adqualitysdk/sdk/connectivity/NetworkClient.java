// Stand-in for the ad-quality SDK: plain HTTP GET requests.
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class NetworkClient {

    private NetworkClient() {
    }

    static NetworkResponse get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            return new NetworkResponse(code, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    static String readBody(NetworkResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }
}
