package callback;

/**
 * Result of an asynchronous job: a code (0 for success) and the job's data.
 */
public interface UpdateListener {
    void onUpdate(int code, Object data);
}
