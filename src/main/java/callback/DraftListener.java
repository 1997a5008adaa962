package callback;

/**
 * A chat screen that takes a picked stamp or a launch text of type 12 as its pending draft.
 */
public interface DraftListener {
    void onDraftChanged(String text);
}
