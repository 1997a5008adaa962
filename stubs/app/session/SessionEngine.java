// Stand-in for firebase-sessions' RemoteSettingsFetcher (the HTTP fetch of the session settings),
// under the name app.session uses; compile-only: EngineFactory builds it, and nothing in the app
// fetches.
package app.session;

import com.google.firebase.sessions.ApplicationInfo;

import kotlin.coroutines.CoroutineContext;

public final class SessionEngine {
    private final ApplicationInfo appInfo;
    private final CoroutineContext blockingDispatcher;

    public SessionEngine(ApplicationInfo appInfo, CoroutineContext blockingDispatcher) {
        this.appInfo = appInfo;
        this.blockingDispatcher = blockingDispatcher;
    }
}
