/*
 * Shows a short toast centred vertically when the "shortcut_created" action arrives, ignores other
 * actions, and prints any exception, including the one from a null action.
 */
package com.velbetro.sayhi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import live.hala.R;

public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            if (action.equals("shortcut_created") ){
                Toast toast = Toast.makeText(context, R.string.shortcut_created, Toast.LENGTH_SHORT);;
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
