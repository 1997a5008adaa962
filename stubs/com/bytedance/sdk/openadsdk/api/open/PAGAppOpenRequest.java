// Stand-in for the Pangle ads SDK (PAGAppOpenRequest): an app-open ad request with its timeout.
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
