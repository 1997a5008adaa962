package live.hala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the start command (README, "Start the app"). Starts the backend stand-in in-process
 * (or uses the one that -Dhala.server names), points the app at it with the server setting
 * hala.server, starts the manifest's launcher activity under Robolectric and runs the steps of
 * -Dsteps, printing the windows on screen and writing a PNG after each.
 *
 * <pre>
 *   mvn -q test-compile exec:exec@launch -Dsteps="follow;tap:bt_login_phone_number;type:edit=2025550123;tap:bt_action;wait:3"
 * </pre>
 *
 * Steps, separated by ";": tap:SEL, longpress:SEL (SEL is a view id name, android:ID for Android's ids, or text=TEXT,
 * SEL#N the N-th; only views shown on screen match), type:ID=TEXT,
 * back, menu:ID (options or popup menu item), drawer:ID (navigation drawer item), wait:SECONDS,
 * push:{JSON data map} (to the manifest's push service), follow (to the activity the app started),
 * scroll:SEL (into sight) or scroll:SEL=DP (a list or scroll view moved by DP, negative back),
 * pull:SEL (pull to refresh), allow and deny (the open permission request), pick:FILE (answers
 * the gallery or camera the app started with a picture file), notification:N (opens the N-th
 * notification printed), reply:N=TEXT (its direct-reply action), broadcast:ACTION (a system
 * broadcast to the manifest's receivers), token:TEXT (a new push token, onNewToken), open:URI (a
 * link tapped in another app), contacts:NAME=NUMBER,... (people put in the phone book). After
 * each step it also prints the notifications posted and the media players' state changes. The
 * host: Wi-Fi, two cameras, media that plays, a phone book and an SMS app (StandInRunner); an
 * intent for a singleTop activity on top goes to its onNewIntent; when the last activity finishes
 * after starting another, the run goes on with that one.
 */
@RunWith(Driver.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Driver {

    /** Starts the stand-in (StandInRunner) and prints where it is. */
    public static class Runner extends StandInRunner {
        public Runner(Class<?> test) throws Exception {
            super(test);
            System.out.println("== server " + System.getProperty("hala.server"));
        }
    }

    /** An activity on the stack, with the request it was started for. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean started;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<Activity> created = new ArrayList<>();
    private final File screens = new File(System.getProperty("screens", "target/screens")).getAbsoluteFile();
    private FirebaseMessagingService pushService;
    private final List<Object> answered = new ArrayList<>();
    private final Map<ShadowMediaPlayer, String> players = new java.util.LinkedHashMap<>();
    /** The system's permission dialog, which Robolectric logs as a started activity. */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private int toasts;
    private int shot;

    @Test
    public void run() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        File[] old = screens.listFiles((dir, name) -> name.endsWith(".png"));
        for (File f : old == null ? new File[0] : old) f.delete();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.put(shadow, ""));
        start(launch, -1);
        show("start");
        for (String step : split(System.getProperty("steps", ""))) {
            if (stack.isEmpty()) throw new AssertionError("the app has closed; steps left from: " + step);
            try {
                step(step.trim());
            } catch (Throwable e) {
                show(step);
                throw new AssertionError("step " + step + " failed: " + e, e);
            }
            show(step);
        }
    }

    /** The steps separated by ";" outside braces and quotes (a push's JSON may hold ";"). */
    private static List<String> split(String steps) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();
        for (char c : steps.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && c == '{') depth++;
            if (!quoted && c == '}') depth--;
            if (c == ';' && depth == 0 && !quoted) {
                if (sb.toString().trim().length() > 0) out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (sb.toString().trim().length() > 0) out.add(sb.toString());
        return out;
    }

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (name) {
            case "tap":
                touch(find(arg), false);
                break;
            case "longpress":
                touch(find(arg), true);
                break;
            case "type":
                int eq = arg.indexOf('=');
                if (eq < 0) throw new AssertionError("type:ID=TEXT");
                View field = find(arg.substring(0, eq));
                if (!(field instanceof TextView)) throw new AssertionError(arg.substring(0, eq) + " is not a text field");
                field.requestFocus();
                Editable text = ((TextView) field).getEditableText();
                if (text == null) ((TextView) field).setText(arg.substring(eq + 1));
                else text.replace(0, text.length(), arg.substring(eq + 1));
                break;
            case "back":
                View root = windows().get(windows().size() - 1);
                long t = SystemClock.uptimeMillis();
                root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                break;
            case "menu":
                menu(id(arg));
                break;
            case "drawer":
                DrawerLayout drawer = first(DrawerLayout.class);
                if (drawer == null) throw new AssertionError("no drawer on screen");
                drawer.openDrawer(GravityCompat.START, false);
                idle(500);
                NavigationView nav = first(NavigationView.class);
                if (nav == null || nav.getMenu().findItem(id(arg)) == null) throw new AssertionError("no drawer item " + arg);
                nav.getMenu().performIdentifierAction(id(arg), 0);
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(arg.isEmpty() ? "1" : arg));
                do {
                    idle(100);
                    popFinished(); // as on a device, a finished activity is destroyed while the looper runs
                    Thread.sleep(100);
                } while (System.currentTimeMillis() < end);
                break;
            case "push":
                push(new JSONObject(arg));
                break;
            case "follow":
                follow();
                break;
            case "scroll":
                Matcher by = Pattern.compile("(.+)=(-?[0-9.]+)").matcher(arg);
                if (by.matches() && !by.group(1).equals("text")) {
                    View list = find(by.group(1));
                    scrollBy(list, Math.round(Float.parseFloat(by.group(2)) * list.getResources().getDisplayMetrics().density));
                } else {
                    scrollTo(arg);
                }
                break;
            case "pull":
                View pulled = find(arg);
                while (pulled != null && !(pulled instanceof SwipeRefreshLayout)) {
                    pulled = pulled.getParent() instanceof View ? (View) pulled.getParent() : null;
                }
                if (pulled == null) throw new AssertionError(arg + " is not in a pull-to-refresh layout");
                drag(pulled, pulled.getWidth() / 2f, 20, 0, 300 * pulled.getResources().getDisplayMetrics().density);
                if (!((SwipeRefreshLayout) pulled).isRefreshing()) throw new AssertionError("the pull was not taken (the list can scroll up?)");
                settle(); // its spinner settles, then the refresh listener runs
                break;
            case "allow":
            case "deny":
                answer(name.equals("allow"));
                break;
            case "pick":
                pick(new File(arg).getAbsoluteFile());
                break;
            case "notification":
                StatusBarNotification opened = notification(arg);
                if (opened.getNotification().contentIntent == null) throw new AssertionError("the notification opens nothing");
                send(opened.getNotification().contentIntent, null);
                if ((opened.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    app.getSystemService(NotificationManager.class).cancel(opened.getTag(), opened.getId());
                }
                break;
            case "reply":
                int is = arg.indexOf('=');
                if (is < 0) throw new AssertionError("reply:N=TEXT");
                reply(notification(arg.substring(0, is)), arg.substring(is + 1));
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(arg));
                break;
            case "token":
                onPushThread(s -> s.onNewToken(arg));
                break;
            case "contacts":
                PhoneBook.add(arg);
                break;
            case "open":
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                Intent own = inApp(view);
                if (own == null) throw new AssertionError("no activity of the app opens " + arg);
                start(own, -1);
                break;
            default:
                throw new AssertionError("unknown step " + step + " (tap, longpress, type, back, menu, drawer, wait, push, follow,"
                        + " scroll, pull, allow, deny, pick, notification, reply, broadcast, token, open, contacts)");
        }
    }

    /**
     * Brings the view SEL into sight: scrolled to if it is laid out off screen, else looked for down
     * the first list or scroll view that can go on (a list binds its rows only when they come near).
     */
    private void scrollTo(String sel) {
        for (int swipe = 0; swipe < 30; swipe++) {
            try {
                View v = find(sel, false);
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                settle();
                if (!v.getGlobalVisibleRect(new Rect())) throw new AssertionError(sel + " is still off screen");
                return;
            } catch (AssertionError notYet) {
                View list = null;
                for (View v : all(View.class)) {
                    if (list == null && v.canScrollVertically(1) && v.getGlobalVisibleRect(new Rect())) list = v;
                }
                if (list == null) throw notYet;
                scrollBy(list, list.getHeight() * 2 / 3);
                settle();
            }
        }
        throw new AssertionError("no view " + sel + " after 30 swipes");
    }

    /**
     * Scrolls a list or scroll view by dy pixels, as far as it goes (a finger's swipe could pull a
     * pull-to-refresh layout once the list is at its top).
     */
    private static void scrollBy(View v, int dy) {
        if (v instanceof android.widget.AbsListView) ((android.widget.AbsListView) v).scrollListBy(dy);
        else v.scrollBy(0, dy);
    }

    /** The intent for the app's activity that INTENT names or resolves to, or null (outside the app). */
    private Intent inApp(Intent intent) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName()) ? intent : null;
        }
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) return null;
        return new Intent(intent).setClassName(app, ri.activityInfo.name);
    }

    /** Answers the top activity's open runtime-permission request as a person would, as on a device. */
    private void answer(boolean allow) {
        Activity a = top();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || answered.contains(r)) throw new AssertionError("no permission request is open");
        answered.add(r);
        ShadowActivity.IntentForResult dialog = shadowOf(a).peekNextStartedActivityForResult();
        if (dialog != null && PERMISSIONS.equals(dialog.intent.getAction())) shadowOf(a).getNextStartedActivityForResult();
        if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
        else shadowOf(app).denyPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        stack.peek().controller.pause();
        // the system's path: it also ends the request, so that the activity may ask again
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, r.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        stack.peek().controller.resume();
    }

    /**
     * Answers the last activity started outside the app, a gallery or a camera, with the picture
     * FILE: a capture writes it to the EXTRA_OUTPUT uri, a pick hands its file uri.
     */
    private void pick(File file) throws Exception {
        if (!file.isFile()) throw new AssertionError("no file " + file);
        ShadowActivity.IntentForResult next = shadowOf(top()).peekNextStartedActivityForResult();
        if (next == null || inApp(next.intent) != null) throw new AssertionError("no activity outside the app was started");
        shadowOf(top()).getNextStartedActivityForResult();
        Intent asked = Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                ? next.intent.getParcelableExtra(Intent.EXTRA_INTENT) : next.intent;
        Intent result = new Intent();
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()) && output != null) {
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(java.nio.file.Files.readAllBytes(file.toPath()));
            }
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            result.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
        } else {
            result.setData(Uri.fromFile(file));
        }
        ActivityController<? extends Activity> c = stack.peek().controller;
        c.pause().stop().restart();
        shadowOf(top()).callOnActivityResult(next.requestCode, Activity.RESULT_OK, result);
        c.resume();
    }

    /** The N-th notification printed (1 the first). */
    private StatusBarNotification notification(String n) {
        StatusBarNotification[] all = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
        int i = Integer.parseInt(n.trim()) - 1;
        if (i < 0 || i >= all.length) throw new AssertionError("no notification " + n + " (" + all.length + " shown)");
        return all[i];
    }

    /** Types TEXT into the notification's direct-reply action and sends it, as the system does. */
    private void reply(StatusBarNotification n, String text) throws Exception {
        for (Notification.Action action : n.getNotification().actions == null ? new Notification.Action[0] : n.getNotification().actions) {
            RemoteInput[] inputs = action.getRemoteInputs();
            if (inputs == null || inputs.length == 0) continue;
            Bundle typed = new Bundle();
            for (RemoteInput input : inputs) typed.putCharSequence(input.getResultKey(), text);
            Intent fill = new Intent();
            RemoteInput.addResultsToIntent(inputs, fill, typed);
            send(action.actionIntent, fill);
            return;
        }
        throw new AssertionError("the notification has no reply action");
    }

    /** Sends a PendingIntent to its target: an activity opens, a broadcast is received, a service runs. */
    private void send(PendingIntent pending, Intent fill) throws Exception {
        ShadowActivity.IntentForResult before = shadowOf(top()).peekNextStartedActivityForResult();
        pending.send(app, 0, fill);
        idle(0);
        if (shadowOf(top()).peekNextStartedActivityForResult() != before) follow();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            ResolveInfo ri = app.getPackageManager().resolveService(service, 0);
            if (ri == null) throw new AssertionError("no service for " + service);
            Service s = Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class), service).create().get();
            s.onStartCommand(service, 0, 1);
        }
    }

    private void start(Intent intent, int requestCode) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("activity " + cls + " is not in the build (missing or left out of it)");
        }
        Entry below = stack.peek();
        if (below != null && below.controller.get().getClass() == type && singleTop(intent)) {
            below.controller.newIntent(intent); // the top one of its kind gets it, as the system hands it
            return;
        }
        if (below != null) below.controller.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(c, requestCode);
        stack.push(entry);
        created.add(c.get());
        c.create(); // one that finishes in onCreate is destroyed unstarted, as on a device
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            entry.started = true;
        }
        if (below != null) below.controller.saveInstanceState(new android.os.Bundle()).stop();
    }

    /** Whether the intent or the manifest's launch mode has an activity on top take it anew. */
    private boolean singleTop(Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Builds the activity the app started last (a person sees it open), or says what else opened. */
    private void follow() {
        follow(top());
    }

    private void follow(Activity from) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) {
            System.out.println("-- no activity started; steps act on the top window");
            return;
        }
        Intent intent = inApp(next.intent);
        if (intent == null) {
            System.out.println("-- started outside the app: " + shown(next.intent));
            return;
        }
        start(intent, next.requestCode);
    }

    /** Ends finished activities and hands their result to the one below, which comes back. */
    private void popFinished() {
        while (!stack.isEmpty() && top().isFinishing()) {
            Entry done = stack.pop();
            Activity a = done.controller.get();
            if (done.started) done.controller.pause().stop();
            done.controller.destroy();
            ShadowActivity.IntentForResult next = shadowOf(a).peekNextStartedActivityForResult();
            if (stack.isEmpty() && next != null && inApp(next.intent) != null) {
                System.out.println("-- " + a.getClass().getName() + " finished; it started " + next.intent);
                follow(a);
                return;
            }
            if (stack.isEmpty()) {
                System.out.println("-- the app closed (" + a.getClass().getName() + " finished)");
                return;
            }
            if (done.requestCode >= 0) {
                shadowOf(top()).callOnActivityResult(done.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            stack.peek().controller.restart().resume();
        }
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    private void menu(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
            popup.getMenu().performIdentifierAction(id, 0);
            return;
        }
        for (android.widget.AbsListView list : all(android.widget.AbsListView.class)) { // a popup that lists its items (androidx's)
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (!(item instanceof MenuItem) || ((MenuItem) item).getItemId() != id) continue;
                if (!((MenuItem) item).isEnabled()) throw new AssertionError("menu item is disabled");
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i)); // a tap on its row
                return;
            }
        }
        for (View bar : all(View.class)) {
            Menu m = bar instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) bar).getMenu()
                    : bar instanceof android.widget.Toolbar ? ((android.widget.Toolbar) bar).getMenu() : null;
            MenuItem item = m == null ? null : m.findItem(id);
            if (item != null) {
                if (!item.isVisible() || !item.isEnabled()) throw new AssertionError("menu item is hidden or disabled");
                m.performIdentifierAction(id, 0);
                return;
            }
        }
        if (!top().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0)) {
            throw new AssertionError("no menu item " + app.getResources().getResourceEntryName(id));
        }
    }

    /** Hands a data message to the manifest's push service, on a thread of its own as FCM does. */
    private void push(JSONObject json) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            data.put(k, String.valueOf(json.get(k)));
        }
        RemoteMessage message = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com")
                .setMessageId(String.valueOf(System.currentTimeMillis())).setData(data).build();
        onPushThread(s -> s.onMessageReceived(message));
    }

    /** Runs CALL on the manifest's push service, on a thread of its own as FCM does. */
    private void onPushThread(java.util.function.Consumer<FirebaseMessagingService> call) throws Exception {
        if (pushService == null) {
            Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(i, 0);
            if (found.isEmpty()) throw new AssertionError("no push service (com.google.firebase.MESSAGING_EVENT) in the manifest");
            String cls = found.get(0).serviceInfo.name;
            try {
                pushService = (FirebaseMessagingService) Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("push service " + cls + " is not in the build");
            }
        }
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.accept(pushService);
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "push");
        t.start();
        for (int i = 0; i < 300 && t.isAlive(); i++) {
            idle(100);
            t.join(100);
        }
        if (failed[0] != null) throw new AssertionError("the push service threw", failed[0]);
    }

    /** A person's tap or long press at the middle of the view, scrolled into sight first. */
    private void touch(View v, boolean longPress) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(0);
        Rect seen = new Rect();
        if (!v.getGlobalVisibleRect(seen)) {
            if (longPress) v.performLongClick();
            else v.performClick();
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + 200 : 50);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs 20 frames, drawing each window: Robolectric's windows have no surface, so animations
     * that advance while drawing (a drawer sliding, a pager settling, a view's animation at the
     * frame's drawing time) move only when drawn.
     */
    private void settle() {
        for (int frame = 0; frame < 20; frame++) {
            for (View root : windows()) {
                Object attached = ReflectionHelpers.getField(root, "mAttachInfo");
                if (attached != null) ReflectionHelpers.setField(attached, "mDrawingTime", SystemClock.uptimeMillis());
                // recorded, not drawn: a view out of a scratch bitmap's bounds would be skipped, and its animation with it
                android.graphics.Picture frameDrawn = new android.graphics.Picture();
                root.draw(frameDrawn.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
                frameDrawn.endRecording();
            }
            idle(16);
        }
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private int id(String name) {
        if (name.startsWith("android:")) return id(name.substring(8), "android");
        return id(name, app.getPackageName());
    }

    private int id(String name, String pkg) {
        int id = app.getResources().getIdentifier(name, "id", pkg);
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new AssertionError("no id named " + name);
        return id;
    }

    /** The app's windows on screen, bottom first: the top activity, its dialogs and popups. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            boolean other = false;
            for (Activity a : created) other |= a != top() && a.getWindow().peekDecorView() == root;
            if (root.isShown() && !other) out.add(root);
        }
        return out;
    }

    private View find(String sel) {
        return find(sel, true);
    }

    /**
     * The first view that SEL names (id name, android:ID, or text=TEXT; SEL#N the N-th), searching
     * the top window first: one on screen, or (onScreen false) one laid out off it too.
     */
    private View find(String sel, boolean onScreen) {
        Matcher hash = Pattern.compile("(.*)#([0-9]+)").matcher(sel);
        int n = hash.matches() ? Integer.parseInt(hash.group(2)) : 1;
        String s = hash.matches() ? hash.group(1) : sel;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View v : shown(roots.get(i), new ArrayList<>())) {
                boolean named = s.startsWith("text=") ? s.substring(5).equals(label(v))
                        : s.equals(name(v)) || (s.startsWith("android:") && v.getId() >>> 24 == 1 && s.substring(8).equals(name(v)));
                if (named && (!onScreen || v.getGlobalVisibleRect(new Rect())) && --n == 0) return v;
            }
        }
        throw new AssertionError("no view " + sel + (onScreen ? " on screen" : ""));
    }

    /** A person's finger put on V at (x, y) of it, moved by dx, dy pixels in 10 steps, held and lifted. */
    private void drag(View v, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        idle(300);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private <T> T first(Class<T> type) {
        List<T> found = all(type);
        return found.isEmpty() ? null : found.get(0);
    }

    private <T> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View v : shown(roots.get(i), new ArrayList<>())) if (type.isInstance(v)) out.add(type.cast(v));
        }
        return out;
    }

    private static List<View> shown(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static String name(View v) {
        try {
            return (v.getId() >>> 24) == 0 || v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static String label(View v) {
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : null;
        if (s == null || s.length() == 0) s = v.getContentDescription();
        return s == null ? null : s.toString();
    }

    /** Prints the windows and what opened, and writes the PNG. */
    private void show(String step) {
        idle(0);
        popFinished();
        if (stack.isEmpty()) return;
        settle();
        System.out.println("== " + shot + " " + step + " -> " + top().getClass().getName());
        List<View> roots = windows();
        for (View root : roots) {
            String kind = root == top().getWindow().peekDecorView() ? "activity " + top().getClass().getSimpleName() : "popup";
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.getWindow() != null && d.getWindow().peekDecorView() == root) kind = "dialog " + d.getClass().getName();
            }
            System.out.println("-- " + kind);
            print(root, 1);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        ShadowActivity.IntentForResult next = shadowOf(top()).peekNextStartedActivityForResult();
        if (next != null && !PERMISSIONS.equals(next.intent.getAction())) System.out.println("-- started (follow opens it): " + shown(next.intent));
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked != null && !answered.contains(asked)) {
            System.out.println("-- permission asked (allow or deny answers): " + String.join(", ", asked.requestedPermissions));
        }
        for (Map.Entry<ShadowMediaPlayer, String> p : players.entrySet()) {
            // a player given no source yet (idle) has no clip to time
            String state = p.getKey().getState() + (p.getKey().getDataSource() == null ? "" : " (" + p.getKey().getDurationRaw() + " ms)");
            String seen = state + System.identityHashCode(p.getKey().getDataSource()); // a new clip too
            if (!seen.equals(p.setValue(seen))) System.out.println("-- media player " + state);
        }
        StatusBarNotification[] posted = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
        for (int i = 0; i < posted.length; i++) {
            Notification n = posted[i].getNotification();
            StringBuilder sb = new StringBuilder("-- notification ").append(i + 1).append(" [").append(n.getChannelId())
                    .append("] \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                sb.append(" [").append(action.title).append(action.getRemoteInputs() == null ? "" : " (reply)").append(']');
            }
            // as the system decides it: a notification whose group leaves the alerting to another makes no sound or vibration
            if ((Boolean) ReflectionHelpers.callInstanceMethod(n, "suppressAlertingDueToGrouping")) sb.append(" silent");
            System.out.println(sb);
        }
        String name = step.replaceAll("[^A-Za-z0-9_]+", "_");
        // file names stop at 255 bytes: a long step (typed text) keeps its first 60 characters
        png(roots, String.format("%02d-%s.png", shot++, name.substring(0, Math.min(60, name.length()))));
    }

    /** An intent as printed; a chooser's with the intent it offers, its uri and extras. */
    private static String shown(Intent intent) {
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) && offered != null ? intent + " offering " + offered.getAction() + " " + offered.getDataString() + " " + offered.getExtras() : intent.toString();
    }

    private static void print(View v, int depth) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r)) return;
        String id = name(v);
        String text = label(v);
        boolean interesting = id != null || text != null || v.isClickable() || v instanceof Checkable;
        if (interesting) {
            StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text != null) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof TextView && ((TextView) v).getText().length() == 0 && ((TextView) v).getHint() != null) {
                sb.append(" hint=\"").append(((TextView) v).getHint()).append('"');
            }
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            if (!v.isEnabled()) sb.append(" disabled");
            if (v.isSelected()) sb.append(" selected");
            System.out.println(sb);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), depth + (interesting ? 1 : 0));
        }
    }

    /** Draws the windows bottom first: full-screen ones at 0,0, dialogs centred over a dim. */
    private void png(List<View> roots, String name) {
        if (roots.isEmpty()) return; // nothing shown (e.g. an activity with no content yet)
        View base = roots.get(0);
        if (base.getWidth() == 0 || base.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int save = canvas.save();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams && root != base) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
                }
                boolean placed = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
                canvas.translate(placed ? lp.x : (bitmap.getWidth() - root.getWidth()) / 2f,
                        placed ? lp.y : (bitmap.getHeight() - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File(screens, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("-- png " + file);
    }
}
