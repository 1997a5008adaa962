/*
 * Handles message 1 by queuing a check on ServerStub.executor. With network and a live connection,
 * it starts the event fetch loop as a further executor task. With network but no connection, it
 * logs in. Without network, it posts message 1 again after 20 seconds. Any other message code is
 * ignored.
 */
package com.velbetro.sayhi;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import app.util.LogUtil;
import app.util.Util;

class ServiceHandler extends Handler {
    /**
     * Held weakly so queued messages do not keep the service alive; once it is collected, messages
     * are dropped.
     */
    private final WeakReference serviceRef;
    public ServiceHandler(ServerStub service) {
        this.serviceRef = new WeakReference(service);
    }
    @Override
    public void handleMessage(Message msg) {
        final ServerStub service = (ServerStub)serviceRef.get();
        if (service==null) return;
        // 1: fetch events
        if (msg.what==1) {
            LogUtil.logInfo("ServStub", "fetch...");
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (Util.isNetworkConnected(service.context)) {
                            if (ServerStub.isConnected()) {
                                // The loop runs as its own executor task, so this check returns
                                // without waiting for it.
                                ServerStub.executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        service.fetchEventsLoop(1000);
                                    }
                                });
                            } else {
                                service.login(null);
                            }
                        } else {
                            service.handler.sendEmptyMessageDelayed(1, 20000);
                        }
                    }catch (Exception e) {
                        LogUtil.logError("ServStub", "ERROR in handleMessage");
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
