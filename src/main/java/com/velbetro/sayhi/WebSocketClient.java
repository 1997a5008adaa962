package com.velbetro.sayhi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A thin wrapper over an OkHttp WebSocket. Connecting starts in the constructor, and onStart does
 * nothing.
 */
public class WebSocketClient  {
	private SocketEventListener listener;
	private boolean  connected = false;

	private final okhttp3.OkHttpClient client;
	private final WebSocket webSocket;

	public interface SocketEventListener {
		void onClosed(int code, String reason);
		void onFailure(Exception e);
		void onOpen();
		void onMessage(String m);
	}


	/**
	 * Creates a new WebSocketClient
	 *
	 * @param uriS Web socket URI.
	 */
	public WebSocketClient(final String uriS, final SocketEventListener socketListener, String subProtocol) {
		this.listener = socketListener;
		// Each instance owns its own OkHttpClient, which close() shuts down.
		client = new okhttp3.OkHttpClient.Builder().build();

		// newWebSocket connects asynchronously. The callbacks below run on an OkHttp thread, not
		// the main thread.
		webSocket = client.newWebSocket(new Request.Builder().url(uriS).build(), new WebSocketListener() {
			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				super.onClosed(webSocket, code, reason);
				// connected is true only between onOpen and onClosed. onFailure leaves it
				// unchanged, which WsEventManager uses to tell a failed connect from a broken open
				// socket.
				connected = false;
				// After setListener(null), callbacks are dropped.
				if (listener!=null) listener.onClosed(code, reason);
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				super.onFailure(webSocket, t, response);
				if (listener!=null) listener.onFailure(new Exception(t));
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				super.onMessage(webSocket, text);
				
				if (listener!=null) listener.onMessage(text);
			}



			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				super.onOpen(webSocket, response);
				connected = true;
				if (listener!=null) listener.onOpen();
			}
		});
	}
	
	public void onStart() {
	}

	/**
	 * Closes underlying socket.
	 */
	public void close() {
		// 1000 is the WebSocket normal-closure code.
		webSocket.close(1000,"close");
		// Shutting down the dispatcher's executor means this client accepts no new calls
		// afterwards.
		client.dispatcher().executorService().shutdown();
	}

	public boolean isConnected() {
		return connected;
	}

	public void send(final String message) {
		// OkHttp queues the text and sends it asynchronously. A socket that failed or closed
		// refuses it; that is reported as a failure, the second one on a broken open socket, on
		// which WsEventManager connects again.
		if (!webSocket.send(message) && listener != null) listener.onFailure(new Exception("send refused"));
	}

	public void setListener(SocketEventListener listener) {
		this.listener = listener;
	}
}
