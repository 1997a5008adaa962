package callback;

import chat.model.Buddy;

import java.util.List;

/**
 * Result of a buddy list fetch: a code (0 for success) and the buddies found.
 */
public interface BuddyListCallback {
    void onResult(int code, List<Buddy> buddies);
}
