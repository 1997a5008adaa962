/*
 * Hosts the account settings screen and the dialog chains behind its preferences. A preference
 * fragment turns clicks into showDialog ids, and buildDialog maps id 33 to the delete-account flow
 * and id 1932 to clearing all local data. The delete flow runs from a confirm dialog to a reason
 * list, a reason dialog, ReasonSubmitListener and deleteAccount, whose server callback updates
 * AccountViewModel on the UI thread. Clearing data runs on a worker thread and finishes the
 * activity with result 1. The order of the reason list, the switch in showReasonDialog and the
 * index checks in FinishOnClickListener must stay aligned.
 */
package com.velbetro.sayhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.chat.NotificationHelper;
import app.chat.OptionStore;
import app.chat.ServerUrls;
import common.customview.MessageAlertBuilder;
import app.theme.ThemeHelper;
import app.chat.ui.ChatListBinder;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import java.io.File;

import live.hala.R;

@SuppressLint("NewApi")
public class SettingsAccountNewActivity extends SwipeActionBarActivity {


    /**
     * Holds the screen-password flag as LiveData, read from and written to OptionStore's
     * accept-delete option.
     */
    public static class AccountViewModel extends ViewModel {
        public static AccountViewModel getInstance(@NonNull FragmentActivity activity) {
            // The provider is scoped to the activity, so onCreate and the delete callback get the
            // same instance while the activity lives, including across configuration changes.
            return new ViewModelProvider(activity).get(AccountViewModel.class);
        }

        private MutableLiveData<Boolean> screenPasswordState = new MutableLiveData<>();

        /**
         * postValue lets this run from any thread, but observers see the value later on the main
         * thread, not when this returns.
         */
        public void loadState(@NonNull Activity activity) {
            screenPasswordState.postValue(OptionStore.isAcceptDelete(activity));
        }

        /**
         * The option is stored before the value is posted, so the stored option and the LiveData
         * end at the same value.
         */
        public void setScreenPassword(@NonNull Activity activity, boolean v) {
            OptionStore.setAcceptDelete(activity, v);
            screenPasswordState.postValue(v);
        }
    }

    /**
     * Entry point for ReasonSubmitListener, which calls it only with a trimmed, non-empty reason.
     */
    static void deleteAccount(FragmentActivity activity, String reason) {
        requestDeleteAccount(activity, reason);
    }

    /**
     * Builds the managed dialogs for showDialog. The framework keeps a created dialog per id and
     * reuses it, so each builder runs once per id for an activity instance.
     */
    public static Dialog buildDialog(final FragmentActivity fa, int id, final Bundle args) {
        switch (id) {
            case 33:
                // Yes moves on to the list of deletion reasons. No only closes the dialog, since
                // AlertDialog buttons dismiss it on click.
                return new AlertDialog.Builder(fa)
                        .setTitle(R.string.delete_account)
                        .setMessage(R.string.delete_account_warning)
                        .setPositiveButton(R.string.yes, (dialog, which) -> showReasonSelection(fa, dialog, which))
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        }).create();
            case 1932:
                // The wait dialog is shown on the UI thread before the work moves to a background
                // thread, and both branches below dismiss it.
                return new AlertDialog.Builder(fa)
                        .setTitle(R.string.title_clear_all_data)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final FragmentActivity activity = fa;
                                ChatDataHelper.showWaitingDialog(activity, R.string.please_wait);

                                new Thread(new Runnable() {


                                    @Override
                                    public void run() {
                                        // Without an IMWrapper instance nothing is cleared: only
                                        // the wait dialog is removed and the activity stays open.
                                        if (IMWrapper.getInstance() != null) {
                                            OptionStore.getLaunchCount(activity);
                                            OptionStore.clearData(activity);
                                            NotificationHelper.cancelAllNotifications(activity);

                                            ChatDataHelper.clearChatHistory(activity, null);
                                            ChatDataHelper.clearBuddies(activity);
                                            ChatDataHelper.deleteChatById(activity.getContentResolver(), null);

                                            // The data directory is wiped as a whole. A failure is
                                            // logged, and the steps below still run, so the
                                            // directories are recreated either way.
                                            final File root = new File(ServerUrls.dataDir);
                                            if (root.exists() && root.isDirectory()) {
                                                try {
                                                    Util.deleteRecursively(root);
                                                } catch (Exception xe) {
                                                    LogUtil.logErrorWithException("SettingsAccAct", "ERROR in deleteRecursive", xe);
                                                }
                                            }
                                            // Both paths are recreated after the wipe, the base
                                            // directory first.
                                            Util.createDirIfNeeded(ServerUrls.baseDir);
                                            Util.createDirIfNeeded(ServerUrls.dataDir);

                                            // UI changes go back to the main thread, and finish
                                            // runs only after all the clearing above has
                                            // completed.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatDataHelper.dismissWaitingDialog();
                                                    // result code 1: all data was cleared
                                                    activity.setResult(1);
                                                    activity.finish();
                                                }
                                            });

                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatDataHelper.dismissWaitingDialog();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).create();
            // For an unknown id no dialog is built, so showDialog shows nothing.
            default:
                return null;
        }
    }

    /**
     * Sends the deletion request and reason through IMWrapper. runOnUiThread moves the callback's
     * handling to the UI thread, or runs it at once if it is already there.
     */
    private static void requestDeleteAccount(final FragmentActivity activity, String reason) {
        IMWrapper.getInstance().deleteAccount(activity, new TaskCallback.TaskCallbackStub() {
            @Override
            public void onTaskResult(final int result, final String description) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Result 0 counts as success: the view model sets the screen-password
                            // flag to true, which also stores it, and a done toast is shown. Any
                            // other result shows the server's description, or nothing when that is
                            // null or empty.
                            if (result == 0) {

                                final AccountViewModel vm = AccountViewModel.getInstance(activity);
                                vm.setScreenPassword(activity, true);
                                Util.showLongToastRes(activity, R.string.delete_account_done);
                            } else {
                                if (description != null && description.length() > 0) {
                                    Util.showLongToast(activity, description);
                                }
                            }
                        } catch (Exception e) {
                            // An exception in the handling is logged and kept from leaving the
                            // runnable.
                            LogUtil.logExceptionOnly(getClass(), e);
                        }
                    }
                });
            }
        }, reason);
    }

    /**
     * which is the index picked from showReasonSelection's six options. Picking the fourth reason
     * gives 3, the reason-4 explanation and a Feedback button. Picking the sixth gives 5, the
     * default branch, a blank explanation and a Feedback button. FinishOnClickListener sets result
     * 167 for exactly those indices, so the Feedback label and that result code go together.
     */
    private static void showReasonDialog(FragmentActivity activity, DialogInterface unused, int which) {
        final String explain;
        final String nmegative;
        switch (which) {
            // Indices 0, 1, 2 and 4 share one explanation and a Return back button, which only
            // finishes the activity.
            case 0:
                explain = activity.getString(R.string.delete_account_reason1_2_explain);
                nmegative = activity.getString(R.string.return_back);
                break;
            case 1:
                explain = activity.getString(R.string.delete_account_reason1_2_explain);
                nmegative = activity.getString(R.string.return_back);
                break;
            case 2:
                explain = activity.getString(R.string.delete_account_reason1_2_explain);
                nmegative = activity.getString(R.string.return_back);
                break;
            case 3:
                explain = activity.getString(R.string.delete_account_reason4_explain);
                nmegative = activity.getString(R.string.feedback);
                break;
            case 4:
                explain = activity.getString(R.string.delete_account_reason1_2_explain);
                nmegative = activity.getString(R.string.return_back);
                break;
            default:
                explain = "";
                nmegative = activity.getString(R.string.feedback);
                break;
        }

        // Inflated with no parent because the AlertDialog takes the view; the layout must contain
        // tv_title and et.
        final View v = LayoutInflater.from(activity).inflate(R.layout.delete_account, null);
        final TextView tv = v.findViewById(R.id.tv_title);
        tv.setText(explain);
        final EditText et = v.findViewById(R.id.et);

        // ReasonSubmitListener gets the EditText itself and reads it only when clicked. The
        // negative button finishes the activity. Either button closes the dialog, so an empty
        // reason ends with a toast and no deletion.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_account)
                .setView(v)
                .setPositiveButton(R.string.delete_account, new ReasonSubmitListener(et, activity))
                .setNegativeButton(nmegative, new FinishOnClickListener(which, activity))
                .create().show();

    }

    /**
     * The extra parameters match the positive-button listener, so that lambda can pass its
     * arguments straight through.
     */
    private static void showReasonSelection(FragmentActivity fa, DialogInterface unusedDi, int unusedWhich) {
        // Array order defines the indices used by showReasonDialog and FinishOnClickListener.
        // Reordering or inserting entries shifts the text and result code each reason gets.
        final String[] options = new String[]{
                fa.getString(R.string.delete_account_reason1),
                fa.getString(R.string.delete_account_reason2),
                fa.getString(R.string.delete_account_reason3),
                fa.getString(R.string.delete_account_reason4),
                fa.getString(R.string.delete_account_reason5),
                fa.getString(R.string.delete_account_reason6),
        };

        new MessageAlertBuilder(fa, 1, true)
                .setTitle(R.string.title_select_action)
                .setItems(options, (dialog, which) -> showReasonDialog(fa, dialog, which))
                .show();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root = ThemeHelper.inflateThemed(this, R.layout.layout_settings_new);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ChatListBinder.applyInsetsTo(root, toolbar);

        // loadState posts the stored option, so observers get the current flag when the screen
        // first shows.
        final AccountViewModel viewModel = AccountViewModel.getInstance(SettingsAccountNewActivity.this);
        viewModel.loadState(this);

        // After recreation the fragment manager restores the existing fragment into R.id.content,
        // so adding one only when none is found avoids a second copy.
        final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new SettingsFragment()).commit();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Both overloads hand off to buildDialog, so showDialog with or without a Bundle yields
        // the same dialogs.
        return buildDialog(this, id, args);
    }

    /**
     * The same dialogs for a host that asks by id alone (Robolectric's showDialog does).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return buildDialog(this, id, null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The up arrow finishes the screen with NavTransitions' transition and consumes the event.
        // Other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Shows preferences_account, with three click handlers that open dialogs on the host activity
     * or start another activity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_account, rootKey);
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            // Each key must exist in preferences_account, since findPreference's result is used
            // without a null check.
            findPreference("pre_clear_all_data")
                    .setOnPreferenceClickListener(SettingsFragment.this::onClearAllDataClick);

            findPreference("pre_screen_password")
                    .setOnPreferenceClickListener(SettingsFragment.this::onScreenPasswordClick);

            findPreference("pre_delete_account")
                    .setOnPreferenceClickListener(SettingsFragment.this::onDeleteAccountClick);
        }

        /**
         * Opens the delete-account confirmation as a managed dialog on the host activity.
         * Returning true marks the click as handled.
         */
        private boolean onDeleteAccountClick(Preference unused) {
            // 33 must match the delete-account case in buildDialog.
            getActivity().showDialog(33);
            return true;
        }

        private boolean onClearAllDataClick(Preference unused) {
            // 1932 must match the clear-all-data case in buildDialog.
            getActivity().showDialog(1932);
            return true;
        }

        private boolean onScreenPasswordClick(Preference unused) {
            // Starts ScreenPasswordActivity and passes this preference's key as an extra.
            final Intent intent = new Intent(getActivity(), ScreenPasswordActivity.class);
            intent.putExtra("live.aha.dt7", "pre_screen_password");
            startActivity(intent);
            return true;
        }
    }
}
