package app.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts files and byte arrays to a URL as multipart/form-data. Parts are written as they are
 * added; finish() closes the body and returns the reply's text.
 */
public class MultipartUploader {
    private static final String LINE_END = "\r\n";

    private final String boundary = "----hala" + System.currentTimeMillis();
    private final HttpURLConnection conn;
    private final DataOutputStream out;

    public MultipartUploader(URL url) throws IOException {
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = new DataOutputStream(conn.getOutputStream());
    }

    /**
     * @param signingHash the app's signing-certificate digest, sent as the text part "sig"
     */
    public MultipartUploader(URL url, String signingHash) throws IOException {
        this(url);
        if (signingHash != null) {
            writePartHeader("sig", null);
            out.write(signingHash.trim().getBytes("UTF-8"));
            out.writeBytes(LINE_END);
        }
    }

    public void addFilePart(String name, File file) throws IOException {
        writePartHeader(name, file.getName());
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.writeBytes(LINE_END);
    }

    public void addBytesPart(String name, byte[] data) throws IOException {
        writePartHeader(name, name);
        out.write(data);
        out.writeBytes(LINE_END);
    }

    private void writePartHeader(String name, String fileName) throws IOException {
        out.writeBytes("--" + boundary + LINE_END);
        if (fileName == null) {
            out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
        } else {
            out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END);
            out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
        }
    }

    /**
     * Ends the body and reads the reply, its lines joined without breaks.
     */
    public String finish() throws IOException {
        out.writeBytes("--" + boundary + "--" + LINE_END);
        out.flush();
        out.close();
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }
}
