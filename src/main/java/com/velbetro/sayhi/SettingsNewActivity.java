/*
 * Provides the app's settings screen. onCreate inflates a themed layout, sets up the toolbar and
 * adds SettingsCompatFragment once; that fragment ties each preference key to a handler that
 * writes to OptionStore or NotificationHelper, or opens another screen through a registered result
 * launcher. The older SettingsLegacyFragment sends clicks through dispatchPreferenceClick and
 * handlePreferenceClick, and the activity's onActivityResult matches returns under request codes
 * 1501 and 1502. Result code 1 tells the caller that the user logged out, and 168 tells it that
 * chat history was cleared. A broadcast receiver, active only between onStart and onStop, shows
 * errors and toasts sent by other parts of the app.
 */
package com.velbetro.sayhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceFragmentCompat;

import app.chat.NotificationHelper;
import app.chat.NotifyCompat;
import app.chat.OptionStore;
import compat.NotificationChannels;
import app.request.GiftListRequest;
import app.theme.ThemeHelper;
import app.chat.ui.ChatListBinder;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import com.melrabex.chatroulette.structs.MyLocation;
import com.firebase.ui.auth.AuthUI;
import com.velbetro.sayhi.profile.SilentPeriodActivity;

import common.customview.MessageAlertBuilder;

import live.aha.n.AboutActivity;
import live.aha.n.BlockListActivity;
import live.hala.HalaAboutActivity;
import live.hala.R;

@SuppressLint("NewApi")
public class SettingsNewActivity extends SwipeActionBarActivity {
    private SettingsLegacyFragment settingsFragment;

    /**
     * Returns the sound of the channel with the given id. When the manager has no such channel, it
     * first creates and registers a high-importance channel with lights and vibration and returns
     * that channel's sound. Any exception is printed and null is returned, which callers treat as
     * no sound. The fragment calls this only on its Android O-and-later branch, where the channel
     * methods exist.
     */
    private static Uri getOrCreateChannelSound(Context context, String channelId) {
        try {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel(channelId);
            if (ch == null) {
                NotifyCompat.ensureChannelSupport();
                // The channel created here always uses the id "hala_notif", the same id the
                // channel settings intent and the summary code use.
                ch = NotificationChannels.create("hala_notif", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription(context.getString(R.string.notif_new_msg));
                ch.enableLights(true);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
                return ch.getSound();
            } else {
                return ch.getSound();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles two app-internal actions. "live.aha.emsg" hands the intent to ChatListBinder to show
     * an error, and "aha.asdnm" shows the "live.aha.dt" extra as a long toast. Any exception,
     * including the one a null action throws on equals, is logged, and the activity keeps running.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                LogUtil.logInfo("SettingsActivity", "recvIt action:" + action);
                if (action.equals("live.aha.emsg")) {
                    ChatListBinder.showIntentError(SettingsNewActivity.this, intent);
                } else if (action.equals("aha.asdnm")) {
                    Util.showLongToast(SettingsNewActivity.this, intent.getStringExtra("live.aha.dt"));
                }
            } catch (Exception ex) {
                LogUtil.logError("SettingsActivity", "ERROR in onReceive");
                ex.printStackTrace();
            }
        }
    };
    private final IntentFilter filter;

    {
        // The instance initializer runs during construction, so the filter exists before onStart
        // registers the receiver. The filter's actions must match the ones onReceive checks.
        final IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("live.aha.emsg");
        myFilter.addAction("aha.asdnm");
        this.filter = myFilter;
    }

    /**
     * Negative-button handler; closing the dialog is the only effect.
     */
    private static void onClearHistoryCancel(DialogInterface dialog, int which) {
    }

    /**
     * Clears chat history, confirms with a toast, and sets result 168 so the screen that opened
     * settings receives that code when this activity finishes.
     */
    private static void onClearHistoryConfirm(FragmentActivity a, DialogInterface dialog, int which) {
        ChatDataHelper.clearChatHistory(a, null);
        Util.showLongToastRes(a, R.string.history_cleared);
        a.setResult(168);
    }

    /**
     * Current settings UI, built from R.xml.preferences_compat. onCreatePreferences inflates the
     * tree, and onViewCreated then looks up each key and attaches a listener. Every key used here
     * must exist in that XML, because findPreference would return null and the next call would
     * throw. Change listeners return true so the library stores the new value.
     */
    public static class SettingsCompatFragment extends PreferenceFragmentCompat {

        /**
         * The cast requires the preference to send a Boolean, and returning true lets the library
         * keep the value.
         */
        private static boolean onHideKeyboardChange(androidx.preference.Preference preference, Object d) {
            OptionStore.setActive((Boolean) d);
            return true;
        }

        private boolean onFeedbackClick(androidx.preference.Preference preference) {
            ChatDataHelper.sendFeedbackEmail(getActivity());
            return true;
        }

        /**
         * Whatever the key suggests, the checkbox value goes to OptionStore.setExitClearLoc.
         */
        private boolean onNotifyChange(androidx.preference.Preference preference, Object d) {
            OptionStore.setExitClearLoc(getContext(), (Boolean) d);
            return true;
        }

        private void onSilentPeriodResult(androidx.preference.Preference preference, ActivityResult result) {
            // Any code but RESULT_OK, or a missing result, leaves the preference untouched.
            if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                // Re-reads the stored window, so the summary shows what the silent period screen
                // saved.
                preference.setSummary(formatSilentPeriod(getContext()));
            }
        }

        /**
         * The launcher comes from onViewCreated, and its result goes to onSilentPeriodResult.
         */
        private boolean onSilentPeriodClick(ActivityResultLauncher<Intent> actLauncher, androidx.preference.Preference preference) {
            actLauncher.launch(new Intent(getActivity(), SilentPeriodActivity.class));
            return true;
        }

        /**
         * Before Android O, opens the system ringtone picker limited to notification sounds; the
         * answer arrives in onRingtoneResult.
         */
        private static boolean onRingtoneClick(ActivityResultLauncher<Intent> actLauncher, androidx.preference.Preference preference) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            actLauncher.launch(intent);
            return true;
        }

        /**
         * A cancelled picker, or a result without data, changes nothing.
         */
        private void onRingtoneResult(androidx.preference.Preference preference, ActivityResult result) {
            if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                final Uri pickedUri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picker returns a null picked URI when the user chooses silence. The text is
                // then emptied and the stored sound is set to silence, as the legacy screen does.
                if (pickedUri != null) {
                    // getRingtone can return null for a URI it cannot resolve; the summary is then
                    // blank, but the URI is still saved.
                    final Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), pickedUri);
                    preference.setSummary(ringtone != null ? ringtone.getTitle(getActivity()) : "");
                    NotificationHelper.setSoundUri(pickedUri);
                } else {
                    preference.setSummary("");
                    NotificationHelper.setSoundUriFromString("");
                }
            }
        }

        /**
         * From Android O on, the sound belongs to the notification channel. This opens the system
         * settings page for the "hala_notif" channel of this package instead of a picker, and its
         * result only triggers a re-read of the channel.
         */
        private boolean onChannelSettingsClick(ActivityResultLauncher<Intent> actLauncher, androidx.preference.Preference preference) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "hala_notif");
            actLauncher.launch(intent);
            return true;
        }

        /**
         * Codes from the account screen: 1 is passed on to this activity's caller and closes
         * settings, the same result that logout gives, and 167 opens a feedback email. Any other
         * code, a null result or a detached fragment does nothing.
         */
        private void onAccountResult(ActivityResult result) {
            Activity a = getActivity();
            if (a == null || result == null) return;
            int code = result.getResultCode();
            if (code == 1) {
                a.setResult(1);
                a.finish();
            } else if (code == 167) {
                ChatDataHelper.sendFeedbackEmail(a);
            }
        }

        private boolean onAccountClick(ActivityResultLauncher<Intent> actLauncher, androidx.preference.Preference preference) {
            actLauncher.launch(new Intent(getActivity(), SettingsAccountNewActivity.class));
            // Called right after launch, so the slide transition applies to the opening of the
            // account screen.
            NavTransitions.overrideSlideTransition(getActivity());
            return true;
        }

        private boolean onClearHistoryClick(androidx.preference.Preference preference) {
            FragmentActivity a = getActivity();
            // Asks for confirmation first; only "yes" clears, using the activity captured when the
            // item was clicked.
            new MessageAlertBuilder(a, 1)
                    .setTitle(R.string.title_select_action)
                    .setMessage(R.string.title_clear_history)
                    .setPositiveButton(R.string.yes, (d, w) -> onClearHistoryConfirm(a, d, w))
                    .setNegativeButton(R.string.no, (d, w) -> onClearHistoryCancel(d, w))
                    .show();
            return true;
        }

        private boolean onLogoutClick(androidx.preference.Preference preference) {
            // Logout uses the shared handler, which shows the confirmation and runs the background
            // cleanup.
            dispatchPreferenceClick(getActivity(), "pre_logout");
            return true;
        }

        private boolean onBlockListClick(androidx.preference.Preference preference) {
            startActivity(new Intent(getActivity(), BlockListActivity.class));
            return true;
        }

        private boolean onAboutClick(androidx.preference.Preference preference) {
            startActivity(new Intent(getActivity(), HalaAboutActivity.class));
            NavTransitions.overrideSlideTransition(getActivity());
            return true;
        }

        /**
         * Only attached before Android O. Turning the option on plays the vibration pattern once
         * as a preview.
         */
        private boolean onVibrateChange(androidx.preference.Preference preference, Object d) {
            Boolean on = (Boolean) d;
            NotificationHelper.setVibrate(on);
            if (on) Util.vibratePattern(getContext());
            return true;
        }

        /**
         * Reads the current sound of the "hala_notif" channel, creating the channel if it is
         * absent. It then shows the sound's title and copies the URI into NotificationHelper, so
         * the app's stored sound matches what the user chose in system settings. A
         * SecurityException while reading the ringtone is printed and leaves the summary as it
         * was, and a null sound blanks the summary.
         */
        private void updateChannelRingtoneSummary(androidx.preference.Preference preference, Object d) {
            Uri soundUri = SettingsNewActivity.getChannelSound(getContext(), "hala_notif");
            if (soundUri != null) {
                try {
                    final Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
                    preference.setSummary(ringtone != null ? ringtone.getTitle(getActivity()) : "");
                    NotificationHelper.setSoundUri(soundUri);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            } else {
                preference.setSummary("");
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            findPreference("pre_hide_keyboard").setOnPreferenceChangeListener((p, d) -> onHideKeyboardChange(p, d));
            findPreference("pre_feedback").setOnPreferenceClickListener((p) -> this.onFeedbackClick(p));
            findPreference("pre_notify").setOnPreferenceChangeListener((p, d) -> this.onNotifyChange(p, d));
            final androidx.preference.Preference preSilent = findPreference("pre_silent_period");
            preSilent.setSummary(formatSilentPeriod(getContext()));
            // Launchers are registered in onViewCreated, before the fragment is started, as the
            // result API requires; registering them later would throw.
            ActivityResultLauncher<Intent> silentPeriodSettingsResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (res) -> this.onSilentPeriodResult(preSilent, res));
            preSilent.setOnPreferenceClickListener((p) -> this.onSilentPeriodClick(silentPeriodSettingsResult, p));

            final androidx.preference.Preference preSound = findPreference("pre_sound_new");
            // Before Android O the app keeps its own sound and picks it with the system picker;
            // from O on, the sound is edited in the channel's system settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ActivityResultLauncher<Intent> ringtonePickerResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (res) -> this.onRingtoneResult(preSound, res));
                preSound.setOnPreferenceClickListener((p) -> onRingtoneClick(ringtonePickerResult, p));
            } else {
                // Each return from the channel settings screen re-reads the channel sound.
                MutableLiveData<Object> liveResult = new MutableLiveData<>();
                // This first post makes the observer run once the view is started, so the summary
                // is filled on first display without a click.
                liveResult.postValue(new Object());
                // Each return from the channel screen posts again, and the observer re-reads the
                // channel sound.
                ActivityResultLauncher<Intent> channelSettingsResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (res) -> liveResult.postValue(new Object()));
                preSound.setOnPreferenceClickListener((p) -> this.onChannelSettingsClick(channelSettingsResult, p));
                // Bound to the view's lifecycle, so updates arrive only while the view is started
                // and stop when it is destroyed.
                liveResult.observe(getViewLifecycleOwner(), (d) -> updateChannelRingtoneSummary(preSound, d));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, vibration is set on the notification channel, so this
                // checkbox is hidden there.
                findPreference("pre_vibrate").setVisible(false);
            } else {
                findPreference("pre_vibrate").setOnPreferenceChangeListener((p, d) -> onVibrateChange(p, d));
            }
            findPreference("pre_block_list").setOnPreferenceClickListener((p) -> this.onBlockListClick(p));
            final ActivityResultLauncher<Intent> accountActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (res) -> this.onAccountResult(res));
            findPreference("pre_account").setOnPreferenceClickListener((p) -> this.onAccountClick(accountActivityResult, p));
            findPreference("pre_clear_history").setOnPreferenceClickListener((p) -> this.onClearHistoryClick(p));
            findPreference("pre_logout").setOnPreferenceClickListener((p) -> this.onLogoutClick(p));
            final androidx.preference.Preference preAbout = findPreference("pre_about");
            // The title is set in code, replacing the one the XML gives.
            preAbout.setTitle(R.string.about_hala);
            preAbout.setOnPreferenceClickListener((p) -> this.onAboutClick(p));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String s) {
            // When the root key s is non-null, the library inflates only the sub-screen with that
            // key.
            setPreferencesFromResource(R.xml.preferences_compat, s);
        }
    }

    /**
     * Older settings UI built on the framework preference classes from R.xml.preferences. onCreate
     * fills in summaries and listeners, onPreferenceChange applies new values, and every clicked
     * key goes to dispatchPreferenceClick. The activity's onActivityResult updates this fragment
     * after the silent-period and account screens return.
     */
    public static class SettingsLegacyFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Static, so it can set up any PreferenceScreen holding these keys with any change
         * listener. With nothing stored, the sound summary uses the system default notification
         * URI. A ringtone that cannot be resolved, or one without a title, gives an empty summary,
         * and any exception in the sound step is printed while the remaining setup still runs.
         */
        public static void initPreferences(Activity a, PreferenceScreen preferenceScreen, Preference.OnPreferenceChangeListener pref) {
            final Preference pref_sound = (RingtonePreference) preferenceScreen.findPreference("pre_sound");
            try {
                pref_sound.setOnPreferenceChangeListener(pref);
                String uri = pref_sound.getSharedPreferences().getString("pre_sound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                if (uri != null) {
                    Uri suri = Uri.parse(uri);
                    if (suri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(a, suri);
                        if (ringtone != null && ringtone.getTitle(a) != null) {
                            pref_sound.setSummary(ringtone.getTitle(a));
                        } else {
                            pref_sound.setSummary("");
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            CheckBoxPreference pref_vibrate = (CheckBoxPreference) preferenceScreen.findPreference("pre_vibrate");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later, the vibrate checkbox is removed from its parent group
                // rather than hidden.
                pref_vibrate.getParent().removePreference(pref_vibrate);
            } else {
                pref_vibrate.setOnPreferenceChangeListener(pref);
            }
            CheckBoxPreference pref_hideKeyb = (CheckBoxPreference) preferenceScreen.findPreference("pre_hide_keyboard");
            pref_hideKeyb.setOnPreferenceChangeListener(pref);
            final CheckBoxPreference pref_notify = (CheckBoxPreference) preferenceScreen.findPreference("pre_notify");
            pref_notify.setOnPreferenceChangeListener(pref);
            // OptionStore holds the true value of this flag; the checkbox is set only when it
            // disagrees.
            boolean notify = OptionStore.isExitClearLoc(a);
            if (notify != pref_notify.isChecked()) {
                pref_notify.setChecked(notify);
            }
            updateSilentPeriodSummary(a, (PreferenceScreen) preferenceScreen.findPreference("pre_silent_period"));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            initPreferences(getActivity(), preferenceScreen, this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();
            if (key.equals("pre_sound")) {
                final String stringValue = (String) newValue;
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(stringValue));
                if (ringtone != null) {
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } else {
                    preference.setSummary("None");
                }
                NotificationHelper.setSoundUriFromString(stringValue);
                return true;

            } else if (key.equals("pre_vibrate")) {
                Boolean on = (Boolean) newValue;
                NotificationHelper.setVibrate(on);
                if (on) {
                    Util.vibratePattern(getActivity());
                }
                return true;
            } else if (key.equals("pre_hide_keyboard")) {
                OptionStore.setActive((Boolean) newValue);
                return true;
            } else if (key.equals("pre_notify")) {
                OptionStore.setExitClearLoc(getActivity(), (Boolean) newValue);
                return true;
            }
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            final SettingsNewActivity a = (SettingsNewActivity) getActivity();
            dispatchPreferenceClick(a, preference.getKey());
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    private static void noOp(DialogInterface d, int n) {
    }

    /**
     * Central click handler. Keys must match exactly, and unknown keys do nothing. Screens opened
     * with startActivityForResult report back to the host's onActivityResult under 1501 for the
     * silent period and 1502 for the account screen.
     */
    private static void handlePreferenceClick(final Activity a, final String key) {
        if (key.equals("pre_clear_history")) {
            new MessageAlertBuilder(a, 1)
                    .setTitle(R.string.title_select_action)
                    .setMessage(R.string.title_clear_history)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int n) {
                            // Same steps as onClearHistoryConfirm: clear the history, show a
                            // toast, set result 168.
                            ChatDataHelper.clearChatHistory(a, null);
                            Util.showLongToastRes(a, R.string.history_cleared);
                            a.setResult(168);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int n) {
                        }
                    })
                    .show();
        } else if (key.equals("pre_logout")) {
            // Logout confirmation. "Yes" shows a wait dialog and does the cleanup on a new thread,
            // away from the main thread. It then posts back to the main thread, because the dialog
            // and finish must be handled there.
            new AlertDialog.Builder(a)
                    .setTitle(R.string.logout_account)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ChatDataHelper.showWaitingDialog(a, R.string.please_wait);
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final IMWrapper imw = IMWrapper.getInstance();
                                    // Without an IMWrapper instance nothing is cleared; the wait
                                    // dialog is dismissed and the screen stays open.
                                    if (imw != null) {
                                        // Cancels notifications, clears stored options, recent
                                        // records and the in-memory gift and theme caches, then
                                        // signs out through AuthUI.
                                        NotificationHelper.cancelAllNotifications(a);
                                        IMWrapper.getUserKey();
                                        OptionStore.getLaunchCount(a);
                                        OptionStore.clearData(a);
                                        ChatDataHelper.deleteRecentRecords(a, null);
                                        GiftListRequest.gifts.clear();
                                        ThemeHelper.clearCache();
                                        AuthUI.getInstance().signOut(a);

                                        LogUtil.logInfo("SettingsActivity", "All logout");
                                        a.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                ChatDataHelper.dismissWaitingDialog();
                                                // Result 1 tells the caller the user logged out,
                                                // before this screen closes.
                                                a.setResult(1);
                                                a.finish();
                                            }
                                        });
                                    } else {
                                        a.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                ChatDataHelper.dismissWaitingDialog();
                                            }
                                        });
                                    }
                                }
                            }).start();

                        }
                    })
                    .setNegativeButton(R.string.no, (d, n) -> noOp(d, n)).create().show();

        } else if (key.equals("pre_block_list")) {
            a.startActivity(new Intent(a, BlockListActivity.class));
            NavTransitions.overrideSlideTransition(a);
        } else if (key.equals("pre_select_country_code")) {
            // Dialog id 2 is the country-code list built in onCreateDialog.
            a.showDialog(2);
        } else if (key.equals("pre_feedback")) {
            ChatDataHelper.sendFeedbackEmail(a);
        } else if (key.equals("pre_silent_period")) {
            a.startActivityForResult(new Intent(a, SilentPeriodActivity.class), 1501);
        } else if (key.equals("pre_account")) {
            a.startActivityForResult(new Intent(a, SettingsAccountNewActivity.class), 1502);
            NavTransitions.overrideSlideTransition(a);
        } else if (key.equals("pre_about")) {
            a.startActivity(new Intent(a, AboutActivity.class));
            NavTransitions.overrideSlideTransition(a);
        }
    }

    /**
     * Writes the four values of the stored time window as "HH:MM - HH:MM" and pads each value
     * below 10 with one zero; for {9, 5, 22, 30} the summary is "09:05 - 22:30". A null window
     * gives an empty summary, and the array needs at least four entries.
     */
    public static void updateSilentPeriodSummary(Activity a, PreferenceScreen pre) {
        final int[] times = OptionStore.getTimeWindow(a);
        if (times != null) {
            StringBuilder summary = new StringBuilder();
            if (times[0] < 10) {
                summary.append("0");
            }
            summary.append(times[0]);
            summary.append(":");
            if (times[1] < 10) {
                summary.append("0");
            }
            summary.append(times[1]).append(" - ");

            if (times[2] < 10) {
                summary.append("0");
            }
            summary.append(times[2]);
            summary.append(":");
            if (times[3] < 10) {
                summary.append("0");
            }
            summary.append(times[3]);
            pre.setSummary(summary.toString());
        } else {
            pre.setSummary("");
        }
    }

    /**
     * Package-visible entry point, so the nested fragments and other classes in this package can
     * reach the private handler.
     */
    static void dispatchPreferenceClick(Activity a, String key) {
        handlePreferenceClick(a, key);
    }

    static Uri getChannelSound(Context context, String channelId) {
        return getOrCreateChannelSound(context, channelId);
    }

    /**
     * Static form of the legacy change handling for callers outside the fragment; it always
     * returns true, so every change is stored.
     */
    public static boolean handlePreferenceChange(Activity a, Preference preference, Object newValue) {
        final String key = preference.getKey();
        if (key.equals("pre_sound")) {
            final String stringValue = (String) newValue;
            final Ringtone ringtone = RingtoneManager.getRingtone(a, Uri.parse(stringValue));
            if (ringtone != null) {
                preference.setSummary(ringtone.getTitle(a));
            } else {
                preference.setSummary("None");
            }
            NotificationHelper.setSoundUriFromString(stringValue);
        } else if (key.equals("pre_vibrate")) {
            Boolean on = (Boolean) newValue;
            NotificationHelper.setVibrate(on);
            if (on) {
                Util.vibratePattern(a);
            }
        } else if (key.equals("pre_hide_keyboard")) {
            OptionStore.setActive((Boolean) newValue);
        } else if (key.equals("pre_notify")) {
            OptionStore.setExitClearLoc(a, (Boolean) newValue);
        }
        return true;
    }

    /**
     * Builds the same text as updateSilentPeriodSummary but returns it, for the compat fragment,
     * whose preference class is not the framework PreferenceScreen; for {7, 0, 8, 15} it returns
     * "07:00 - 08:15".
     */
    public static String formatSilentPeriod(Context ctx) {
        final int[] times = OptionStore.getTimeWindow(ctx);
        if (times != null) {
            final StringBuilder summary = new StringBuilder();
            if (times[0] < 10) {
                summary.append("0");
            }
            summary.append(times[0]);
            summary.append(":");
            if (times[1] < 10) {
                summary.append("0");
            }
            summary.append(times[1]).append(" - ");

            if (times[2] < 10) {
                summary.append("0");
            }
            summary.append(times[2]);
            summary.append(":");
            if (times[3] < 10) {
                summary.append("0");
            }
            summary.append(times[3]);
            return summary.toString();

        } else {
            return "";
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 1501 comes from the silent period screen; only RESULT_OK refreshes the summary held by
        // the legacy fragment.
        if (requestCode == 1501) {
            if (resultCode == Activity.RESULT_OK) {
                final PreferenceScreen pref = (PreferenceScreen) settingsFragment.findPreference("pre_silent_period");
                updateSilentPeriodSummary(SettingsNewActivity.this, pref);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1502) {
            // Code 1 from the account screen is passed on to this activity's caller and closes
            // settings.
            if (resultCode == 1) {
                setResult(1);
                finish();
            } else if (resultCode == 167) {
                // Code 167 replays a click on the feedback item through the legacy fragment, whose
                // click handler sends the feedback email.
                final Preference pref = settingsFragment.findPreference("pre_feedback");
                final PreferenceScreen prescreen = (PreferenceScreen) settingsFragment.findPreference("pre_total");
                settingsFragment.onPreferenceTreeClick(prescreen, pref);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View v = ThemeHelper.inflateThemed(this, R.layout.layout_settings_new);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        ChatListBinder.applyInsetsTo(v, toolbar);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty; otherwise two would be stacked.
        if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new SettingsCompatFragment(), "settings").commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Delegates to the two-argument form, so both framework entry points build the same
        // dialogs.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only id 2 builds a dialog; every other id returns null.
        switch (id) {
            case 2:

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.select_country_code)
                        .setItems(R.array.entryvalues_country_code, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // which indexes the same array shown as the dialog's items, so
                                    // the code matches the tapped row.
                                    String[] countryCodes = getResources().getStringArray(R.array.entryvalues_country_code);
                                    String countryCode = countryCodes[which];
                                    // When a current location exists, its coordinates and address
                                    // go with the chosen code; otherwise -1.0 coordinates and
                                    // empty strings are used. Any exception, such as getInstance
                                    // returning null, is logged.
                                    final MyLocation loc = IMWrapper.getInstance().getLocation();
                                    if (loc != null) {
                                        new MyLocation(loc.latitude, loc.longitude, countryCode, loc.district, loc.address);
                                    } else {
                                        new MyLocation(-1.0, -1.0, countryCode, "", "");
                                    }
                                } catch (Exception ex) {
                                    LogUtil.logError("SettingsActivity", "ERROR in getCountryCode list");
                                }
                            }
                        }).create();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen with the app's transition instead of going to a parent
                // activity.
                NavTransitions.finishWithTransition(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts arrive only while the screen
        // is visible; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must pair with the registration in onStart; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(receiver);
    }
}
