/*
 * Runs on the UI thread when a contact pass finds nothing or fails: it shows a toast, reports code
 * 0 with null and clears busy.
 */
package app.match;

import android.widget.Toast;

import live.hala.R;

class NoDataNotifier implements Runnable {
    final SyncTask task;

    NoDataNotifier(SyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, R.string.error_no_data, Toast.LENGTH_SHORT).show();
        task.listener.onUpdate(0, null);
        ContactSync.setBusy(task.contactSync, false);
    }
}
