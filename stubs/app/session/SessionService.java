// Stand-in for firebase-sessions' SettingsCacheImpl (the session settings kept in a DataStore),
// under the name app.session uses; compile-only: ServiceFactory builds it, and nothing in the app
// reads the cache.
package app.session;

import androidx.datastore.core.DataStore;

import com.google.firebase.sessions.TimeProvider;

import kotlin.coroutines.CoroutineContext;

public final class SessionService {
    private final CoroutineContext backgroundDispatcher;
    private final TimeProvider timeProvider;
    private final DataStore configStore;

    public SessionService(CoroutineContext backgroundDispatcher, TimeProvider timeProvider, DataStore configStore) {
        this.backgroundDispatcher = backgroundDispatcher;
        this.timeProvider = timeProvider;
        this.configStore = configStore;
    }
}
