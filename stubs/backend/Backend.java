// Stand-in of the app's backend: one loopback HTTP server for the API, the long-poll "e" request,
// uploads and the CDN hosts, and one websocket server for the event channel and the call rooms.
// Everything is kept in memory (see Api). Start alone with: java backend.Backend [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    /** The key blob the app's callers pass to LoginRequest.encryptRequest; the login reply's "ed". */
    static final String KEY_BLOB = "H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==";
    private static final String MODULUS = "4806989335106421368291704758764862065553594443916015927383349214540550992293235126345771747466782734032349170305902614244604083194025523861400606479779547";

    /**
     * Only the loopback address is bound, so unlike the app's real backend, both the HTTP server
     * and the websocket server opened in start() take connections from this machine alone.
     */
    static final String HOST = "127.0.0.1";

    /** Started alone (main): each request, queued event and room frame is printed, one line each. */
    static boolean log;

    final Api api = new Api(this);
    private final String rc4Key;
    private HttpServer http;
    private Sockets sockets;

    private Backend() throws Exception {
        // Opened the way the app opens it: RSA "decryption" with the built-in public key.
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(MODULUS), BigInteger.valueOf(65537))));
        rc4Key = new String(rsa.doFinal(Base64.getDecoder().decode(KEY_BLOB)));
    }

    /** Starts both servers on 127.0.0.1; port 0 takes free ports, else the websocket gets port+1. */
    public static Backend start(int port) throws Exception {
        final Backend b = new Backend();
        b.http = HttpServer.create(new InetSocketAddress(HOST, port), 64);
        b.http.createContext("/", b::serve);
        b.http.setExecutor(Executors.newCachedThreadPool());
        b.http.start();
        b.sockets = b.new Sockets(new InetSocketAddress(HOST, port == 0 ? 0 : port + 1));
        b.sockets.setReuseAddr(true);
        b.sockets.start();
        if (!b.sockets.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket server did not start");
        }
        return b;
    }

    public static void main(String[] args) throws Exception {
        log = true;
        final Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in: http://" + HOST + ":" + b.port() + "/  ws://" + HOST + ":" + b.wsPort() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return sockets.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            final byte[] body = readAll(ex.getRequestBody());
            final Map<String, String> p = new HashMap<>();
            final Map<String, Part> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            final String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) {
                multipart(body, type, p, files);
            } else {
                p.put("_body", new String(body, StandardCharsets.UTF_8));
                if (!type.contains("json") && !type.startsWith("text/plain")) {
                    form(new String(body, StandardCharsets.ISO_8859_1), p);
                }
            }
            if (p.containsKey("ed")) {
                form(decrypt(p.remove("ed")), p);
            }
            final Object reply = api.call(path, p, files);
            if (log && !(reply instanceof byte[])) {
                final Api.Session se;
                synchronized (api) {
                    se = api.sessions.get(p.get("s"));
                }
                print("http " + path + (se == null ? "" : " by " + se.user.id) + " -> " + Json.str(reply));
            }
            if (reply instanceof byte[]) {
                send(ex, 200, Files.type(path), (byte[]) reply);
            } else if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", Json.str(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds name=value pairs; a bare value is an "ed" payload appended without its name. */
    static void form(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            if (eq < 0) {
                p.put("ed", decode(pair));
            } else {
                p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Base64 then RC4 with the key opened from KEY_BLOB, as LoginRequest makes the payload. */
    String decrypt(String ed) {
        try {
            final Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rc4Key.getBytes(StandardCharsets.ISO_8859_1), "RC4"));
            return new String(rc4.doFinal(Base64.getMimeDecoder().decode(ed)), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    /** One uploaded part. */
    static class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, Part> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        if (boundary.contains(";")) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        final byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            final int start = at + delim.length + 2;
            final int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            final int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                final String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                final int end = Math.max(headEnd + 4, next - 2);
                final byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                final String name = attr(head, "name");
                final String fileName = attr(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, new Part(fileName, data));
                    } else {
                        p.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- websocket: the event channel "/e/<session>/<last ts>" and call rooms "/room/<id>" ----

    /** What an open socket is for: a session's event channel or a call room. */
    static class Channel {
        final Api.Session session;
        String room;
        boolean inited;
        long sent;

        Channel(Api.Session session, String room, long sent) {
            this.session = session;
            this.room = room;
            this.sent = sent;
        }
    }

    private final Map<String, Set<WebSocket>> rooms = new HashMap<>();

    /** Frames sent to a call room while its peer was not there yet. */
    private final Map<String, List<String>> held = new HashMap<>();

    /** A socket enters a call room and gets what was sent there before. Caller holds the api lock. */
    private void join(WebSocket ws, String room) {
        ((Channel) ws.getAttachment()).room = room;
        rooms.computeIfAbsent(room, k -> new HashSet<>()).add(ws);
        for (String frame : held.getOrDefault(room, List.of())) {
            ws.send(frame);
        }
        held.remove(room);
    }

    /** A line of the log, cut to 300 characters. */
    static void print(String line) {
        System.out.println(java.time.LocalTime.now() + " " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
    }

    /** Passes a frame to the other sockets of a call room, or holds it for the next one to come. */
    void relay(WebSocket from, String room, String frame) {
        if (room == null) {
            return;
        }
        if (log) {
            print("room " + room + " " + frame);
        }
        boolean sent = false;
        for (WebSocket peer : rooms.getOrDefault(room, Set.of())) {
            if (peer != from && peer.isOpen()) {
                peer.send(frame);
                sent = true;
            }
        }
        if (!sent) {
            held.computeIfAbsent(room, k -> new ArrayList<>()).add(frame);
        }
    }

    /** Forgets what a call room held, for a new call in it. Caller holds the api lock. */
    void reset(String room) {
        held.remove(room);
    }

    /** The raw JSON value of a top-level field of a frame ("cmd" as plain text), or null. */
    private static String field(String json, String name) {
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name
                + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return name.equals("cmd") ? m.group(1).replace("\"", "") : m.group(1);
    }

    /** Sends a session's queued events over its initialised sockets. Caller holds the api lock. */
    void flush(Api.Session s) {
        for (WebSocket ws : new ArrayList<>(s.sockets)) {
            final Channel c = ws.getAttachment();
            if (!c.inited || !ws.isOpen()) {
                continue;
            }
            final List<Map<String, Object>> evs = api.pending(s, c.sent);
            if (!evs.isEmpty()) {
                final long ts = (Long) evs.get(evs.size() - 1).get("ts");
                c.sent = ts;
                try {
                    ws.send(Json.str(Api.map("r", 0, "d", evs, "ts", ts, "l", String.valueOf(ts))));
                } catch (WebsocketNotConnectedException e) {
                    // closed since isOpen(): the events wait for the user's next login
                }
            }
        }
    }

    private class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            final String[] seg = handshake.getResourceDescriptor().split("\\?")[0].split("/");
            synchronized (api) {
                if (seg.length < 3 || !seg[1].equals("e")) {
                    ws.setAttachment(new Channel(null, null, 0));
                    if (seg.length >= 3 && seg[1].equals("room")) {
                        join(ws, seg[2]);
                    }
                    return;
                }
                final Api.Session s = api.sessions.get(decode(seg[2]));
                if (s == null) {
                    ws.send(Json.str(Api.map("r", 44)));
                    ws.close();
                    return;
                }
                long ts = 0;
                try {
                    ts = Long.parseLong(seg[3]);
                } catch (Exception ignored) {
                }
                ws.setAttachment(new Channel(s, null, ts));
                s.sockets.add(ws);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (api) {
                final Channel c = ws.getAttachment();
                if (c == null) {
                    return;
                }
                if (c.session == null) {
                    final String cmd = field(text, "cmd");
                    final String room = field(text, "roomid");
                    if ("register".equals(cmd) && room != null) {
                        join(ws, room.replace("\"", ""));
                    } else if ("send".equals(cmd)) {
                        relay(ws, c.room, "{\"msg\":" + field(text, "msg") + ",\"error\":\"\"}");
                    } else if (!"leave".equals(cmd)) {
                        relay(ws, c.room, text);
                    }
                    return;
                }
                if (!api.sessions.containsKey(c.session.id)) {
                    ws.send(Json.str(Api.map("r", 44)));
                    ws.close();
                } else if (text.equals("ini")) {
                    c.inited = true;
                    ws.send(Json.str(Api.map("r", 200)));
                    flush(c.session);
                } else if (text.startsWith("ack")) {
                    api.ack(c.session, Api.num(text.substring(3)));
                } else if (text.equals("kpl")) {
                    c.session.user.lastSeen = System.currentTimeMillis();
                    flush(c.session);
                }
            }
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            synchronized (api) {
                final Channel c = ws.getAttachment();
                if (c != null && c.room != null) {
                    final Set<WebSocket> peers = rooms.get(c.room);
                    peers.remove(ws);
                    if (peers.isEmpty()) {
                        rooms.remove(c.room);
                    }
                } else if (c != null && c.session != null) {
                    c.session.sockets.remove(ws);
                }
            }
        }

        @Override
        public void onError(WebSocket ws, Exception e) {
            if (ws == null) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
