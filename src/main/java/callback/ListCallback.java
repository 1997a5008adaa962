package callback;

import java.util.List;

/**
 * Result of a message list fetch: a code (0 for success), a status text and the items.
 */
public interface ListCallback {
    void onResult(int code, String status, List items);
}
