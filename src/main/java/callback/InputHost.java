package callback;

import app.base.AdapterProvider2;

/**
 * A chat screen that sends a stamp picked from the smiley panel. The panel (SmileyHelper) hands it
 * over as AdapterProvider2.sendSmiley.
 */
public interface InputHost extends AdapterProvider2 {
    void onImagePicked(String message);

    @Override
    default void sendSmiley(String stamp) {
        onImagePicked(stamp);
    }
}
