package listener;

import com.melrabex.chatroulette.structs.GroupMsg;

/**
 * Result of a group message send: a code (0 for success), a status text and the message.
 */
public interface SendCallback {
    void onResult(int code, String status, GroupMsg message);
}
