/*
 * Collects request parameters as one "name=value&name=value" string and sends them to a URL,
 * either as the GET query string or as the POST body. request and requestWithMode parse the reply
 * as JSON. requestString and sendRequest return raw text, with "UnknownHost" for a missing host
 * and "" for any other failure. sendRequest uses fixed timeouts, while requestString takes one
 * from the caller. For https URLs each connection gets a socket factory that enables only TLSv1.2.
 * The put and set methods forward to the add methods, so the parameter string is the single state
 * that all senders share.
 */
package app.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;

public class HttpRequester {
    /**
     * Values are appended verbatim, with no URL encoding, and this one string is reused for every
     * send made on this instance.
     */
    private final StringBuilder params = new StringBuilder();

    /**
     * Set only in request's catch, to the text received before the failure, or null if none
     * arrived.
     */
    String lastResult = null;

    public void addIntParam(String name, int value) {
        // A "&" goes only before the second and later pairs: addParam("s","x") then
        // addIntParam("n",3) gives "s=x&n=3".
        if (params.length() > 0) {
            params.append("&");
        }
        params.append(name).append("=").append(value);
    }

    public void addLongParam(String name, long value) {
        if (params.length() > 0) {
            params.append("&");
        }
        params.append(name).append("=").append(value);
    }

    public void addParam(String name, String value) {
        if (params.length() > 0) {
            params.append("&");
        }
        params.append(name).append("=").append(value);
    }

    /**
     * Uses sendRequest's fixed timeouts and returns null on any failure, including the
     * "UnknownHost" and "" markers, since neither parses as JSON.
     */
    public JSONObject request(String urlString, final boolean isGet) {
        JSONObject jo = null;
        String content = null;
        try {
            content = sendRequest(urlString, isGet);
            LogUtil.logInfo("HttpRequester", "urlString:" + urlString + "sb:" + params.toString() + " result~~~~~~~~~~~~~~~~~~~~:" + content);

            jo = new JSONObject(content);
        } catch (Exception e) {
            lastResult = content;
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Unlike request, this throws UnknownHostException for "UnknownHost" and JSONException for
     * other non-JSON content such as "".
     */
    public JSONObject requestWithMode(String urlString, final boolean isGet, int milliSeconds) throws JSONException, UnknownHostException {
        String content = requestString(urlString, isGet,milliSeconds);
        LogUtil.logInfo("HttpRequester", "urlString:" + urlString + "sb:" + params.toString() + " result~~~~~~~~~~~~~~~~~~~~:" + content);
        // The marker is checked before parsing, so a missing host surfaces as UnknownHostException
        // and not as JSONException.
        if ("UnknownHost".equals(content)) throw new UnknownHostException(urlString);
        return new JSONObject(content);
    }

    /**
     * Same flow as sendRequest, but both timeouts come from milliSeconds; it returns the body,
     * "UnknownHost", or "" on any other exception.
     */
    public String requestString(String urlString, final boolean isGet, int milliSeconds) {
        HttpURLConnection conn = null;
        try {

            if (isGet) {
                URL url;
                if (params.length() > 0) {
                    url = new URL(new StringBuilder(urlString).append("?").append(params).toString());
                } else {
                    url = new URL(urlString);
                }
                conn = (HttpURLConnection) url.openConnection();
                // The socket factory must be set before the connection opens, which
                // getResponseCode below triggers.
                enableTls12(urlString, conn);
                conn.setInstanceFollowRedirects(true);
                conn.setReadTimeout(milliSeconds);
                conn.setConnectTimeout(milliSeconds);
                conn.setUseCaches(false);
                // This sends the request; an error status makes getInputStream throw, which ends
                // in the generic catch and returns "".
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // a GET answer is read as a single line
                String content;
                try {
                    // Only the first line is returned, and an empty body yields null from
                    // readLine.
                    content = reader.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                    content = "";
                } finally {
                    reader.close();
                }
                return content;
            } else {
                conn = (HttpURLConnection) (new URL(urlString)).openConnection();
                enableTls12(urlString, conn);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setReadTimeout(milliSeconds);
                conn.setConnectTimeout(milliSeconds);
                // The body is written and the writer closed before the reply is read, because
                // reading the input completes the POST.
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                if (params.length() > 0) {
                    writer.write(params.toString());
                    writer.flush();
                }
                writer.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined with no separator, so line breaks in the reply are dropped.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
                return sb.toString();
            }
        } catch (UnknownHostException e) {
            return "UnknownHost";
        } catch (Exception e) {
            LogUtil.logErrorWithException("HttpRequester", "ERROR in send", e);
            return "";
        } finally {
            // Runs on every path, including the early returns, so each connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Identical to requestString except for the fixed timeouts: 65000 ms for GET and 28000 ms for
     * POST.
     */
    private String sendRequest(String urlString, final boolean isGet) {
        HttpURLConnection conn = null;
        try {
            if (isGet) {
                URL url;
                if (params.length() > 0) {
                    url = new URL(new StringBuilder(urlString).append("?").append(params).toString());
                } else {
                    url = new URL(urlString);
                }
                conn = (HttpURLConnection) url.openConnection();
                enableTls12(urlString, conn);
                conn.setInstanceFollowRedirects(true);
                conn.setReadTimeout(65000);
                conn.setConnectTimeout(65000);
                conn.setUseCaches(false);
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // a GET answer is read as a single line
                String content;
                try {
                    content = reader.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                    content = "";
                } finally {
                    reader.close();
                }
                return content;
            } else {
                conn = (HttpURLConnection) (new URL(urlString)).openConnection();
                enableTls12(urlString, conn);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setReadTimeout(28000);
                conn.setConnectTimeout(28000);
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                if (params.length() > 0) {
                    writer.write(params.toString());
                    writer.flush();
                }
                writer.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
                return sb.toString();
            }
        } catch (UnknownHostException e) {
            return "UnknownHost";
        } catch (Exception e) {
            LogUtil.logErrorWithException("HttpRequester", "ERROR in send", e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void enableTls12(final String urlString, final URLConnection connection) {
        try {
            // The match is case-sensitive on the prefix; for plain http nothing changes, and any
            // failure is printed and leaves the default factory in place.
            if (urlString.startsWith("https")) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(((HttpsURLConnection) connection).getSSLSocketFactory()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * wraps a socket factory and enables only TLSv1.2 on the sockets it creates
     */
    public static class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Does the actual socket creation; every override below delegates to it and only narrows
         * the protocols.
         */
        SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory socketFactory) {
            this.delegate = socketFactory;
        }

        @Override
        public SSLSocket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            final SSLSocket ss = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
            // Replaces the enabled list with TLSv1.2 alone; a platform without it throws
            // IllegalArgumentException here.
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites pass through unchanged; only the protocol list is restricted.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // The cast assumes the delegate always returns an SSLSocket.
            final SSLSocket ss = (SSLSocket) delegate.createSocket(host, port);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            final SSLSocket ss = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            final SSLSocket ss = (SSLSocket) delegate.createSocket(host, port);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
            final SSLSocket ss = (SSLSocket) delegate.createSocket(host, port, localAddress, localPort);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
    }

    public void addEncryptedData(String encryptRequest) {
        // The payload always goes out under the name "ed".
        addParam("ed", encryptRequest);
    }

    // The names the requests call the adders above by.
    public void putString(String name, String value) {
        addParam(name, value);
    }

    /**
     * Overloads choose the adder by value type: a String goes to addParam and an int goes to
     * addIntParam.
     */
    public void put(String name, String value) {
        addParam(name, value);
    }

    public void put(String name, int value) {
        addIntParam(name, value);
    }

    public void putInt(String name, int value) {
        addIntParam(name, value);
    }

    public void putLong(String name, long value) {
        addLongParam(name, value);
    }

    public void setPayload(String encryptRequest) {
        addEncryptedData(encryptRequest);
    }

    public void appendRaw(String encryptRequest) {
        addEncryptedData(encryptRequest);
    }

}
