package app.chat;

import com.velbetro.sayhi.ChatManager;

public abstract class ServerTime {

    /**
     * Zero is passed through unchanged, unlike getServerTimeMillis.
     */
    public static long getServerTime() {
        return ChatManager.getUptime();
    }
}
