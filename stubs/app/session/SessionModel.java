// Stand-in for firebase-sessions' SessionsSettings (local settings over remote ones), under the
// name app.session uses; compile-only: ModelFactory builds it, and nothing in the app reads it.
package app.session;

public final class SessionModel {
    private final SessionHandler localSettings;
    private final SessionHandler remoteSettings;

    public SessionModel(SessionHandler localSettings, SessionHandler remoteSettings) {
        this.localSettings = localSettings;
        this.remoteSettings = remoteSettings;
    }
}
