package live.hala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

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
 * Steps, separated by ";": tap:SEL, longpress:SEL (SEL is a view id name or text=TEXT, SEL#N the N-th), type:ID=TEXT,
 * back, menu:ID (options or popup menu item), drawer:ID (navigation drawer item), wait:SECONDS,
 * push:{JSON data map} (to the manifest's push service), follow (to the activity the app started).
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
  private int toasts;
  private int shot;

  @Test
  public void run() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
    File[] old = screens.listFiles((dir, name) -> name.endsWith(".png"));
    for (File f : old == null ? new File[0] : old) f.delete();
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
          Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        break;
      case "push":
        push(new JSONObject(arg));
        break;
      case "follow":
        follow();
        break;
      default:
        throw new AssertionError("unknown step " + step + " (tap, longpress, type, back, menu, drawer, wait, push, follow)");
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
    if (below != null) below.controller.pause();
    ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
    stack.push(new Entry(c, requestCode));
    created.add(c.get());
    c.setup();
    if (below != null) below.controller.saveInstanceState(new android.os.Bundle()).stop();
  }

  /** Builds the activity the app started last (a person sees it open), or says what else opened. */
  private void follow() {
    ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
    if (next == null) {
      System.out.println("-- no activity started; steps act on the top window");
      return;
    }
    Intent intent = next.intent;
    if (intent.getComponent() == null) {
      ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
      if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
        System.out.println("-- started outside the app: " + intent);
        return;
      }
      intent = new Intent(intent).setClassName(app, ri.activityInfo.name);
    }
    start(intent, next.requestCode);
  }

  /** Ends finished activities and hands their result to the one below, which comes back. */
  private void popFinished() {
    while (!stack.isEmpty() && top().isFinishing()) {
      Entry done = stack.pop();
      Activity a = done.controller.get();
      done.controller.pause().stop().destroy();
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
    Map<String, String> data = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String k = keys.next();
      data.put(k, String.valueOf(json.get(k)));
    }
    RemoteMessage message = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com")
        .setMessageId(String.valueOf(System.currentTimeMillis())).setData(data).build();
    Throwable[] failed = new Throwable[1];
    Thread t = new Thread(() -> {
      try {
        pushService.onMessageReceived(message);
      } catch (Throwable e) {
        failed[0] = e;
      }
    }, "push");
    t.start();
    for (int i = 0; i < 300 && t.isAlive(); i++) {
      idle(100);
      t.join(100);
    }
    if (failed[0] != null) throw new AssertionError("onMessageReceived threw", failed[0]);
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
   * that advance while drawing (a drawer sliding, a pager settling) move only when drawn.
   */
  private void settle() {
    Canvas scratch = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    for (int frame = 0; frame < 20; frame++) {
      for (View root : windows()) root.draw(scratch);
      idle(16);
    }
  }

  private static void idle(long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  private int id(String name) {
    int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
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

  /** The first shown view that SEL names (id name, or text=TEXT; SEL#N the N-th), searching the top window first. */
  private View find(String sel) {
    int hash = sel.startsWith("text=") ? -1 : sel.lastIndexOf('#');
    int n = hash < 0 ? 1 : Integer.parseInt(sel.substring(hash + 1));
    String s = hash < 0 ? sel : sel.substring(0, hash);
    List<View> roots = windows();
    for (int i = roots.size() - 1; i >= 0; i--) {
      for (View v : shown(roots.get(i), new ArrayList<>())) {
        if ((s.startsWith("text=") ? s.substring(5).equals(label(v)) : s.equals(name(v))) && --n == 0) return v;
      }
    }
    throw new AssertionError("no view " + sel + " on screen");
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
      return (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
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
    if (next != null) System.out.println("-- started (follow opens it): " + next.intent);
    png(roots, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_]+", "_")));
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
