package app.match;

import android.widget.Toast;

import com.velbetro.sayhi.ChatDataHelper;

import java.util.List;

import live.hala.R;

class ResultDelivery implements Runnable {
    final SyncTask task;
    final int code;
    final List entries;

    ResultDelivery(SyncTask task, int rCode, List list) {
        this.task = task;
        this.code = rCode;
        this.entries = list;
    }

    @Override
    public void run() {
        try {

            if (code != 0) {
                Toast.makeText(task.activity, R.string.error_try_later, Toast.LENGTH_SHORT).show();
            }

            // Once results is non-empty, later sync calls answer at once without reading contacts.
            // Entries are appended to results only when the code reports success.
            if (code == 0) {
                task.contactSync.results.addAll(entries);
            }
            task.listener.onUpdate(code, null);

            ContactSync.setBusy(task.contactSync, false);

            ChatDataHelper.insertBuddies(task.activity,
                    task.contactSync.results);

        } catch (Exception e) {
            e.printStackTrace();
            // 195 reports a failure in this step, and busy is cleared on this path too.
            task.listener.onUpdate(195, null);
            ContactSync.setBusy(task.contactSync, false);
        }

    }
}
