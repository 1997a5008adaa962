package app.settings;

/**
 * The settings that SettingsHolder hands out.
 */
public interface Settings {
}
