// Stand-in for AppRTC's WebSocketRTCClient (as the app changed it): signalling through the room
// server of the backend. HTTP POST <roomUrl>/join/<roomId> returns the room parameters; then a
// websocket to their wss_url registers ({"cmd":"register","roomid","clientid"}) and carries every
// message to the peer as {"cmd":"send","msg":"<json>"}, which arrives as {"msg":"<json>","error":""}:
// SDP {"type":"offer"|"answer","sdp"}, {"type":"candidate","label","id","candidate"},
// {"type":"remove-candidates","candidates":[...]}, {"type":"bye"}, and the app's in-call events
// {"e":...}. Hanging up sends "bye", POSTs <roomUrl>/leave/<roomId>/<clientId> and closes the socket.
package org.appspot.apprtc;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = "WSRTCClient";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private enum State { NEW, CONNECTED, CLOSED, ERROR }

    private final SignalingEvents events;
    private final OkHttpClient http = new OkHttpClient();
    // Every step and every arriving message runs here, in order.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> sendQueue = new ArrayList<>();
    private State state = State.NEW;
    private RoomConnectionParameters room;
    private SignalingParameters params;
    private WebSocket socket;
    private boolean registered;

    public WebSocketRTCClient(SignalingEvents events) {
        this.events = events;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        room = connectionParameters;
        run(this::joinRoom);
    }

    @Override
    public void disconnectFromRoom() {
        run(() -> {
            if (registered) {
                sendToPeer(json("type", "bye"));
            }
            if (params != null) {
                try {
                    post(url("leave", params.clientId)).close();
                } catch (Exception e) {
                    Log.w(TAG, "leave failed: " + e);
                }
            }
            state = State.CLOSED;
            if (socket != null) {
                socket.close(1000, "bye");
                socket = null;
            }
            registered = false;
        });
        executor.shutdown();
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        run(() -> sendToPeer(json("sdp", sdp.description, "type", "offer")));
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        run(() -> sendToPeer(json("sdp", sdp.description, "type", "answer")));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        run(() -> {
            final JSONObject js = toJson(candidate);
            put(js, "type", "candidate");
            sendToPeer(js);
        });
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        run(() -> {
            final JSONArray list = new JSONArray();
            for (IceCandidate c : candidates) {
                list.put(toJson(c));
            }
            final JSONObject js = json("type", "remove-candidates");
            put(js, "candidates", list);
            sendToPeer(js);
        });
    }

    /** An in-call event of the app (chat.model.Event, whose toString() is its JSON) to the peer. */
    public void sendEvent(Object event) {
        final String text = String.valueOf(event);
        run(() -> {
            try {
                sendToPeer(new JSONObject(text));
            } catch (JSONException e) {
                Log.e(TAG, "not a JSON event: " + text);
            }
        });
    }

    private void run(Runnable step) {
        if (!executor.isShutdown()) {
            executor.execute(step);
        }
    }

    private void joinRoom() {
        try (Response response = post(url("join", null))) {
            final JSONObject reply = new JSONObject(response.body().string());
            final String result = reply.optString("result");
            if (!"SUCCESS".equals(result)) {
                reportError("Room response error: " + result);
                return;
            }
            final JSONObject p = reply.getJSONObject("params");
            final boolean initiator = p.getBoolean("is_initiator");
            SessionDescription offer = null;
            final List<IceCandidate> candidates = new ArrayList<>();
            final JSONArray messages = p.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                final JSONObject m = new JSONObject(messages.getString(i));
                final String type = m.optString("type");
                if (type.equals("offer") && !initiator) {
                    offer = new SessionDescription(SessionDescription.Type.OFFER, m.getString("sdp"));
                } else if (type.equals("candidate")) {
                    candidates.add(toCandidate(m));
                }
            }
            // The join reply's ICE server settings are not read here, whereas AppRTC's room
            // parameter fetching takes the peer connection's ICE servers from that reply.
            params = new SignalingParameters(initiator, p.getString("client_id"), p.getString("wss_url"),
                    offer, candidates);
        } catch (Exception e) {
            reportError("Room connection error: " + e);
            return;
        }
        state = State.CONNECTED;
        events.onConnectedToRoom(params);
        socket = http.newWebSocket(new Request.Builder().url(params.wssUrl).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                run(() -> register(webSocket));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                run(() -> receive(text));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                run(() -> {
                    if (state == State.CONNECTED && webSocket == socket) {
                        reportError("WebSocket closed: " + reason);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                run(() -> {
                    if (state == State.CONNECTED && webSocket == socket) {
                        reportError("WebSocket error: " + t);
                    }
                });
            }
        });
    }

    private void register(WebSocket webSocket) {
        if (webSocket != socket || state != State.CONNECTED) {
            return;
        }
        webSocket.send(json("cmd", "register", "roomid", room.roomId, "clientid", params.clientId).toString());
        registered = true;
        for (String msg : sendQueue) {
            webSocket.send(msg);
        }
        sendQueue.clear();
    }

    /** Waits in the queue until the socket is registered. */
    private void sendToPeer(JSONObject message) {
        final String frame = json("cmd", "send", "msg", message.toString()).toString();
        if (registered) {
            socket.send(frame);
        } else if (state == State.NEW || state == State.CONNECTED) {
            sendQueue.add(frame);
        }
    }

    private void receive(String text) {
        if (state != State.CONNECTED) {
            return;
        }
        try {
            JSONObject js = new JSONObject(text);
            if (js.has("msg")) {
                final String error = js.optString("error");
                if (error.length() > 0) {
                    reportError("WebSocket error message: " + error);
                    return;
                }
                js = new JSONObject(js.getString("msg"));
            }
            final String type = js.optString("type");
            if (js.has("e")) {
                events.onWebSocketMessage(js.getString("e"), js);
            } else if (type.equals("candidate")) {
                events.onRemoteIceCandidate(toCandidate(js));
            } else if (type.equals("remove-candidates")) {
                final JSONArray list = js.getJSONArray("candidates");
                final IceCandidate[] removed = new IceCandidate[list.length()];
                for (int i = 0; i < removed.length; i++) {
                    removed[i] = toCandidate(list.getJSONObject(i));
                }
                events.onRemoteIceCandidatesRemoved(removed);
            } else if (type.equals("answer") && params.initiator || type.equals("offer") && !params.initiator) {
                events.onRemoteDescription(new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), js.getString("sdp")));
            } else if (type.equals("bye")) {
                events.onChannelClose();
            } else {
                reportError("Unexpected WebSocket message: " + text);
            }
        } catch (JSONException e) {
            reportError("WebSocket message JSON parsing error: " + e);
        }
    }

    private void reportError(String description) {
        Log.e(TAG, description);
        if (state != State.ERROR) {
            state = State.ERROR;
            events.onChannelError(description);
        }
    }

    private String url(String action, String clientId) {
        String base = room.roomUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + action + "/" + room.roomId + (clientId == null ? "" : "/" + clientId);
    }

    private Response post(String url) throws java.io.IOException {
        return http.newCall(new Request.Builder().url(url).post(RequestBody.create("", JSON_TYPE)).build()).execute();
    }

    private static JSONObject toJson(IceCandidate c) {
        return json("label", c.sdpMLineIndex, "id", c.sdpMid, "candidate", c.sdp);
    }

    private static IceCandidate toCandidate(JSONObject js) throws JSONException {
        return new IceCandidate(js.getString("id"), js.getInt("label"), js.getString("candidate"));
    }

    private static JSONObject json(Object... keyValues) {
        final JSONObject js = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(js, (String) keyValues[i], keyValues[i + 1]);
        }
        return js;
    }

    private static void put(JSONObject js, String key, Object value) {
        try {
            js.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
