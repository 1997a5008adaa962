// Stand-in for Firebase Crashlytics' internal HttpResponse (firebase-crashlytics is not on Maven
// Central): the status code and body of a finished request.
package com.google.firebase.crashlytics.internal.network;

public class HttpResponse {
    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
