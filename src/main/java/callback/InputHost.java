package callback;

/**
 * A chat screen that sends a stamp picked from the smiley panel.
 */
public interface InputHost {
    void onImagePicked(String message);
}
