/*
 * Runs every task queued in the owner's pending list when flush is called. The list is copied and
 * cleared together under this flusher's monitor, and the copied tasks run after the lock is
 * released. A task that queues new work therefore leaves it for the next flush.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the owner's pending tasks and clears them from its list.
 */
final class PendingTaskFlusher implements FlushCallback {

  private ConfigManager owner;

  PendingTaskFlusher(ConfigManager parent) {
    owner = parent;
  }

  @Override
  public final void flush() {
    List<Runnable> tasks;
    synchronized (this) {
      tasks = new ArrayList<>(ConfigManager.access$1100(owner));
      ConfigManager.access$1100(owner).clear();
    }
    for (Runnable task : tasks) {
      // Tasks run in list order on the calling thread; an exception from one task stops the rest
      // of this batch, and since the list was already cleared, those tasks are not run again.
      task.run();
    }
  }

}
