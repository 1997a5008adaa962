/*
 * Static helpers for activity transitions, back handling, the loading animation and opening
 * profile, chat and group screens. Each screen opener starts its target for a result with a fixed
 * request code, then applies the slide transition, which is mirrored for right-to-left layouts.
 * The loading animation keeps static state: lastStyle keeps random picks from repeating, and
 * animIndex counts taps across all animation views. Opening a profile by name tries the local
 * buddy lookup first, then a server fetch, and when offline queues a ProfileOpener that fetches
 * later.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatGroupActivity;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;
import com.velbetro.sayhi.profile.ProfileGroupActivity;
import com.velbetro.sayhi.profile.ProfileOthersNewActivity;

import common.customview.CircleProgressView;
import common.customview.RelaxAnimView;

import callback.ActionListener;

import chat.model.Buddy;

import java.util.Random;

import live.hala.R;
import live.hala.Tracking;
import live.hala.profile.HalaProfileOthersActivity;

public abstract class NavTransitions {

    /**
     * Seeded from uptime, so the random animation order differs between runs.
     */
    public static final Random random = new Random(SystemClock.uptimeMillis());
    /**
     * Index of the last randomly chosen animator; -1 means none yet, so the first pick may be any
     * of the four.
     */
    private static int lastStyle = -1;
    private static int spareStyle = -1;

    /**
     * Tap counter shared by every loading animation view. It is never reset, so a new view
     * continues the cycle where the last one stopped.
     */
    private static int animIndex;
    static int getAnimIndex() {
        return animIndex;
    }
    static void setAnimIndex(int i) {
        animIndex = i;
    }
    
    /**
     * Used after starting a screen: the new one slides in from the end side, which is the right in
     * left-to-right layouts and the left in RTL layouts.
     */
    public static void overrideSlideTransition(final Activity a) {

        if (Util.isRtlLayout(a)) {
            // slide from left to right
            a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            // slide from right to left
            a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public static void finishWithTransition(final Activity a) {
        finishWithTransition(a, false);
    }

    /**
     * Finishes after any shared-element transition runs. It then plays the zoom pair when zoomOut
     * is set, or else a slide opposite to the one in overrideSlideTransition.
     */
    public static void finishWithTransition(final Activity a, boolean zoomOut) {
        a.finishAfterTransition();
        if (zoomOut) {
            a.overridePendingTransition(R.anim.avatar_zoom_enter, R.anim.avatar_zoom_exit);
        } else if (Util.isRtlLayout(a)) {
            // slide from right to left
            a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            // slide from left to right
            a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Returns a value in [0, limit) that differs from exWal by moving a collision to the next
     * value with wrap-around. The result is not uniform: with exWal 1 and limit 4, a draw of 1
     * becomes 2, so 2 comes up half the time. An exWal outside the range, such as the initial -1,
     * never collides.
     */
    private static int pickDifferent(int exWal, int limit) {
        int v = random.nextInt(limit);
        if (v == exWal) {
            v = (v + 1) % limit;
        }
        return v;
    }

    private static RelaxAnimView.BackgroundAnimator nextAnimView(final Context context) {
        // Example: a last style of 3 and a draw of 3 give (3 + 1) % 4 = 0, the leaf animator.
        int i = pickDifferent(lastStyle, 4);
        lastStyle = i;
        return createAnimView(context, i);
    }

    /**
     * Indexes 0 to 2 pick the leaf, bouncing man and phone eye animators; 3 and any other value
     * fall through to the smoke animator.
     */
    private static RelaxAnimView.BackgroundAnimator createAnimView(final Context context, final int index) {
        switch (index) {
            case 0:
                return new RelaxAnimView.LeafAnimator(context);
            case 1:
                return new RelaxAnimView.BounceManAnimator(context);
            case 2:
                return new RelaxAnimView.PhoneEyeAnimator(context);
        }
        return new RelaxAnimView.SmokeAnimator(context);
    }


    /**
     * Lets a screen consume the back press before the default handling runs.
     */
    public interface BackInterceptor {
        boolean isBackHandled();
    }

    /**
     * Registers a callback, bound to the activity's lifecycle, that replaces the default back
     * behaviour. The interceptor gets the first chance. Otherwise a fragment back-stack entry is
     * popped, and only with an empty stack is the activity finished with a transition chosen by
     * type.
     */
    public static void handleBackPress(final FragmentActivity activity, final BackInterceptor interceptor, final int type) {
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (interceptor != null && interceptor.isBackHandled()) {
                    return;
                }
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    activity.finish();
                    try {
                        // Type 2 fades and type 3 keeps the system default. Type 1 and every other
                        // value use the same mirrored slide as finishWithTransition.
                        if (type == 2) {
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else if (type == 1) {
                            if (Util.isRtlLayout(activity)) {
                                // slide from right to left
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                // slide from left to right
                                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        } else if (type != 3) {
                            if (Util.isRtlLayout(activity)) {
                                // slide from right to left
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                // slide from left to right
                                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void clearTransition(final Activity activity) {
    }

    /**
     * Shows or hides the loading animation and progress bar. logoAnimView is either the
     * RelaxAnimView itself, with the bar looked up in the activity, or a container holding both. A
     * type of 0 or more picks a fixed animator; a negative type picks a random one. barColor and barBgColor
     * matter only for a CircleProgressView.
     */
    private static void bindLoadingAnim(final Activity activity, final View logoAnimView, boolean on, int type, int barColor, int barBgColor) {

        if (logoAnimView == null) {
            return;
        }
        final RelaxAnimView anim;
        final View progressBar;
        if (logoAnimView instanceof RelaxAnimView) {
            anim = (RelaxAnimView) logoAnimView;
            progressBar = activity.findViewById(R.id.progress_bar);
        } else {
            anim = (RelaxAnimView) logoAnimView.findViewById(R.id.logo_anim_view);
            progressBar = logoAnimView.findViewById(R.id.progress_bar);
        }
        if (anim == null) {
            return;
        }

        if (on) {
            final View bigIcon = logoAnimView.findViewById(R.id.iv_big_icon);
            // When a big icon is visible, the animation is stopped and hidden instead, but the
            // progress bar below is still shown.
            if (bigIcon != null && bigIcon.getVisibility() == View.VISIBLE) {
                anim.setAnimator(null);
                anim.setVisibility(View.INVISIBLE);
            } else {
                if (type >= 0) {
                    anim.setAnimator(createAnimView(activity, type));
                } else {
                    anim.setAnimator(nextAnimView(activity));
                }
                // Example: with animIndex at 0, the first tap makes it 1 and shows the bouncing
                // man. Further taps give the phone eye, the smoke and, at 4, the leaf again, the
                // same order as createAnimView indexes 1, 2, 3 and 0.
                anim.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = getAnimIndex();
                        i++;
                        setAnimIndex(i);
                        // each tap switches to the next of the four animations
                        if (i % 4 == 1) {
                            anim.setAnimator(new RelaxAnimView.BounceManAnimator(activity));
                        } else if (getAnimIndex() % 4 == 2) {
                            anim.setAnimator(new RelaxAnimView.PhoneEyeAnimator(activity));
                        } else if (getAnimIndex() % 4 == 3) {
                            anim.setAnimator(new RelaxAnimView.SmokeAnimator(activity));
                        } else {
                            anim.setAnimator(new RelaxAnimView.LeafAnimator(activity));
                        }
                    }
                });
                anim.setVisibility(View.VISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                // Only a CircleProgressView takes the colors and spins; any other bar is just made
                // visible.
                if (progressBar instanceof CircleProgressView) {
                    CircleProgressView cpv = (CircleProgressView) progressBar;
                    cpv.setColors(barColor, barBgColor);
                    cpv.startSpin();
                }
            }
        } else {
            // Clearing the animator and hiding the view stops the animation, and the bar is hidden
            // as well.
            anim.setAnimator(null);
            anim.setVisibility(View.INVISIBLE);
            if (progressBar != null) {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void showLoading(final Activity activity, final View logoAnimView) {

        // Type 2 always picks the phone eye animator, and the colors apply only to a
        // CircleProgressView bar.
        bindLoadingAnim(activity, logoAnimView, true, 2, 0xFF647F85, 0xFF82A5AC);
    }

    public static void hideLoading(final Activity activity, final View logoAnimView) {

        // The type and colors have no effect when hiding.
        bindLoadingAnim(activity, logoAnimView, false, -1, 0, 0);
    }

    /**
     * Opens the group profile under request code 1243, passing the group as a Parcelable extra and
     * the request id as a second extra.
     */
    public static void openGroupProfile(final Activity activity, Group group, int requestId,
                                                      View actionView, int color) {
        final Intent intent = new Intent(activity, ProfileGroupActivity.class);
        intent.putExtra("live.aha.dt", (Parcelable) group);

        intent.putExtra("live.aha.dt2", requestId);
        activity.startActivityForResult(intent, 1243);
        overrideSlideTransition(activity);
    }

    public static void openProfileByName(final Activity activity, final String name) {
        openProfileWithLookup(activity, name, 0);
    }

    /**
     * Opens the profile at once when the local lookup by name finds the buddy. Otherwise, when
     * connected, the buddy is fetched and opened only on error code 0 with a non-null buddy. When
     * offline, a ProfileOpener is queued on ServerStub to run that fetch later. A failed fetch
     * opens nothing and gives no feedback.
     */
    public static void openProfileWithLookup(final Activity activity, final String name, final int requestId) {
        final Buddy b = IMWrapper.getInstance().getBuddyByHiNo(activity, name);
        if (b != null) {
            openProfileWithSource(activity, b, requestId);
        } else if (ServerStub.isConnected()) {
            IMWrapper.getInstance().fetchBuddy(activity, name, new ActionListener() {
                @Override
                public void onResult(int errorCode, Buddy buddy) {
                    if (errorCode == 0 && buddy != null) {
                        openProfileWithSource(activity, buddy, requestId);
                    }
                }
            });
        } else {
            ServerStub.addPendingTask(new ProfileOpener(activity, name, requestId));
        }

    }

    public static void openProfile(final Activity activity, final Buddy b) {
        startOthersProfile(activity, b, 0, null, 0);
    }

    public static void openProfileWithSource(final Activity activity, final Buddy b, final int requestId) {
        startOthersProfile(activity, b, requestId, null, 0);
    }

    /**
     * Adds a color extra when color is 0 or more; -1 leaves it out. Results come back under
     * request code 155.
     */
    public static void openOthersProfile(final Activity activity, final Buddy b, final int requestId,
                                         int color) {
        Intent intent = new Intent(activity, HalaProfileOthersActivity.class);
        intent.putExtra("live.aha.dt", b.getBuddyId());
        intent.putExtra("live.aha.dt8", requestId);
        if (color > -1) {
            intent.putExtra("live.aha.dt5", color);
        }
        activity.startActivityForResult(intent, 155);
        overrideSlideTransition(activity);
    }

    /**
     * Shared by openProfile and openProfileWithSource, where openProfile passes request id 0.
     * Results come back under request code 155.
     */
    private static void startOthersProfile(Activity activity, Buddy b, int requestId, View actionView, int color) {
        Intent intent = new Intent(activity, HalaProfileOthersActivity.class);
        intent.putExtra("live.aha.dt", b.getBuddyId());
        intent.putExtra("live.aha.dt8", requestId);
        activity.startActivityForResult(intent, 155);
        overrideSlideTransition(activity);
    }

    /**
     * Tracking.resolveChatActivity chooses the target screen for the buddy, and the extra flag
     * marks launches from ProfileOthersNewActivity. Uses request code 1520.
     */
    public static void openTrackedProfile(final Activity activity, Buddy b) {
        Intent intent = new Intent(activity, Tracking.resolveChatActivity(b));
        intent.putExtra("live.aha.dt", b.getBuddyId());
        if (activity instanceof ProfileOthersNewActivity) {
            intent.putExtra("live.aha.dt7", true);
        }

        activity.startActivityForResult(intent, 1520);
        overrideSlideTransition(activity);
    }

    /**
     * Opens the group chat with the group as a Parcelable extra under request code 1517.
     */
    public static void openChatGroup(final Activity activity, Group g) {
        Intent i = new Intent(activity, ChatGroupActivity.class);
        i.putExtra("live.aha.dt", (Parcelable) g);
        activity.startActivityForResult(i, 1517);
        overrideSlideTransition(activity);
    }

}
