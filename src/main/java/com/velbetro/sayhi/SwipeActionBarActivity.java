/*
 * Base activity that lets the user close a screen by swiping. onCreate builds and starts the swipe
 * helper, onPostCreate finishes its setup, and findViewById falls back to the helper for views the
 * activity's own hierarchy lacks.
 */
package com.velbetro.sayhi;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.NavTransitions;

public abstract class SwipeActionBarActivity extends AppCompatActivity {
    private me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper swipeBackHelper;

    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        // The helper is null until onCreate, so lookups before then return only the activity's own
        // result.
        if (v == null && swipeBackHelper != null) {
            return (T) swipeBackHelper.findViewById(id);
        }
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackHelper = new me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        NavTransitions.handleBackPress(this, null, 1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Depends on onCreate having created the helper first.
        swipeBackHelper.onPostCreate();
    }

}
