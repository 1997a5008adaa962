package callback;

import chat.ChatCursorAdapter;

/**
 * A chat screen whose message list dialogs and message texts look up.
 */
public interface AdapterProvider {
    ChatCursorAdapter getAdapter();
}
