/*
 * Stands in for the phone that hosts the app (under Robolectric nothing plays the device): the launcher, the system's
 * permission dialog, touch screen, keys and keyboard, the display with its SurfaceView surfaces and screen capture,
 * rotation, the clock, location, geocoder and network, the service manager (MyService created, bound and started),
 * system broadcasts, a home screen holding the app's widget, and the notification shade.
 * main() runs Run under Robolectric: it starts main.MainActivity as the launcher would, with the calendar provider
 * and the stub server in place, then answers the commands read from stdin, one a line (issue 7): tap X Y,
 * swipe X1 Y1 X2 Y2 [MS], text WORDS, key BACK, key HOME (home screen, then the app's icon), allow, deny,
 * screencap FILE, wait MS, rotate, location LAT LON AREA LOCALITY, offline, online, noprovider,
 * broadcast ACTION [DATA_URI], widget FILE, widgettap X Y, notification FILE, notificationtap. The system property
 * device.locale (a qualifier such as zh-rTW) sets the phone's language.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.Image;
import android.media.ImageReader;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import main.MainActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowUiAutomation;
import provider.CalendarProviderStub;
import server.StubServer;
import service.MyService;
import service.ServiceTask;
import widget.CalendarWidgetProvider;

public class Device {
    /** A phone in portrait: 1200 x 2133 px, the width the app's pixel dimens are made for. */
    public static final String SCREEN = "w400dp-h711dp-xxhdpi";
    /**
     * The placed widget has one fixed size, 380 x 300 dp, sent as both its minimum and maximum, in
     * either orientation.
     */
    private static final int WIDGET_ID = 1, WIDGET_W_DP = 380, WIDGET_H_DP = 300;
    private static IBinder before;   // the service of the run before, whose worker thread lives on in this JVM

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);   // the app's worker threads never end
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = SCREEN, shadows = {Device.Surface.class, Device.Geo.class})
    public static class Run {
        @Test
        public void run() throws Exception {
            String language = System.getProperty("device.locale");   // the phone's language, e.g. zh-rTW
            if (language != null) {
                RuntimeEnvironment.setQualifiers("+" + language);
                Locale.setDefault(RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
            }
            Device d = new Device();
            d.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    System.out.println(d.command(line.trim()));
                }
            }
        }
    }

    public ActivityController<MainActivity> ac;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<SurfaceView> surfaces = new LinkedHashSet<>();
    private final List<String> notes = new ArrayList<>();
    private ShadowActivity.PermissionsRequest asked, answered;
    private MyService service;
    private int startId;
    private FrameLayout home;
    private boolean gone, atHome;

    public void start() throws Exception {
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");   // windows placed by gravity
        StubServer.start();
        CalendarProviderStub.register();
        Geo.answer = null;
        if (before != null) {   // that run's process is gone: its service reports to no one
            new Messenger(before).send(Message.obtain(null, ServiceTask.MSG_UNREGISTER_CLIENT));
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The manifest's receivers match by their whole filter (Robolectric registers their actions only).
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            ComponentName cn = new ComponentName(app, w.getBroadcastReceiver().getClass());
            for (IntentFilter m : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(cn)) {
                for (int k = 0; k < m.countDataSchemes(); k++) {
                    w.getIntentFilter().addDataScheme(m.getDataScheme(k));
                }
                for (int k = 0; k < m.countDataAuthorities(); k++) {
                    w.getIntentFilter().addDataAuthority(m.getDataAuthority(k).getHost(), null);
                }
            }
        }
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String command(String line) {
        notes.clear();
        atHome = false;
        try {
            String answer = run(line.split("\\s+"), line);
            settle();
            notes.add(0, answer);
        } catch (Throwable e) {
            e.printStackTrace();
            notes.add(0, "error: " + e);
        }
        return String.join("; ", notes);
    }

    private String run(String[] a, String line) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (asked != null && (a[0].equals("tap") || a[0].equals("swipe"))) {
            return "the permission dialog is up: allow or deny";
        }
        switch (a[0]) {
            case "tap":
                touch(f(a[1]), f(a[2]), f(a[1]), f(a[2]), 64);
                return "ok";
            case "swipe":
                touch(f(a[1]), f(a[2]), f(a[3]), f(a[4]), a.length > 5 ? Long.parseLong(a[5]) : 300);
                return "ok";
            case "text":
                View v = null;
                for (View r : roots()) {
                    v = r.findFocus() != null ? r.findFocus() : v;
                }
                InputConnection ic = v == null ? null : v.onCreateInputConnection(new EditorInfo());
                if (ic == null) {
                    return "no text field has focus";
                }
                // The words after "text " go straight to the focused view's input connection, with
                // no soft keyboard shown; the fixed offset of 5 means any extra space after the
                // command word reaches the field.
                ic.commitText(line.substring(5), 1);
                return "ok";
            case "key":
                if (asked != null && a[1].equals("BACK")) {
                    return answer(false);
                }
                if (a[1].equals("HOME")) {   // the app goes to the background; its icon brings it back
                    // HOME only queues the launcher intent with atHome set, so the settle at the
                    // end of this same command stops the app for a simulated second and brings it
                    // back; the app is never left in the background between commands.
                    atHome = true;
                    app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return "ok";
                }
                long t = SystemClock.uptimeMillis();
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
                ShadowUiAutomation.injectInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
                ShadowUiAutomation.injectInputEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
                return "ok";
            case "allow":
            case "deny":
                return answer(a[0].equals("allow"));
            case "screencap":
                settle();
                return png(screen(), a[1]);
            case "wait":   // then on while a surface still changes (a flip or pan on a slow machine), 20 s at most
                pass(Long.parseLong(a[1]));
                for (int k = 0; k < 200 && System.nanoTime() - Holder.posted < 300000000L; k++) {
                    pass(100);
                }
                return "ok";
            case "rotate":
                boolean land = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                bindable();
                ac.configurationChange();
                if (!ac.get().getWindow().getDecorView().isAttachedToWindow()) {
                    ac.visible();   // Robolectric re-creates the activity without showing its window
                }
                return (land ? "landscape " : "portrait ") + app.getResources().getDisplayMetrics().widthPixels + "x"
                        + app.getResources().getDisplayMetrics().heightPixels;
            case "location":
                for (String p : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    Location l = new Location(p);
                    l.setLatitude(Double.parseDouble(a[1]));
                    l.setLongitude(Double.parseDouble(a[2]));
                    // Both providers report the same position with a fixed 20 m accuracy and the
                    // current time.
                    l.setAccuracy(20);
                    l.setTime(System.currentTimeMillis());
                    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(lm).setProviderEnabled(p, true);
                    shadowOf(lm).simulateLocation(l);
                }
                Geo.answer = new Address(Locale.getDefault());
                Geo.answer.setLatitude(Double.parseDouble(a[1]));
                Geo.answer.setLongitude(Double.parseDouble(a[2]));
                Geo.answer.setAdminArea(a[3]);
                // Only the area must be one word; the locality takes every word after it.
                Geo.answer.setLocality(String.join(" ", Arrays.copyOfRange(a, 4, a.length)));
                return "ok";
            case "offline":
                shadowOf(cm).setActiveNetworkInfo(null);
                return "ok";
            case "online":
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                return "ok";
            case "noprovider":
                shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                return "ok";
            case "broadcast":
                Intent i = new Intent(a[1]);
                if (a.length > 2) {
                    i.setData(Uri.parse(a[2]));
                }
                app.sendBroadcast(i);
                return "ok";
            case "widget":
                return png(widget(), a[1]);
            case "widgettap":
                View hit = home == null ? null : hit(home, f(a[1]), f(a[2]));
                atHome = true;
                // The view found gets performClick alone; no touch events reach the widget, so it
                // shows no pressed state.
                return hit != null && hit.performClick() ? "ok" : "nothing to tap there";
            case "notification":
                StatusBarNotification s = newest();
                return s == null ? "no notification" : png(notification(s.getNotification()), a[1]);
            case "notificationtap":
                s = newest();
                if (s == null) {
                    return "no notification";
                }
                s.getNotification().contentIntent.send();
                if ((s.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    nm().cancel(s.getTag(), s.getId());
                }
                return "ok";
            default:
                return "unknown command: " + a[0];
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private void launch(Intent intent) {
        bindable();
        ac = Robolectric.buildActivity(MainActivity.class, intent).setup();
        gone = false;
        settle();
    }

    /** The system creates MyService on the first bind; Robolectric hands its binder to every bindService. */
    private void bindable() {
        if (service == null) {
            service = Robolectric.setupService(MyService.class);
            before = service.onBind(new Intent(app, MyService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), before);
        }
    }

    /** Due work on the main looper, then what the system does in answer: services, activities, dialogs, surfaces. */
    private void settle() {
        // Only three rounds are run: follow-on work still pending after the third waits for the
        // next command, where a phone would keep going.
        for (int k = 0; k < 3; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, MyService.class).equals(i.getComponent())) {
                    bindable();
                    service.onStartCommand(i, 0, ++startId);
                }
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                    continue;   // the permission dialog, handled below
                } else if (!new ComponentName(app, MainActivity.class).equals(i.getComponent())) {
                    notes.add("started " + i.toUri(0));
                } else if (gone) {
                    launch(i);
                    notes.add("MainActivity started");
                } else if (atHome) {   // from the home screen: the app was in the background, its surface gone
                    View decor = ac.get().getWindow().getDecorView();
                    ac.pause().stop();
                    decor.setVisibility(View.GONE);
                    surfaces();
                    pass(1000);   // a second on the home screen: the service takes the app's unregister first
                    decor.setVisibility(View.VISIBLE);
                    ac.restart().newIntent(i).resume();
                    notes.add("MainActivity got the intent");
                } else {   // singleTop: the running activity gets the intent
                    ac.pause().newIntent(i).resume();
                    notes.add("MainActivity got the intent");
                }
            }
            if (!gone && ac.get().isFinishing()) {
                ac.pause().stop().destroy();
                gone = true;
                notes.add("app closed");
            }
            ShadowActivity.PermissionsRequest r = gone ? null : shadowOf(ac.get()).getLastRequestedPermission();
            if (r != null && r != answered && r != asked) {   // the system's dialog comes up over the activity
                asked = r;
                ac.pause();
                notes.add("permission dialog: " + String.join(" ", r.requestedPermissions));
            }
            surfaces();
        }
    }

    private String answer(boolean allow) {
        if (asked == null) {
            return "no permission dialog";
        }
        answered = asked;
        asked = null;
        String[] p = answered.requestedPermissions;
        int[] results = new int[p.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(p);
        } else {
            shadowOf(app).denyPermissions(p);
        }
        ac.get().onRequestPermissionsResult(answered.requestCode, p, results);
        bindable();
        ac.resume();
        return "ok";
    }

    /** A finger down at (x1, y1), moved to (x2, y2) over ms, and lifted. */
    private void touch(float x1, float y1, float x2, float y2, long ms) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        inject(down, MotionEvent.ACTION_DOWN, x1, y1);
        // The time is cut into 16 ms frames, at least one: a 64 ms tap gives three moves and the
        // up, and a 300 ms swipe gives 18 steps of 16 ms, 288 ms in all, since ms / n drops the
        // remainder.
        int n = (int) Math.max(1, ms / 16);
        for (int k = 1; k <= n; k++) {
            pass(ms / n);
            inject(down, k < n ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x1 + (x2 - x1) * k / n,
                    y1 + (y2 - y1) * k / n);
        }
    }

    private static void inject(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(e);
        e.recycle();
    }

    /** Time passes: the clock and the main looper in frames, the worker threads in real time. */
    private static void pass(long ms) {
        // Worker threads get real time through parkNanos while the main looper's clock moves by
        // the same amount per frame; a last frame shorter than 16 ms takes the rest, so 40 ms
        // passes as 16, 16 and 8.
        for (long t = 0; t < ms; t += 16) {
            long d = Math.min(16, ms - t);
            LockSupport.parkNanos(d * 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
        }
    }

    private static List<View> roots() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The surface flinger's part: each shown SurfaceView has a surface of its size; a hidden or gone one has none. */
    private void surfaces() {
        for (View r : roots()) {
            collect(r);
        }
        for (Iterator<SurfaceView> it = surfaces.iterator(); it.hasNext(); ) {
            SurfaceView v = it.next();
            boolean on = v.isAttachedToWindow() && v.isShown() && v.getWindowVisibility() == View.VISIBLE;
            // A view that is hidden, off its window or in a window that is not visible gets size
            // 0, which destroys its surface; a detached view is also dropped from the set, so it
            // is never called back again.
            Surface.of(v).size(on ? v.getWidth() : 0, on ? v.getHeight() : 0);
            if (!v.isAttachedToWindow()) {
                it.remove();
            }
        }
    }

    private void collect(View v) {
        if (v instanceof SurfaceView) {
            surfaces.add((SurfaceView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** The windows in their order, each at its place; a SurfaceView shows its surface (see Surface). */
    private Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        List<View> rs = roots();   // stacked as the window manager does: by window type, then in the order added
        rs.sort(Comparator.comparingInt(r -> ((WindowManager.LayoutParams) r.getLayoutParams()).type));
        for (View r : rs) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) r.getLayoutParams();
            if (r.getVisibility() != View.VISIBLE || r.getWindowVisibility() != View.VISIBLE || r.getWidth() == 0) {
                continue;
            }
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            r.getLocationOnScreen(at);
            c.drawBitmap(render(r), at[0], at[1], null);
        }
        return b;
    }

    /** A window drawn as the phone's renderer does: each view into its own display list, sized as the view. */
    private Bitmap render(View root) {
        for (SurfaceView v : surfaces) {
            v.invalidate();
        }
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        ImageReader ir = ImageReader.newInstance(root.getWidth(), root.getHeight(), PixelFormat.RGBA_8888, 1);
        HardwareRenderer hr = new HardwareRenderer();
        hr.setSurface(ir.getSurface());
        hr.setContentRoot(root.updateDisplayListIfDirty());
        hr.createRenderRequest().syncAndDraw();
        Image image = ir.acquireNextImage();
        b.copyPixelsFromBuffer(image.getPlanes()[0].getBuffer());
        image.close();
        hr.destroy();
        ir.close();
        return b;
    }

    private static String png(Bitmap b, String file) throws Exception {
        try (OutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return "wrote " + file + " " + b.getWidth() + "x" + b.getHeight();
    }

    /** A home screen: the widget placed once (id bound, size reported, APPWIDGET_UPDATE sent), then drawn. */
    private Bitmap widget() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        float density = app.getResources().getDisplayMetrics().density;
        if (home == null) {
            ComponentName cn = new ComponentName(app, CalendarWidgetProvider.class);
            shadowOf(awm).bindAppWidgetId(WIDGET_ID, cn);
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, WIDGET_W_DP);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, WIDGET_W_DP);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, WIDGET_H_DP);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, WIDGET_H_DP);
            awm.updateAppWidgetOptions(WIDGET_ID, o);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
            settle();
            home = new FrameLayout(app);
        }
        View v = shadowOf(awm).getViewFor(WIDGET_ID);
        if (v != null && v.getParent() != home) {
            home.removeAllViews();
            home.addView(v);
        }
        int w = (int) (WIDGET_W_DP * density), h = (int) (WIDGET_H_DP * density);
        home.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The home screen is a single flat colour with the widget drawn over it; it holds no icons
        // or other widgets.
        b.eraseColor(0xff37474f);   // wallpaper
        home.draw(new Canvas(b));
        return b;
    }

    /** The innermost clickable view under (x, y). */
    private static View hit(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                View h = hit(c, x + g.getScrollX() - c.getLeft(), y + g.getScrollY() - c.getTop());
                if (h != null) {
                    return h;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private StatusBarNotification newest() {
        StatusBarNotification newest = null;
        for (StatusBarNotification s : shadowOf(nm()).getActiveNotifications()) {
            newest = newest == null || s.getPostTime() >= newest.getPostTime() ? s : newest;
        }
        return newest;
    }

    /** The shade's card: the small icon tinted grey, as a phone's shade does, then the title and the text lines. */
    private Bitmap notification(Notification n) {
        float dp = app.getResources().getDisplayMetrics().density;
        List<String> lines = new ArrayList<>();
        // Only the title, text, big text and sub text extras are shown, with no time, actions or
        // large icon; a value equal to a line already taken is skipped.
        for (String k : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT,
                Notification.EXTRA_SUB_TEXT}) {
            CharSequence cs = n.extras.getCharSequence(k);
            if (cs != null && !lines.contains(cs.toString())) {
                lines.addAll(Arrays.asList(cs.toString().split("\n")));
            }
        }
        int w = app.getResources().getDisplayMetrics().widthPixels;
        // Each line takes 22 dp under a 24 dp band, e.g. two lines at density 3 give (24 + 44) * 3
        // = 204 px.
        Bitmap b = Bitmap.createBitmap(w, (int) ((24 + 22 * lines.size()) * dp), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Drawable icon = n.getSmallIcon().loadDrawable(app);
        icon.setTint(Color.DKGRAY);
        icon.setBounds((int) (16 * dp), (int) (12 * dp), (int) (36 * dp), (int) (32 * dp));
        icon.draw(c);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(15 * dp);
        for (int k = 0; k < lines.size(); k++) {
            p.setTypeface(k == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            p.setColor(k == 0 ? Color.BLACK : Color.DKGRAY);
            c.drawText(lines.get(k), 48 * dp, (28 + 22 * k) * dp, p);
        }
        return b;
    }

    /** SurfaceView's surface: a bitmap-backed holder that a screen capture draws where the view stands. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        public static Holder of(SurfaceView v) {
            return ((Surface) Shadow.extract(v)).holder;
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        protected void dispatchDraw(Canvas c) {
            holder.paint(c);
        }
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private Bitmap bitmap;
        static volatile long posted = System.nanoTime() - 1000000000L;

        public boolean hasSurface() {
            return bitmap != null;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            lock.lock();
            if (bitmap == null) {
                lock.unlock();
                return null;
            }
            Canvas c = new Canvas(bitmap);
            if (dirty != null) {
                c.clipRect(dirty);
            }
            return c;
        }

        @Override
        public void unlockCanvasAndPost(Canvas c) {
            posted = System.nanoTime();
            lock.unlock();
        }

        void paint(Canvas c) {
            lock.lock();
            try {
                if (bitmap != null) {
                    c.drawBitmap(bitmap, 0, 0, null);
                }
            } finally {
                lock.unlock();
            }
        }

        /** Creates, resizes (w, h > 0) or destroys (0) the surface, calling back as the system does. */
        void size(int w, int h) {
            boolean on = w > 0 && h > 0, had = bitmap != null;
            if (on ? had && bitmap.getWidth() == w && bitmap.getHeight() == h : !had) {
                return;
            }
            List<SurfaceHolder.Callback> callbacks = new ArrayList<>(getCallbacks());
            for (int k = 0; !on && k < callbacks.size(); k++) {
                callbacks.get(k).surfaceDestroyed(this);
            }
            Bitmap b = on ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
            if (b != null) {
                // A new surface starts black, so a capture before the app's first post shows black
                // where the view stands.
                b.eraseColor(Color.BLACK);
            }
            lock.lock();
            bitmap = b;
            lock.unlock();
            for (int k = 0; on && !had && k < callbacks.size(); k++) {
                callbacks.get(k).surfaceCreated(this);
            }
            for (int k = 0; on && k < callbacks.size(); k++) {
                callbacks.get(k).surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }
    }

    /** The geocoder's backend: every fix resolves to the address given by the last location command. */
    @Implements(Geocoder.class)
    public static class Geo {
        static Address answer;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Latitude, longitude and max are ignored: any point, however far from the location
            // command's, resolves to that one address, or to an empty list before any location
            // command.
            return answer == null ? new ArrayList<Address>() : new ArrayList<>(Collections.singletonList(answer));
        }
    }
}
