// Stand-in for the phone: under Robolectric it launches SplashActivity as a launcher would, plays a user's
// steps on the screen, and prints what the screen then shows. It does the phone's part and nothing more.
package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.SplashActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    /** Activities on the screen, the top last; each with the request code its caller waits on (-1: none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private Map<String, String> push = new HashMap<>();
    private CharSequence lastToast;
    public final StringBuilder log = new StringBuilder();

    /** The phone started last; a new start leaves its screen, as a fresh start of the app. */
    private static Phone last;

    public Phone start() {
        if (last != null) last.close();
        last = this;
        Binds.made.clear();
        bindable();
        launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class), -1);
        log("> start");
        settle(300);
        print();
        return this;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Plays one line of a script and prints the screen. */
    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] p = line.split(" ", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        log("> " + line);
        switch (p[0]) {
            case "tap": click(find(arg), arg); break;
            case "tap-text": click(findText(arg), arg); break;
            case "type": {
                EditText v = (EditText) find(p[1]);
                v.requestFocus();
                v.setText("");
                v.append(p.length > 2 ? p[2] : ""); // as a keyboard types: the cursor ends after the text
                break;
            }
            case "tab": ((android.support.design.widget.TabLayout) find("tl_main_navigation")).getTabAt(Integer.parseInt(arg)).select(); break;
            case "back": back(); break;
            case "pick": answer(Uri.fromFile(new File(arg).getAbsoluteFile())); break;
            case "grant": grant(arg); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            case "hold": find(arg).performLongClick(); break;
            case "scan": {
                // The camera sees the picture in the file; the scanner the app started decodes it.
                com.budiyev.android.codescanner.CodeScanner scanner = com.budiyev.android.codescanner.CodeScanner.current();
                if (scanner == null) throw new IllegalStateException("no camera preview is running");
                scanner.decode(android.graphics.BitmapFactory.decodeFile(arg));
                break;
            }
            case "scroll": { // swipes a list or scrolling view up by most of its height
                View v = find(arg);
                if (v instanceof android.widget.AbsListView) ((android.widget.AbsListView) v).scrollListBy(v.getHeight() * 3 / 4);
                else v.scrollBy(0, v.getHeight() * 3 / 4);
                break;
            }
            case "code": ((EditText) find(p[1])).setText(code(p[2])); break;
            case "share": share(p[1], new File(p[2]).getAbsoluteFile()); break;
            case "touch": touch(find(p[1]), Float.parseFloat(p[2].split(" ")[0]), Float.parseFloat(p[2].split(" ")[1])); break;
            case "push": {
                // The push service brings a data message (key=value ...) to the app's messaging service.
                push = new HashMap<>();
                for (String kv : arg.split(" ")) push.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                FirebaseMessaging.deliver(RuntimeEnvironment.getApplication(), push);
                break;
            }
            case "tap-notification": {
                // The system shows the last push; a tap opens the app's main screen with the push's data as extras.
                Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (Map.Entry<String, String> e : push.entrySet()) i.putExtra(e.getKey(), e.getValue());
                launch(i, -1);
                break;
            }
            case "play-to-end": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhonePlayer.left() + 1)); break;
            case "notification": notification(arg); break;
            case "press": touch(find(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 50); break;
            case "double-tap": taps(find(arg), 2); break;
            case "swipe": swipe(find(p[1]), p[2].equals("up") ? -1 : 1); break;
            case "finger-down": finger(MotionEvent.ACTION_DOWN, find(arg), ViewConfiguration.getLongPressTimeout() + 100); break;
            case "slide": finger(MotionEvent.ACTION_MOVE, find(arg), 20); break;
            case "lift": finger(MotionEvent.ACTION_UP, fingerX, fingerY, 0); break;
            case "tap-link": tapLink(arg); break;
            case "contact": contacts().add(arg.split(" (?=[+\\d][\\d -]*$)", 2)); break; // contact <name> <number>
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(0);
        print();
    }

    public View find(String idName) {
        Activity a = activity();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View[] found = new View[1];
        for (View root : roots()) {
            View v = find(root, id, found);
            if (v != null) return v;
        }
        if (found[0] != null) return found[0];
        View hidden = activity().findViewById(id);
        while (hidden != null && hidden.getVisibility() == View.VISIBLE && hidden.getParent() instanceof View) hidden = (View) hidden.getParent();
        throw new IllegalStateException("no view with id " + idName + " on the screen" + (hidden == null ? "" : "; hidden: " + hidden));
    }

    /** The shown view with the id that lies within the window (not a pager's page beside it); else the first shown one. */
    private View find(View v, int id, View[] shown) {
        if (!v.isShown()) return null;
        if (v.getId() == id) {
            if (v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            if (shown[0] == null) shown[0] = v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, shown);
                if (found != null) return found;
            }
        return null;
    }

    public View findText(String text) {
        for (View root : roots()) {
            View v = first(root, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString().trim()));
            if (v != null) return v;
        }
        throw new IllegalStateException("no view with text \"" + text + "\" on the screen");
    }

    /** Taps the view, or the nearest clickable one holding it; in a list (a dialog's items) the list hands the row to its listener.
     * A disabled view takes the finger and does nothing, as on a phone. */
    private void click(View v, String what) {
        if (!v.isEnabled()) {
            log("  " + what + " is disabled: the tap does nothing");
            return;
        }
        View target = v, row = v;
        while (!target.isClickable() && !(target instanceof AdapterView) && target.getParent() instanceof View) {
            row = target;
            target = (View) target.getParent();
        }
        if (target instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target;
            int at = list.getPositionForView(row);
            list.performItemClick(row, at, list.getItemIdAtPosition(at));
        } else if (!target.performClick() && target != v) v.performClick();
    }

    private void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        else activity().onBackPressed();
    }

    /** Answers the screen that waits for a file (a picker) with the given file. */
    private void answer(Uri uri) {
        if (pending == null) throw new IllegalStateException("no screen asked for a file");
        shadowOf(activity()).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().setData(uri));
        pending = null;
    }

    private ShadowActivity.IntentForResult pending;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    private void grant(String permission) {
        Activity a = activity();
        shadowOf(a.getApplication()).grantPermissions(permission);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r != null) {
            int[] results = new int[r.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = a.checkSelfPermission(r.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // The system answers through the activity's dispatch, which also ends the request, so a later one is asked anew.
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    /** Runs the main thread as time passes, at least the given time, then until it has been quiet a while. */
    public void settle(long atLeastMs) {
        long start = System.currentTimeMillis(), quietSince = start;
        // The cap counts rounds, not time: the first rounds of a run also load the app's classes.
        for (int rounds = 1; ; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (activity() != null) for (View root : roots()) root.draw(frame); // a frame, as the screen draws: scrolls advance
            busy |= screens() || loading();
            animations();
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            if (now - start >= atLeastMs && now - quietSince > 400) break;
            if (rounds > (atLeastMs + 20000) / 40) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts the activities the app asked for, hands others to "other apps", closes finished ones. */
    private boolean screens() {
        boolean changed = startedServices();
        Activity top = activity();
        if (top == null) return changed;
        ShadowActivity shadow = shadowOf(top);
        // Robolectric records every start twice: as started, and as started for a result (code -1 when none).
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        Intent next = shadowOf(top.getApplication()).getNextStartedActivity();
        if (forResult != null && forResult.requestCode < 0) forResult = null;
        if (next != null) {
            changed = true;
            ComponentName c = next.resolveActivity(top.getPackageManager());
            if (c != null && c.getPackageName().equals(top.getPackageName())) {
                launch(next, forResult != null ? forResult.requestCode : -1);
            } else if (forResult != null && forResult.requestCode >= 0) {
                pending = forResult;
                log("asks another app: " + next);
            } else {
                outside.add(next);
                log("hands to another app: " + describe(next));
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                changed = true;
                ActivityController<? extends Activity> c = stack.remove(i);
                int code = requestCodes.remove(i);
                if (!a.isDestroyed()) c.pause().stop().destroy();
                if (i > 0 && i == stack.size()) {
                    Activity caller = stack.get(i - 1).get();
                    if (code >= 0) {
                        ShadowActivity sa = shadowOf(a);
                        shadowOf(caller).receiveResult(new Intent().setComponent(a.getComponentName()),
                                sa.getResultCode(), sa.getResultIntent());
                    }
                    rebind(stack.get(i - 1)::restart);
                    stack.get(i - 1).resume();
                }
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            log("toast: " + toast);
        }
        return changed;
    }

    /** The app's own services, made when the app first starts or binds them, as the system would. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(cls, c);
        }
        return c;
    }

    /** Robolectric hands a bound connection the binder registered for its intent; the binder is the service's own. */
    private void bindable() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                ServiceController<? extends Service> c = service(info.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), c.get().onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int startId;

    /** Delivers the services the app started and stops those it stopped. */
    private boolean startedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            // Robolectric records each bind as a start too: such a record is no start.
            if (Binds.made.remove(new Intent.FilterComparison(started))) continue;
            service(started.getComponent().getClassName()).get().onStartCommand(started, 0, ++startId);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            changed = true;
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = activity();
            // A share comes from another app's task, where this activity is not on top.
            if (top != null && !top.isFinishing() && top.getComponentName().equals(intent.getComponent()) && !Intent.ACTION_SEND.equals(intent.getAction())
                    && top.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                stack.get(stack.size() - 1).newIntent(intent); // a singleTop activity on top takes the intent itself
                return;
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            requestCodes.add(requestCode);
            int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
            c.create();
            // A connection bound in onCreate and again in onStart is told once, as on a phone.
            if (shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > bound) rebind(c::start);
            else c.start();
            c.postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true); // the screen on top has the window focus
            c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // and is shown, as the system tells it
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger put down and lifted on a view, the given percent across its content from its start side. */
    private void touch(View v, int percent) {
        float x = v.getPaddingLeft() + (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) * percent / 100f;
        if (v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) x = v.getWidth() - x;
        touch(v, x, v.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout())); // no second tap follows
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the action with the given title on one of the app's notifications in the shade. */
    private void notification(String title) throws PendingIntent.CanceledException {
        for (Notification n : notifications())
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                if (title.contentEquals(a.title)) {
                    a.actionIntent.send();
                    return;
                }
        throw new IllegalStateException("no notification action \"" + title + "\" in the shade");
    }

    public List<Intent> outside() {
        return outside;
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(' ').append(i.getType());
        if (i.getExtras() != null) for (String k : i.getExtras().keySet()) s.append(' ').append(k).append('=').append(i.getExtras().get(k));
        return s.toString();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        if (activity() != null) roots.add(activity().getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(0, popup.getContentView().getRootView());
        return roots;
    }

    /** The visible texts of the screen, one string. */
    public String texts() {
        StringBuilder s = new StringBuilder();
        for (View root : roots()) texts(root, s);
        return s.toString();
    }

    private void texts(View v, StringBuilder s) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) s.append(" [").append(t).append(']');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    /** The fragment on top: the deepest visible fragment of the top activity. */
    public String topFragment() {
        if (!(activity() instanceof FragmentActivity)) return "-";
        Fragment top = top(((FragmentActivity) activity()).getSupportFragmentManager());
        return top == null ? "-" : top.getClass().getSimpleName();
    }

    private Fragment top(FragmentManager fm) {
        Fragment found = null;
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isVisible() && f.getUserVisibleHint()) {
                Fragment child = top(f.getChildFragmentManager());
                found = child != null ? child : f;
            }
        }
        return found;
    }

    private void print() {
        Activity a = activity();
        log("  activity: " + (a == null ? "-" : a.getClass().getSimpleName()) + "   fragment: " + topFragment());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) log("  dialog is showing");
        log("  screen:" + texts());
        for (Notification n : notifications())
            log("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
    }

    public void shot(String name) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target/shots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("  shot: " + f.getAbsolutePath());
    }

    /** The network is in use: OkHttp names a thread after the request it runs; a waking dispatcher is about to run one. */
    private static boolean loading() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("OkHttp http") || t.getName().equals("OkHttp Dispatcher") && t.getState() == Thread.State.RUNNABLE) return true;
        return false;
    }

    /** The code in the last SMS or e-mail sent to the address: from the server in this JVM, else from its output. */
    private static String code(String to) throws java.io.IOException {
        String code = standin.server.StubServer.lastCode(to);
        java.nio.file.Path out = java.nio.file.Paths.get("target/standin/server.log");
        if (code == null && java.nio.file.Files.exists(out))
            for (String l : java.nio.file.Files.readAllLines(out)) if (l.contains(" to " + to + ": ")) code = l.substring(l.lastIndexOf(' ') + 1);
        return code;
    }

    private void log(String s) {
        System.out.println(s);
        log.append(s).append('\n');
    }

    /** Another app shares a file (ACTION_SEND) through its own content Uri; the system opens the app's activity that takes it. */
    private void share(String type, File file) {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://files.example/" + file.getName());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).setPackage(app.getPackageName());
        launch(send.setComponent(send.resolveActivity(app.getPackageManager())), -1);
    }

    /** A finger pressed and lifted at x y (pixels) of a view. */
    private void touch(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs a step of an activity's life in which it binds again the connections it bound already (the app unbinds none
     * on stop): as on a phone, a connection bound already is not told again, so these binds are let drop. */
    private void rebind(Runnable lifecycle) {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(null);
        lifecycle.run();
        Object instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        org.robolectric.util.ReflectionHelpers.<List<String>>getField(org.robolectric.shadow.api.Shadow.extract(instrumentation), "unbindableActions").remove(null);
    }

    /** The window a finger is on, where the finger is, and when it went down. */
    private View screen;
    private float fingerX, fingerY;
    private long downTime;

    /** Taps a view with a finger, once or twice in quick succession. */
    private void taps(View v, int times) {
        for (int i = 0; i < times; i++) {
            finger(MotionEvent.ACTION_DOWN, v, 50);
            finger(MotionEvent.ACTION_UP, v, 100);
        }
    }

    /** Drags a finger from one end of the view to the other: up (-1) scrolls a list on, down (1) pulls it to refresh. */
    private void swipe(View v, int direction) {
        screen = v.getRootView();
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        float y = direction < 0 ? r.bottom - r.height() * 0.05f : r.top + r.height() * 0.05f;
        for (int i = 0; i <= 10; i++) finger(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, r.exactCenterX(), y + direction * r.height() * i * 0.09f, 10);
        finger(MotionEvent.ACTION_UP, fingerX, fingerY, 0);
    }

    /** Puts the finger on the centre of a view's visible part (down, or moving there), then lets the given time pass. */
    private void finger(int action, View over, long thenMs) {
        if (action == MotionEvent.ACTION_DOWN) screen = over.getRootView();
        Rect visible = new Rect();
        over.getGlobalVisibleRect(visible);
        finger(action, visible.exactCenterX(), visible.exactCenterY(), thenMs);
    }

    /** Touches the window at a point, as the screen reports a finger, then lets the given time pass. */
    private void finger(int action, float x, float y, long thenMs) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        fingerX = x;
        fingerY = y;
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        screen.dispatchTouchEvent(e);
        e.recycle();
        animations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
        animations();
    }

    /** Taps the link (a clickable stretch of a text) that reads the given text. */
    private void tapLink(String text) {
        for (View root : roots()) {
            View v = first(root, x -> x instanceof TextView && link((TextView) x, text) != null);
            if (v != null) {
                link((TextView) v, text).onClick(v);
                return;
            }
        }
        throw new IllegalStateException("no link \"" + text + "\" on the screen");
    }

    private static ClickableSpan link(TextView v, String text) {
        if (!(v.getText() instanceof Spanned)) return null;
        Spanned s = (Spanned) v.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
            if (text.contentEquals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)))) return span;
        return null;
    }

    /** Leaves the screen on top, so the app stops listening (the test that started it has ended). */
    private void close() {
        Activity top = activity();
        if (top != null && !top.isFinishing() && !top.isDestroyed()) stack.get(stack.size() - 1).pause().stop();
    }

    /** View animations under way. Robolectric runs them to their end but, unlike a phone's drawing, does not tell the view; the phone does. */
    private final Map<View, Animation> animating = new HashMap<>();

    private void animations() {
        for (Map.Entry<View, Animation> e : new ArrayList<>(animating.entrySet())) {
            if (e.getKey().getAnimation() == e.getValue() && !e.getValue().hasEnded()) continue;
            animating.remove(e.getKey());
            if (e.getValue().hasEnded()) {
                try {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(e.getKey());
                } catch (ReflectiveOperationException x) {
                    throw new IllegalStateException(x);
                }
            }
        }
        if (activity() != null)
            for (View root : roots())
                first(root, v -> {
                    if (v.getAnimation() != null && !v.getAnimation().hasEnded()) animating.put(v, v.getAnimation());
                    return false;
                });
    }

    /** The first shown view that matches, children before their parent. */
    private View first(View v, Predicate<View> match) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(v) ? v : null;
    }

    private AddressBook addressBook;

    /** The contacts on the phone, each {name, number}. */
    public List<String[]> contacts() {
        if (addressBook == null) addressBook = Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
        return addressBook.people;
    }

    /** The phone's address book: the names and numbers a script gave it, answered as the contacts provider answers. */
    public static class AddressBook extends ContentProvider {
        final List<String[]> people = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor c = new MatrixCursor(phones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < people.size(); i++)
                if (!phones) c.addRow(new Object[]{i + 1, people.get(i)[0], 1});
                else if (args[0].equals(String.valueOf(i + 1))) c.addRow(new Object[]{people.get(i)[1]});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Notes each bind, to tell it from a start among the services Robolectric records as started. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binds extends ShadowContextImpl {
        static final List<Intent.FilterComparison> made = new ArrayList<>();

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            made.add(new Intent.FilterComparison(intent));
            return super.bindService(intent, connection, flags);
        }
    }
}
