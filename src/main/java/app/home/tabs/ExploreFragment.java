/*
 * Shows the explore tab, a set of tiles that open VIP purchase, other apps by package name, a game
 * list dialog and the voice mate. Most tiles share one onClick switch keyed by view id, while the
 * voice mate tile has its own handler. After the view is created, a posted task sets the root's
 * top padding to the main page's header height. On every resume of the view, messaging permission
 * from IMWrapper decides whether the first child and every child from index 4 on are shown or
 * hidden.
 */
package app.home.tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.weldadex.GameListDialog;
import app.match.Navigator;

import app.util.LogUtil;
import app.util.Util;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import live.hala.HalaActivity;
import live.hala.R;

import ui.BuyVipDialogs;

public class ExploreFragment extends Fragment implements View.OnClickListener {
    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These ids all go through the onClick switch below; voice_mate is wired separately to its
        // own method.
        view.findViewById(R.id.vip).setOnClickListener(this);
        view.findViewById(R.id.sayhi).setOnClickListener(this);
        view.findViewById(R.id.aha).setOnClickListener(this);
        view.findViewById(R.id.aloha).setOnClickListener(this);
        view.findViewById(R.id.play_games).setOnClickListener(this);
        view.findViewById(R.id.meetya).setOnClickListener(this);
        view.findViewById(R.id.voice_mate).setOnClickListener(this::onVoiceMateClicked);

        // Posted so it runs after onViewCreated returns, when getView() gives this root.
        view.post(this::applyStatusBarPadding);
        // Bound to the view lifecycle, so the observer goes away with the view; the view captured
        // here is the root passed in.
        getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (owner, state) -> updateVisibility(view, owner, state));
    }

    private void onVoiceMateClicked(View view) {
        // Opens the voice mate with false, where the contacts tab passes true for its buddy entry.
        Navigator.openVoiceMate(getActivity(), false);
    }

    private void applyStatusBarPadding() {
        try {
            // Only the top padding is replaced, for example a header height of 72 gives a top
            // padding of 72 with left, right and bottom kept; any failure is printed and the
            // padding is left unchanged.
            int statusBarHeight = ((HalaActivity) getActivity()).getMainPage().getHeaderHeight();

            View rootView = this.getView();
            int paddingLeft = rootView.getPaddingLeft();
            int paddingTop = statusBarHeight;

            int paddingRight = rootView.getPaddingRight();
            int paddingBottom = rootView.getPaddingBottom();

            rootView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateVisibility(View v, LifecycleOwner owner, Lifecycle.Event state) {
        if (state.equals(Lifecycle.Event.ON_RESUME)) {
            final boolean sayHiExists = IMWrapper.isMessagingAllowed(getContext());

            ViewGroup vg = (ViewGroup) v;
            // The root must be a ViewGroup; child 0 and children from index 4 up change together,
            // children 1 to 3 are never touched, so with seven children 0, 4, 5 and 6 are
            // switched.
            vg.getChildAt(0).setVisibility(sayHiExists ? View.GONE : View.VISIBLE);
            for (int i=4, l=vg.getChildCount(); i<l; i++) {
                vg.getChildAt(i).setVisibility(sayHiExists ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatch is by view id; voice_mate never reaches this switch.
        switch (view.getId()) {
            case R.id.vip:
                // Users who are already VIP get a toast instead of the purchase dialog.
                if (ChatDataHelper.isVip(getActivity())) {
                    Util.showLongToastRes(getActivity(), R.string.vip_already);
                } else {
                    BuyVipDialogs.show(getActivity());
                }
                break;
            case R.id.sayhi:
                launchPlugin(getActivity(), "com.velbetro.sayhi");
                break;
            case R.id.aha:
                launchPlugin(getActivity(), "live.aha.n");
                break;
            case R.id.aloha:
                launchPlugin(getActivity(), "live.alohanow");
                break;
            case R.id.play_games:
                GameListDialog.show(getActivity());
                break;
            case R.id.meetya:
                launchPlugin(getActivity(), "app.meetya.hi");
                break;
        }
    }

    /**
     * When the package has no launch intent, or starting it throws, the catch logs the error and
     * opens the package's market page instead.
     */
    private static void launchPlugin(Activity activity, String packageName) {
        try {
            PackageManager pm = activity.getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(packageName);
            // The launch goes into a new task, and single-top keeps a copy already on top from
            // being stacked again.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The slide animation is mirrored for right-to-left layouts: in from the left and out
            // to the right, otherwise in from the right and out to the left.
            ContextCompat.startActivity(activity, launch, Util.isRtlLayout(activity) ? ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_left,
                    R.anim.slide_out_right).toBundle() :
                    ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        } catch (Exception ex) {
            LogUtil.logErrorWithException("ExploreFragmentX", "ERROR in launchPlugin", ex);
            ChatDataHelper.openMarketUrl(activity, packageName);
        }
    }

}
