package app.settings;

import app.core.Defaults;

/**
 * Settings made of five sets of defaults and one switch.
 */
public class SettingsImpl implements Settings {

    private final Defaults[] defaults;
    private final boolean enabled;

    public SettingsImpl(Defaults first, Defaults second, Defaults third, Defaults fourth, Defaults fifth, boolean enabled) {
        this.defaults = new Defaults[]{first, second, third, fourth, fifth};
        this.enabled = enabled;
    }
}
