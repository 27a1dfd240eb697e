// Stand-in for the phone: under Robolectric it launches SplashActivity as a launcher would, plays a user's
// steps on the screen, and prints what the screen then shows. It does the phone's part and nothing more.
package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    /** Activities on the screen, the top last; each with the request code its caller waits on (-1: none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private CharSequence lastToast;
    public final StringBuilder log = new StringBuilder();

    public Phone start() {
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
            case "scroll": { // a swipe up by the height of the list
                View v = find(arg);
                if (v instanceof AbsListView) ((AbsListView) v).setSelection(((AbsListView) v).getLastVisiblePosition());
                else v.scrollBy(0, v.getHeight());
                break;
            }
            case "contact": contacts().add(arg.split(" (?=[+\\d][\\d -]*$)", 2)); break; // contact <name> <number>
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(0);
        print("> " + line);
    }

    public View find(String idName) {
        Activity a = activity();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        for (View root : roots()) {
            View v = first(root, x -> x.getId() == id); // the first shown one: lists repeat ids
            if (v != null) return v;
        }
        throw new IllegalStateException("no view with id " + idName + " on the screen");
    }

    public View findText(String text) {
        for (View root : roots()) {
            View v = first(root, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString().trim()));
            if (v != null) return v;
        }
        throw new IllegalStateException("no view with text \"" + text + "\" on the screen");
    }

    private View first(View v, java.util.function.Predicate<View> wanted) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return wanted.test(v) ? v : null;
    }

    private void click(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView))
            target = (View) target.getParent();
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int at = list.getPositionForView(target);
            list.performItemClick(target, at, list.getItemIdAtPosition(at));
        } else if (!target.performClick()) v.performClick();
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
    private long launched;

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
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            if (now - start >= atLeastMs && now - quietSince > 400) break;
            if (now - Math.max(start, launched) > atLeastMs + 20000) break; // building a screen can take long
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
        Intent next = shadowOf(top.getApplication()).getNextStartedActivity(); // Robolectric lists each start in both lists
        if (forResult != null && forResult.requestCode < 0) forResult = null; // a plain start
        if (next != null) {
            changed = true;
            ComponentName c = next.resolveActivity(top.getPackageManager());
            if (c != null && c.getPackageName().equals(top.getPackageName())) {
                launch(next, forResult != null ? forResult.requestCode : -1);
            } else if (forResult != null) {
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
            c.setup().windowFocusChanged(true); // the screen on top has the window focus
            launched = System.currentTimeMillis();
            c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // and is shown, as the system tells it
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
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(0, popup.getContentView().getRootView());
        roots.add(activity().getWindow().getDecorView());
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
}
