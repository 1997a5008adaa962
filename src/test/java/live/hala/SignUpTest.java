package live.hala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import common.customview.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.OptionStore;
import app.match.LoginManager;
import app.request.BaseRequest;
import app.request.BlockListRequest;
import app.request3.LoginReq;
import app.util.DeviceId;
import app.util.GcmRegistry;
import app.util.Util;

/** J1/J2/J3: the launcher, phone sign-up against the stand-in, and the main screen it lands on. */
@RunWith(StandInRunner.class)
public class SignUpTest {

  @Before
  public void noSessionYet() {
    // A session left by an earlier test in this JVM would let the login skip the request.
    LoginManager.getInstance(RuntimeEnvironment.getApplication()).disconnect(false);
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The launcher's first screen (sign-up), with the phone typed into its dialog and OK pressed. */
  private static Object[] signUp(String phone) {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("live.hala");
    ActivityController<HalaActivity> controller = Robolectric.buildActivity(HalaActivity.class, launch).setup();
    HalaActivity home = controller.get();
    ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(HalaFirstTimeLoginActivity.class.getName(), next.intent.getComponent().getClassName());
    Activity login = Robolectric.buildActivity(HalaFirstTimeLoginActivity.class, next.intent).setup().get();
    return new Object[] {controller, next, login, typeNumber(login, phone)};
  }

  /** The activities the screen started since the last look. */
  private static List<String> started(Activity screen) {
    List<String> names = new ArrayList<>();
    for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) names.add(i.getComponent().getClassName());
    return names;
  }

  /** The sign-up screen's button, the phone typed into its dialog and OK pressed. */
  private static AlertDialog typeNumber(Activity login, String phone) {
    login.findViewById(R.id.bt_login_phone_number).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(android.R.id.edit)).setText(phone);
    dialog.findViewById(R.id.bt_action).performClick();
    return dialog;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void launcherSignsUpAndShowsMainScreen() throws Exception {
    Object[] s = signUp("2025550123");
    ActivityController<HalaActivity> controller = (ActivityController<HalaActivity>) s[0];
    HalaActivity home = controller.get();
    Activity login = (Activity) s[2];
    waitFor(login::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    shadowOf(home).receiveResult(((ShadowActivity.IntentForResult) s[1]).intent,
        shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    // a new number (160, then the retry passing it): the support video call welcomes the account
    assertTrue(started(home).contains(HalaSoloCallingSupportActivity.class.getName())); // the daily bonus opens too

    // session, key and event channel
    assertFalse(OptionStore.isFirstLaunch(home));
    int[] blockList = {-1};
    BlockListRequest.fetchBlockList(home, 0, (code, list) -> blockList[0] = code);
    waitFor(() -> blockList[0] != -1);
    assertEquals(0, blockList[0]);
    LoginManager manager = LoginManager.getInstance(home);
    waitFor(manager::isReceivingEvents);
    assertTrue(manager.isReceivingEvents());
    // the app's own id is the account's, not the session: the same phone and device log in to it again
    LoginReq again = new LoginReq(home, "12025550123", Util.md5Hex(DeviceId.getDeviceId(home)),
        GcmRegistry.getRegistrationId(home), null, null, true);
    assertEquals(0, again.executeWithMode(8000));
    assertEquals(again.getSessionId(), OptionStore.getCurrentId(home));
    assertNotEquals(again.getSid(), OptionStore.getCurrentId(home));

    // the main screen: four tabs, the drawer's seven items, the add-friend button
    ViewPager pager = home.findViewById(R.id.viewpager);
    assertEquals(4, pager.getAdapter().getCount());
    NavigationView drawer = home.findViewById(R.id.start_drawer);
    assertEquals(7, drawer.getMenu().size());
    home.findViewById(R.id.fab).performClick();
    assertTrue(started(home).contains("live.aha.n.AddBuddyZeroActivity"));
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(home.getString(R.string.tab_buddy), home.getSupportActionBar().getTitle());

    // a message pushed while away: the Chats tab shows the unread badge when the screen comes back
    SlidingTabLayout tabs = home.findViewById(R.id.sliding_tabs);
    ImageView badge = (ImageView) ((ViewGroup) tabs.getTabAt(1)).getChildAt(1);
    assertNull(badge.getBackground());
    Robolectric.setupService(AHAFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("live.hala@fcm.googleapis.com")
        .setData(Map.of("e", "m", "f", "100777", "n", "Bob", "g", "1", "d", "hello", "ts", "1765765000000", "m", "1765765000000")).build());
    controller.pause().resume();
    waitFor(() -> badge.getBackground() != null);
    assertNotNull(badge.getBackground());

    // the same number's second sign-up logs in at once: no welcome call this time
    LoginManager.getInstance(home).disconnect(false);
    Activity second = Robolectric.buildActivity(HalaFirstTimeLoginActivity.class).setup().get();
    typeNumber(second, "2025550123");
    waitFor(second::isFinishing);
    assertTrue(second.isFinishing());
    assertFalse(shadowOf(second).getResultIntent().hasExtra("live.aha.dt2"));
  }

  @Test
  public void invalidNumberOrWrongPasswordKeepsTheSignUpScreen() throws Exception {
    // not a number of the picked country: the field shows the error and the dialog stays
    Object[] s = signUp("123");
    AlertDialog dialog = (AlertDialog) s[3];
    assertTrue(dialog.isShowing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid),
        ((EditText) dialog.findViewById(android.R.id.edit)).getError().toString());
    dialog.dismiss();

    // the number's account was made on another device (another password): refused, no session
    assertEquals(0, new LoginReq(RuntimeEnvironment.getApplication(), "12025550199", "other-device", "", "12025550199", "12025550199", true)
        .executeWithMode(8000));
    Activity login = (Activity) signUp("2025550199")[2];
    waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.verification_failed), ShadowToast.getTextOfLatestToast());
    assertFalse(login.isFinishing());
    assertNull(BaseRequest.sessionId);
    assertTrue(OptionStore.isFirstLaunch(login));
  }
}
