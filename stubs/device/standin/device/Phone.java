// Stand-in for the phone: under Robolectric it launches SplashActivity as a launcher would, plays a user's
// steps on the screen, and prints what the screen then shows. It does the phone's part and nothing more.
package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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

import com.bravenex.bravenex.main.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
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
    private CharSequence lastToast;
    public final StringBuilder log = new StringBuilder();

    /** The phone started last; a new start leaves its screen, as a fresh start of the app. */
    private static Phone last;

    public Phone start() {
        if (last != null) last.close();
        last = this;
        bindable();
        launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class), -1);
        settle(300);
        print("> start");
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
        switch (p[0]) {
            case "tap": click(find(arg)); break;
            case "tap-text": click(findText(arg)); break;
            case "type": {
                View v = find(p[1]);
                ((EditText) v).setText(p.length > 2 ? p[2] : "");
                break;
            }
            case "tab": ((android.support.design.widget.TabLayout) find("tl_main_navigation")).getTabAt(Integer.parseInt(arg)).select(); break;
            case "back": back(); break;
            case "pick": answer(Uri.fromFile(new File(arg).getAbsoluteFile())); break;
            case "grant": grant(arg); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            case "touch": touch(find(arg), 1); break;
            case "double-tap": touch(find(arg), 2); break;
            case "swipe": swipe(find(p[1]), p[2].equals("up") ? -1 : 1); break;
            case "hold": finger(MotionEvent.ACTION_DOWN, find(arg), ViewConfiguration.getLongPressTimeout() + 100); break;
            case "slide": finger(MotionEvent.ACTION_MOVE, find(arg), 20); break;
            case "lift": finger(MotionEvent.ACTION_UP, fingerX, fingerY, 0); break;
            case "tap-link": tapLink(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(0);
        print("> " + line);
    }

    public View find(String idName) {
        Activity a = activity();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        for (View root : roots()) {
            View v = first(root, x -> x.getId() == id);
            if (v != null) return v;
        }
        throw new IllegalStateException("no view with id " + idName + " on the screen");
    }

    public View findText(String text) {
        for (View root : roots()) {
            View v = first(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
            if (v != null) return v;
        }
        throw new IllegalStateException("no view with text \"" + text + "\" on the screen");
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

    private void click(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int at = list.getPositionForView(target);
                list.performItemClick(target, at, list.getItemIdAtPosition(at));
                return;
            }
            target = (View) target.getParent();
        }
        if (!target.performClick()) v.performClick();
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

    private void grant(String permission) {
        Activity a = activity();
        shadowOf(a.getApplication()).grantPermissions(permission);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r != null) {
            int[] results = new int[r.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = a.checkSelfPermission(r.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        }
    }

    /** Runs the main thread as time passes, at least the given time, then until it has been quiet a while. */
    public void settle(long atLeastMs) {
        long start = System.currentTimeMillis(), quietSince = start;
        while (true) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            busy |= screens();
            animations();
            // OkHttp names a thread after the URL it is fetching: the app is waiting for an answer.
            busy |= Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"));
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            if (now - start >= atLeastMs && now - quietSince > 400) break;
            if (now - start > atLeastMs + 20000) break;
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
        if (top == null) return false;
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // Robolectric records each start twice, with and without its request code (-1: none).
        shadowOf(top.getApplication()).getNextStartedActivity();
        Intent next = forResult != null ? forResult.intent : null;
        if (next != null) {
            changed = true;
            ComponentName c = next.resolveActivity(top.getPackageManager());
            if (c != null && c.getPackageName().equals(top.getPackageName())) {
                launch(next, forResult.requestCode);
            } else if (forResult.requestCode >= 0) {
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
                    stack.get(i - 1).restart().resume();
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
            // Robolectric records each bind as a start too: such a record carries no action and no extras.
            if (started.getAction() == null && started.getExtras() == null) continue;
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
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            requestCodes.add(requestCode);
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
        roots.add(activity().getWindow().getDecorView());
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

    private void print(String heading) {
        log(heading);
        Activity a = activity();
        log("  activity: " + (a == null ? "-" : a.getClass().getSimpleName()) + "   fragment: " + topFragment());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) log("  dialog is showing");
        log("  screen:" + texts());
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

    private void log(String s) {
        System.out.println(s);
        log.append(s).append('\n');
    }

    /** The window a finger is on, where the finger is, and when it went down. */
    private View screen;
    private float fingerX, fingerY;
    private long downTime;

    /** Taps a view with a finger, once or twice in quick succession. */
    private void touch(View v, int times) {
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
}
