/*
 * Returns the IM wrapper's uptime directly, with no local-clock fallback when it is zero.
 */
package app.chat;

import com.velbetro.sayhi.IMWrapper;

public abstract class ServerTime {

    public static long getServerTime() {
        return IMWrapper.getUptime();
    }
}
