/*
 * Holds one shared Settings instance, built once when the class loads from five Defaults.create()
 * results and a false flag.
 */
package app.settings;

import app.core.Defaults;

public abstract class SettingsHolder {


    public static final Settings getDefaultSettings( ){
        return defaultSettings;
    }

    private static final Settings defaultSettings=new SettingsImpl(
            Defaults.create(),
            Defaults.create(),
            Defaults.create(),
            Defaults.create(),
            Defaults.create(),
            false);
}
