// Stand-in for firebase-sessions' RemoteSettings (session settings fetched from the Crashlytics
// server), under the name app.session uses; compile-only: ControllerFactory builds it, and nothing
// in the app fetches the settings.
package app.session;

import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.sessions.ApplicationInfo;
import com.google.firebase.sessions.TimeProvider;

public final class SessionController {
    private final TimeProvider timeProvider;
    private final FirebaseInstallationsApi installations;
    private final ApplicationInfo appInfo;
    private final SessionCallback fetcher;
    private final SessionSettings cache;

    public SessionController(TimeProvider timeProvider, FirebaseInstallationsApi installations, ApplicationInfo appInfo, SessionCallback fetcher, SessionSettings cache) {
        this.timeProvider = timeProvider;
        this.installations = installations;
        this.appInfo = appInfo;
        this.fetcher = fetcher;
        this.cache = cache;
    }
}
