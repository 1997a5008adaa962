package callback;

import chat.model.Buddy;

/**
 * Result of a buddy fetch: a code (0 for success) and the buddy, or null.
 */
public interface ActionListener {
    void onResult(int code, Buddy buddy);
}
