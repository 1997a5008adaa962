// Stand-in for the ad-quality SDK: the step that re-arms a stopped frame dispatcher.
package com.ironsource.adqualitysdk.sdk.connectivity;

final class ResumeStep {
    final StopTask stopTask;

    ResumeStep(StopTask stopTask) {
        this.stopTask = stopTask;
    }
}
