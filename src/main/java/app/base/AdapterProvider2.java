package app.base;

/**
 * A chat screen that sends the stamps picked in its smiley panel ("W://STAMP_<name>").
 */
public interface AdapterProvider2 {
    void sendSmiley(String stamp);
}
