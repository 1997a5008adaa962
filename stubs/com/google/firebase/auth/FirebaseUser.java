// Stand-in for Firebase Auth (FirebaseUser, not served): a signed-in user; the stand-in
// FirebaseAuth never has one.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract String getPhoneNumber();

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
