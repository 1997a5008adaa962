package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;

/**
 * Hands the given activity to {@link ActivityHandler} when run.
 */
final class ActivityDismissTask extends ReceiverTask {

  private Activity activity;

  ActivityDismissTask(Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    ActivityHandler.handle(activity);
  }

}
