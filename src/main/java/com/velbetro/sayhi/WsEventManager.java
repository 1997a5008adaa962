/*
 * Keeps an event stream open over a WebSocket for ServerStub, and switches to Comet fetching when
 * it cannot. initAndStart connects with the session token and the last event timestamp in the
 * path. onOpen sends "ini", a reply with r 200 marks the socket ready, and a "kpl" keep-alive
 * repeats every 20 seconds. Event batches (r 0) are sorted by time and passed to the service's
 * event handler. Three delayed handler messages drive the rest: keep-alive, reconnect, and a
 * 7-second init-ack deadline. Socket callbacks and these messages share the flags that decide
 * which timers each step starts or clears.
 */
package com.velbetro.sayhi;

import android.os.Handler;
import android.os.Message;

import app.chat.ServerUrls;
import app.request.BaseRequest;

import chat.model.Event;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import live.hala.R;

import app.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WsEventManager implements WebSocketClient.SocketEventListener{
	private static final String TAG = "WSEvent";

	/**
	 * Handler message codes; removeMessages with the same code cancels a pending delayed action of
	 * that kind.
	 */
	private static final int EVENT_KEEP_ALIVE =       12345;
	private static final int EVENT_CONNECTION_GONE =  23456;
	private static final int EVENT_WAIT_FOR_INIT_ACK = 34567;

	/**
	 * Delays in milliseconds: 6 s before reconnecting after a close or error, and 15 s when there
	 * is no network.
	 */
	private static final int PING_INTERVAL_WS_SOCKET_CLOSED = 6000;
	private static final int PING_INTERVAL_WS_ERROR = 6000;
	private static final int INTERVAL_NO_NETWORK = 15000;

	private String currentHost;
	private boolean enabled = false;
	/**
	 * Set by initAndStart and cleared on open, failure or acknowledgement; onClosed ignores closes
	 * while it is set.
	 */
	private boolean connecting = false;
	private boolean closedByUser = false;
	/**
	 * The session id captured at the last connect, compared with the current one when the server
	 * replies r 44.
	 */
	private String token ="";
	private boolean initAcknowledged = false;
	/**
	 * Lets an open socket get one keep-alive probe after an error before it is rebuilt; reset on
	 * each connect.
	 */
	private boolean errorRetried = false;

	private final ServerStub service;
	private WebSocketClient socket;

	/**
	 * Orders events by ascending timestamp; an element that is not an Event throws
	 * ClassCastException.
	 */
	public static final Comparator BY_TIME = new Comparator() {
		public int compareByTime(Event a, Event b) {
			return Long.compare(a.getTimestamp(), b.getTimestamp());
		}
		@Override
		public int compare(Object a, Object b) { return compareByTime((Event)a,(Event)b); }
	};

	public WsEventManager(ServerStub s){
		service = s;
	}

    /**
     * Disables the socket path for the service, cancels the keep-alive and reconnect timers,
     * closes an open socket and starts Comet; a pending init-ack message is not cancelled here.
     */
    private void abandonAndUseComet() {
        LogUtil.logInfo(TAG, "will abandon WebSocket and use Comet!");
        enabled = false;
        service.useWebSocket = false;
        handler.removeMessages(EVENT_KEEP_ALIVE);
        handler.removeMessages(EVENT_CONNECTION_GONE);
        try {
            if(socket!=null && socket.isConnected()) socket.close();
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in _abandonAndUseComet", e);
        }
        service.startCometFetching();
    }
    private String generateFetchUrl(String host, String token) {
        try{
            // For example, token "a b" and timestamp 0 end the URL with /e/a+b/0, so each
            // reconnect carries the newest timestamp received.
            return ServerUrls.at("wss://" + host) + "/e/" + URLEncoder.encode(token, "UTF-8") + "/" + lastTimestamp;
        }catch(Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in _generateFetch:", e);
            return "";
        }
    }

	public static void setLastTimestamp(long lastEventTimestamp) {
		WsEventManager.lastTimestamp = lastEventTimestamp;
	}
    @Override
    public void onClosed(int code, String reason) {
        try {
            if (closedByUser) {
                LogUtil.logInfo(TAG, "zclosedByUser is true in onDisconnect!! Will not keep alive!");
                handler.removeMessages(EVENT_KEEP_ALIVE);
                return;
            }
            // A close while still connecting is left to onFailure or the init-ack timeout.
            if (enabled && !connecting) {
                // Removing first keeps at most one reconnect pending: it runs after 6 s with
                // network and 15 s without.
                if (service.isNetworkConnected()) {
                    handler.removeMessages(EVENT_CONNECTION_GONE);
                    handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, PING_INTERVAL_WS_SOCKET_CLOSED);
                } else {
                    handler.removeMessages(EVENT_CONNECTION_GONE);
                    handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, INTERVAL_NO_NETWORK);
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in onDisconnect!!!", e);
        }
    }
	/**
	 * Counts connect attempts that passed the network check; it is static, so instances share it,
	 * and server messages reset it.
	 */
	private static int reInitCount=0;

    @Override
    public synchronized void onFailure(Exception e) {
        try {
            // Cleared first so that a later onClosed for this socket is not ignored as a close
            // during connecting.
            connecting = false;
            LogUtil.logErrorWithException(TAG, "onError!!! is connected:" + socket.isConnected(), e);
            // The socket is not open: with network it reconnects after 6 s; without network the
            // keep-alive path polls every 15 s until a refused send brings control back here.
            if (!socket.isConnected()) {
                if (service.isNetworkConnected()) {
                    handler.removeMessages(EVENT_KEEP_ALIVE);
                    handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, PING_INTERVAL_WS_ERROR);
                } else {
                    handler.removeMessages(EVENT_KEEP_ALIVE);
                    handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, INTERVAL_NO_NETWORK);
                }
            } else {
                // An open socket reported an error: with network, the first error gets a
                // keep-alive probe after 6 s and a second error rebuilds the socket after 6 s.
                if (service.isNetworkConnected()) {
                    if (!errorRetried) {
                        errorRetried = true;
                        handler.removeMessages(EVENT_KEEP_ALIVE);
                        handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, 6000);
                    } else {
                        handler.removeMessages(EVENT_KEEP_ALIVE);
                        handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, PING_INTERVAL_WS_ERROR);
                    }
                } else {
                    handler.removeMessages(EVENT_KEEP_ALIVE);
                    handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, INTERVAL_NO_NETWORK);
                }
            }
        } catch (Exception e2) {
            LogUtil.logErrorWithException(TAG, "ERROR in onError", e2);
        }
    }

    @Override
    public synchronized void onOpen() {
        LogUtil.logInfo(TAG, "onConnected!");
        connecting = false;
        // Timers queued for an earlier failure or close are cleared, so they do not act on the new
        // socket.
        handler.removeMessages(EVENT_CONNECTION_GONE);
        handler.removeMessages(EVENT_KEEP_ALIVE);
        // A socket that opens after stop() or the Comet fallback is closed unused.
        if (!enabled) {
            LogUtil.logError(TAG, "timout when connected!!");
            socket.close();
            return;
        }
        // The 7-second init-ack deadline from initAndStart keeps running until a 200 arrives.
        handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, 20000); // 20 secs
        socket.send("ini");
    }
    @Override
    public void onMessage(String message) {
        try {
            LogUtil.logInfo(TAG, "onMessage:" + message + " from " +currentHost);
            JSONObject json = new JSONObject (message);
            // r selects the reply kind: 0 carries events, 200 acknowledges "ini", and any other
            // value ends this socket.
            int r = json.getInt("r");
            if (r==0) {
                JSONArray evts = json.getJSONArray("d");
                if (json.has("ts")) lastTimestamp = json.getLong("ts");
                if (json.has("l")) {
                    String l = json.getString("l");
                    // A nonempty l is echoed back as "ack" followed by its value.
                    if (l.length()>0) socket.send("ack"+l);
                }
                int len = evts.length();
                LogUtil.logInfo(TAG, "evt msg len:" +len );
 
                Event event;
                // Batches larger than 5 pass through a HashSet, which drops events that Event's
                // equals and hashCode treat as the same; smaller batches keep duplicates. Both
                // paths are sorted, because the set loses arrival order.
                if(len>5) {
                	Set<Event> events = new HashSet<Event>();
                	for(int i=0;i<len;i++) {
                		event = Event.fromJson(evts.getJSONObject(i));
                		events.add(event);
                	}
                	ArrayList<Event> p_evts = new ArrayList<Event>(events);
                	Collections.sort(p_evts, BY_TIME);
                	service.eventHandler.handleEvents(p_evts);
                } else {
                	ArrayList<Event> p_evts = new ArrayList<Event>();
                	for(int i=0;i<len;i++) {
                		event = Event.fromJson(evts.getJSONObject(i));
                		p_evts.add(event);
                	}
                	Collections.sort(p_evts, BY_TIME);
                	service.eventHandler.handleEvents(p_evts);
                }
            } else if (r==200) { // success inited!
            	connecting = false;
            	// A 200 after stop() or the Comet switch only cancels timers, leaves
            	// initAcknowledged false, and returns before the reInitCount reset.
            	if (!enabled) {
                	LogUtil.logError(TAG, "timout when inited 200 received!!");
            		handler.removeMessages(EVENT_WAIT_FOR_INIT_ACK);
            		handler.removeMessages(EVENT_KEEP_ALIVE);
            		return;
            	}
            	initAcknowledged = true;
            	handler.removeMessages(EVENT_WAIT_FOR_INIT_ACK);
            	handler.removeMessages(EVENT_KEEP_ALIVE);
            	handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, 20000); // 20 secs
            } else {
                LogUtil.logError(TAG, "got dead pid message!! will disconnect will not keep alive!");
                handler.removeMessages(EVENT_KEEP_ALIVE);
                socket.close();
                // For 44: if the socket's token is still the live session, the session is dropped
                // and logged in again; with no token, it only logs in; with a different token, it
                // reconnects after 6 s using the session current at that time, unless stopped.
                if (r==44){
                	if(token != null && ServerStub.isConnected() && token.equals(BaseRequest.sessionId)) {
                		// The dead session is dropped first (as a send that gets 44 does), so
                		// that the login runs.
                		service.reconnect(null);
                		service.login(null);
                	} else if (token==null || token.length()==0) {
                		service.login(null);
                	} else if(!closedByUser) {
                		handler.removeMessages(EVENT_CONNECTION_GONE);
                		handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, PING_INTERVAL_WS_ERROR);
                	}
                } else if (r==509) {
                	// 509 shows a connection-closed error and disables the manager; this branch
                	// schedules no retry.
                	service.getMessageHandler().broadcastErrorRes(R.string.error_connection_closed);
                	enabled = false;
                }
            }
            // Reached on every parsed message except a 200 that arrived while disabled; a parse
            // error also skips it.
            reInitCount = 0;
        } catch (Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in onMessage:", e);
        }
    }
    /**
     * A pending reconnect stays queued, but initAndStart returns at once while closedByUser is
     * set.
     */
    public void stop() {
        closedByUser = true;
        enabled = false;
        handler.removeMessages(EVENT_KEEP_ALIVE);
        handler.removeMessages(EVENT_WAIT_FOR_INIT_ACK);
        socket.setListener(null); // events still coming in while it closes wait for the next login
        socket.close();
    }
    // Synchronized, as onOpen and onFailure are: the new socket can open before it is assigned.
    public synchronized void initAndStart(String host) {
        try {
            LogUtil.logInfo(TAG, "into initAndStart!");
            if (closedByUser) return;
            // Without network, it retries through the reconnect message in 15 s and leaves the
            // current socket untouched.
            if (!service.isNetworkConnected()) {
                LogUtil.logInfo(TAG, "not network in initAndStart! will try again 20 secs later");
                handler.removeMessages(EVENT_CONNECTION_GONE);
                handler.sendEmptyMessageDelayed(EVENT_CONNECTION_GONE, INTERVAL_NO_NETWORK);
                return;
            }
            initAcknowledged = false;
            enabled = true;
            connecting = true;
            handler.removeMessages(EVENT_CONNECTION_GONE);
            currentHost = host;
            // The old socket is detached before it is closed, so its late callbacks cannot change
            // this manager's flags.
            if (socket != null) {
                socket.setListener(null); // remove socket event listener!
                try {
                    if (socket.isConnected()) socket.close();
                } catch(Exception e2) {} // ignore
            }

            // The count rises before the check, so the 301st attempt without an intervening server
            // message returns with no new socket and no init-ack deadline, while enabled and
            // connecting stay true.
            if (++reInitCount > 300) {
                LogUtil.logInfo(TAG, "reInit times > 300!!!!!!!");
                return;
            }
            token = BaseRequest.sessionId;
            errorRetried = false;

            // If no 200 has arrived within 7 s, or the socket is not open by then, the handler
            // switches to Comet.
            handler.sendEmptyMessageDelayed(EVENT_WAIT_FOR_INIT_ACK, 7000);

            URI uri = URI.create(generateFetchUrl(host, token));
            LogUtil.logInfo(TAG, "to connect ws:" + host);
            socket = new WebSocketClient(uri.toString(), this, null);
            socket.onStart();
            LogUtil.logInfo(TAG, "into initAndStart end");
        } catch(Exception e) {
            LogUtil.logErrorWithException(TAG, "ERROR in initAndStart!", e);
            handler.removeMessages(EVENT_WAIT_FOR_INIT_ACK);
            abandonAndUseComet();
        }
    }
	

	/**
	 * The field below uses the no-argument Handler constructor, so messages run on the looper of
	 * the thread that builds WsEventManager; that thread must have a looper.
	 */
	class WsEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
	            switch (msg.what){
                case EVENT_KEEP_ALIVE:
                    LogUtil.logInfo(TAG, "Will send keep alive!");
                    if (service.isNetworkConnected()) {
                        // With network, "kpl" goes out every 20 s; a refused send comes back
                        // through onFailure.
                        socket.send("kpl");
                        handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, 20000); // 20 secs
                    } else {
                        LogUtil.logInfo(TAG, "no network sending keep alive!. Will send INTERVAL_NO_NETWORK secs later");
                        handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, INTERVAL_NO_NETWORK);
                    }
                    break;
                case EVENT_CONNECTION_GONE:
                    initAndStart(currentHost);
                    break;
                case EVENT_WAIT_FOR_INIT_ACK:
                    // Runs 7 s after a connect attempt; without an acknowledged, open socket the
                    // manager gives up WebSocket for Comet.
                    if (!initAcknowledged || !socket.isConnected()) {
                        LogUtil.logInfo(TAG, "timeout!! will abandon ws!!");
                        abandonAndUseComet();
                    }
                    break;
            }
			} catch(Exception e) {
				LogUtil.logErrorWithException(TAG, "ERROR in wsHandler!", e);
			}
		}
	}
	private final Handler handler = new WsEventHandler();

	public boolean isConnected() {
		if (socket!=null) {
			return socket.isConnected();
		}
		return false;
	}

	public boolean isConnecting() {
		return connecting;
	}


	private static long lastTimestamp;

	/**
	 * Replaces any pending keep-alive with one due after the given number of milliseconds.
	 */
	public void scheduleKeepAlive(int ms) {
		LogUtil.logInfo(TAG, "into keep alive now!!");
		handler.removeMessages(EVENT_KEEP_ALIVE);
		handler.sendEmptyMessageDelayed(EVENT_KEEP_ALIVE, ms);
	}

    public void setClosedByUser(boolean closedByUser ) {
        this.closedByUser = closedByUser;
    }

    public boolean isClosedByUser() {
        return closedByUser;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when no socket is open, whether it never opened, was closed or failed.
     */
    public boolean isClosed() {
        return !isConnected();
    }

    /**
     * True once the server acknowledged "ini" on the current socket.
     */
    public boolean isReady() {
        return initAcknowledged;
    }

    public void setReady(boolean ready) {
        initAcknowledged = ready;
    }
}
