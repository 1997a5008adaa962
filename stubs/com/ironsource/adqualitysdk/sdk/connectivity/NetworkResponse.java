// Stand-in for the ad-quality SDK: the status and body of an HTTP reply.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class NetworkResponse {
    private final Status status;
    private final byte[] body;

    NetworkResponse(int code, byte[] body) {
        this.status = new Status(code);
        this.body = body;
    }

    Status getStatus() {
        return status;
    }

    byte[] getBody() {
        return body;
    }

    static final class Status {
        private final int code;

        Status(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
