package callback;

/**
 * A job that waits until the session is ready, then runs.
 */
public interface FetchCallback {
    void onReady();
}
