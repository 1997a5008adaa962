/*
 * Edits the daily silent period: a checkbox turns it on, and two 24-hour pickers set its start and
 * end. The saved window is read from OptionStore, where null means off. Settings are saved on the
 * toolbar home button or on back. The packed value goes back to the caller as extra "live.aha.dt",
 * or 0 when the period is off.
 */
package com.velbetro.sayhi.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.OptionStore;

import com.velbetro.sayhi.SwipeActionBarActivity;

import live.hala.R;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class SilentPeriodActivity extends SwipeActionBarActivity {

    private TimePicker startPicker,endPicker;
    
    private CheckBox enableCheckBox;
    
    private  View periodLayout;

    private void setupView(AppCompatActivity activity) {
        View v = ThemeHelper.inflateThemed(activity, R.layout.silent_period);
        ChatListBinder.applyInsetsTo(v, v.findViewById(R.id.toolbar));
        
        // Time pickers only shown when checkbox is checked
        periodLayout=v.findViewById(R.id.layout_time);
        enableCheckBox =v.findViewById(R.id.cb_enable_silent_period);
        // Checking or unchecking the box shows or hides the pickers as it happens.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                periodLayout.setVisibility(isChecked ?View.VISIBLE: View.GONE );
            }
        });
        
        startPicker = v.findViewById(R.id.picker_start);
        endPicker = v.findViewById(R.id.picker_end);
        
        startPicker.setIs24HourView(true);
        endPicker.setIs24HourView(true);
        // A non-null window holds the start hour, start minute, end hour and end minute at indices
        // 0 to 3.
        int[] tw = OptionStore.getTimeWindow(this);
        if(tw==null) {
            // Disabled by default
            enableCheckBox.setChecked(false);
            // With nothing saved, the pickers start at 22:00 to 8:00; the minutes keep the
            // picker's own value.
            startPicker.setCurrentHour(22);
            endPicker.setCurrentHour(8);
        }
        else {
            // Enabled with saved time range
            enableCheckBox.setChecked(true);
            periodLayout.setVisibility(View.VISIBLE);
            startPicker.setCurrentHour(tw[0]);
            startPicker.setCurrentMinute(tw[1]);
            endPicker.setCurrentHour(tw[2]);
            endPicker.setCurrentMinute(tw[3]);
        }
    }

    private void saveSettings() {
        if(enableCheckBox.isChecked()) {
            // Save time range when enabled
            int startHour = startPicker.getCurrentHour();
            int startMinute = startPicker.getCurrentMinute();
            int endHour = endPicker.getCurrentHour();
            int endMinute = endPicker.getCurrentMinute();

            // A start equal to the end, such as 22:00 to 22:00, is rejected with a toast. Nothing
            // is saved and no result is set, though the home path still finishes the activity.
            if(startHour==endHour && startMinute == endMinute) {
                Util.showLongToastRes(this,R.string.error_invalid);
                return;
            }
            // The packed value returned by the store is the one sent back to the caller.
            int newVal = OptionStore.savePackedTime(this, startHour, startMinute, endHour, endMinute);

            Intent intent = new Intent();
            intent.putExtra("live.aha.dt",newVal);
            setResult(RESULT_OK,intent);
        }
        else {
            // Disabled - save all zeros
            OptionStore.savePackedTime(this, 0, 0, 0, 0);
            Intent intent = new Intent();
            intent.putExtra("live.aha.dt",0);
            setResult(RESULT_OK,intent);
        }
    }

    /**
     * Saves on back. Its false return goes back to NavTransitions.handleBackPress.
     */
    private boolean handleBack() {
        saveSettings();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogUtil.logInfo("SilentPeriodActivity", "oncre1");
        setupView(this);

        NavTransitions.handleBackPress(this, this::handleBack, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Saving first means the result is already set when the activity finishes.
            saveSettings();
            NavTransitions.finishWithTransition(this);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items; the home
        // button is still handled in onOptionsItemSelected.
        return true;
    }

}
