package app.core;

/**
 * One set of default values; SettingsHolder builds its default settings from five of them.
 */
public final class Defaults {

    public static Defaults create() {
        return new Defaults();
    }
}
