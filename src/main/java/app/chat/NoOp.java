/*
 * Holds one static method whose body does nothing when called.
 */
package app.chat;

public abstract class NoOp {

    public static void doNothing() {
        // Intentionally empty.
    }
}
