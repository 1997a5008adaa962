// Stand-in for FirebaseUI Auth (IdpResponse): the outcome of a sign-in flow; with no sign-in
// service here, no flow ever returns one.
package com.firebase.ui.auth;

public class IdpResponse {
    private final String providerType;
    private final FirebaseUiException error;

    IdpResponse(String providerType, FirebaseUiException error) {
        this.providerType = providerType;
        this.error = error;
    }

    public String getProviderType() {
        return providerType;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
