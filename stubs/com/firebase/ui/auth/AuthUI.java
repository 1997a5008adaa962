// Stand-in for FirebaseUI Auth (AuthUI): the served FirebaseUI runs only on Firebase Auth, which is
// not served, and there is no sign-in service here; nobody is signed in, so sign-out has nothing to do.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        return Tasks.forResult(null);
    }
}
