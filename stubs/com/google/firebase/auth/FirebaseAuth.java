// Stand-in for Firebase Auth (FirebaseAuth, not served): there is no sign-in service here, so no
// user is ever signed in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null: not signed in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }
}
