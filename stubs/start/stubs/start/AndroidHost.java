/*
 * Stand-in for the parts of Android's system side that Robolectric leaves to the test:
 * - the phone's storage and media (preparePhone, which PhoneApp calls before the app starts):
 *   external storage mounted, the media store (MediaStoreProvider) under the "media" authority,
 *   and the media info MediaPlayer reads from a sound (SoundInfo);
 * - the activity manager: activities the app starts are created, the one in front is paused
 *   first (finishing or not) and stopped, a finished one is paused, destroyed and its result
 *   handed back; what an onPause posts runs before the next activity resumes; recreate() makes a
 *   new instance in the same place (FLAG_ACTIVITY_CLEAR_TOP and singleTop as Android does them);
 *   intents for other apps are kept, not run;
 * - started services: startService creates the service and runs onStartCommand, stopService
 *   destroys it;
 * - the permission dialog (the user allows or denies) and the display (a SurfaceView gets a
 *   surface the app can draw on);
 * - the phone's Wi-Fi: joining an access point, switching Wi-Fi off or being on no access point,
 *   with the system's broadcasts (network state; supplicant state on leaving); the scan and the
 *   app's network requests are answered by ShadowPhoneWifiManager and
 *   ShadowPhoneConnectivityManager, and the Wi-Fi settings screen (WifiSettingsActivity) is
 *   registered for Settings.ACTION_WIFI_SETTINGS (preparePhone) and run when the app opens it.
 * Time passes on the main looper together with real time, since the camera stand-in and the app's
 * network and timer threads run for real. Used by StartApp and by the tests.
 */
package stubs.start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidHost {

    private static final long STEP_MS = 10L;
    /** The phone's Wi-Fi settings screen (its stand-in). */
    private static final ComponentName WIFI_SETTINGS =
            new ComponentName("com.android.settings", WifiSettingsActivity.class.getName());

    /** One activity of the task, bottom first. */
    private static class Record {
        final ActivityController<? extends Activity> controller;
        /** Who started it for a result, and with which request code (-1: no result wanted). */
        final Record caller;
        final int requestCode;
        /** Resumed and not paused since. */
        boolean resumed;

        Record(ActivityController<? extends Activity> controller, Record caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        /** Its instance: after recreate() the new one, which the controller made. */
        Activity activity() {
            return controller.get();
        }

        void pause() {
            if (resumed) {
                resumed = false;
                controller.pause();
            }
        }
    }

    private final Application mApp;
    private final List<Record> mTask = new ArrayList<Record>();
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<Intent> mExternalIntents = new ArrayList<Intent>();
    private int mStartId;
    private int mLastAnsweredPermissionRequest = -1;
    /** Some activity of the app, for Robolectric's list of started activities. */
    private Activity mAnyActivity;

    public AndroidHost(Application app) {
        mApp = app;
    }

    // === the phone ===

    /**
     * The phone's side the app finds when it starts (called from Application.onCreate, before the
     * app's own): external storage mounted (Robolectric's default is "removed"), the media store
     * under the "media" authority, the sounds' media info for MediaPlayer, and the Wi-Fi settings
     * screen.
     */
    public static void preparePhone(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        MediaStoreProvider mediaStore = new MediaStoreProvider();
        mediaStore.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowMediaPlayer.setMediaInfoProvider(new SoundInfo(app));
        IntentFilter wifiSettings = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        wifiSettings.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(WIFI_SETTINGS);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(WIFI_SETTINGS, wifiSettings);
    }

    // === activities ===

    /** Starts the app's launcher activity (or any of its activities) as the home screen does. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        Intent intent = new Intent(mApp, activityClass);
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Record r = new Record(Robolectric.buildActivity(activityClass, intent), null, -1);
        mTask.add(r);
        mAnyActivity = r.activity();
        r.controller.setup();
        r.resumed = true;
        step();
        return activityClass.cast(r.activity());
    }

    /** The activity in front, or null when the task is empty. */
    public Activity top() {
        return mTask.isEmpty() ? null : mTask.get(mTask.size() - 1).activity();
    }

    /** The activity in front when it is of this class, else null. */
    public <T extends Activity> T top(Class<T> activityClass) {
        Activity a = top();
        return activityClass.isInstance(a) ? activityClass.cast(a) : null;
    }

    /** Intents the app sent to activities outside itself (other apps, system screens). */
    public List<Intent> getExternalIntents() {
        return mExternalIntents;
    }

    /** Finishes every activity of the task (the user leaves the app) and stops its services. */
    public void close() {
        while (!mTask.isEmpty()) {
            Record r = mTask.remove(mTask.size() - 1);
            if (!r.activity().isDestroyed()) {
                try {
                    r.pause();
                    r.controller.stop().destroy();
                } catch (RuntimeException e) {
                    System.out.println("[host] " + name(r.activity()) + " failed to close: " + e);
                }
            }
        }
        for (ServiceController<? extends Service> s : mServices.values()) {
            s.destroy();
        }
        mServices.clear();
        ShadowLooper.idleMainLooper();
    }

    private void handleStartedActivities() {
        while (true) {
            ShadowActivity.IntentForResult next = nextStartedActivity();
            if (next == null) {
                return;
            }
            startActivity(next.intent, next.requestCode);
        }
    }

    private ShadowActivity.IntentForResult nextStartedActivity() {
        // Robolectric keeps two lists of started activities (with and without request codes):
        // both are taken from, so they stay in step.
        ShadowActivity.IntentForResult next = null;
        if (mAnyActivity != null) {
            next = Shadows.shadowOf(mAnyActivity).getNextStartedActivityForResult();
        }
        Intent intent = Shadows.shadowOf(mApp).getNextStartedActivity();
        if (next == null && intent != null) {
            next = new ShadowActivity.IntentForResult(intent, -1);
        }
        return next;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(mApp.getPackageManager());
        }
        Class<? extends Activity> cls = null;
        if (component != null && (component.getPackageName().equals(mApp.getPackageName()) || component.equals(WIFI_SETTINGS))) {
            intent.setComponent(component);
            try {
                cls = (Class<? extends Activity>) Class.forName(component.getClassName(), true,
                        getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("[host] permission dialog");
                return;
            }
            mExternalIntents.add(intent);
            System.out.println("[host] the app asks the system to open: " + intent);
            return;
        }
        Record caller = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);

        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int index = indexOf(cls);
            if (index >= 0) {
                // The activities above it go; a singleTop one gets the intent, another is made anew.
                while (mTask.size() > index + 1) {
                    Record above = mTask.remove(mTask.size() - 1);
                    if (!above.activity().isDestroyed()) {
                        above.pause();
                        above.controller.stop().destroy();
                    }
                }
                Record target = mTask.get(index);
                if (isSingleTop(cls, intent)) {
                    target.controller.newIntent(intent);
                    if (!target.activity().isFinishing()) {
                        target.controller.restart().resume().postResume();
                        target.resumed = true;
                    }
                    return;
                }
                mTask.remove(index);
                target.controller.destroy();
                caller = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
            }
        }
        // The one in front pauses first, finishing or not, and what its onPause posted runs
        // before the next one starts.
        if (caller != null) {
            caller.pause();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Record r = new Record(Robolectric.buildActivity(cls, intent), requestCode >= 0 ? caller : null, requestCode);
        mTask.add(r);
        mAnyActivity = r.activity();
        System.out.println("[host] start " + cls.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        r.controller.setup();
        r.resumed = true;
        if (caller != null && !caller.activity().isFinishing()) {
            caller.controller.stop();
        }
    }

    private boolean isSingleTop(Class<? extends Activity> cls, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            ActivityInfo info = mApp.getPackageManager().getActivityInfo(new ComponentName(mApp, cls), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int indexOf(Class<? extends Activity> cls) {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            if (mTask.get(i).activity().getClass() == cls) {
                return i;
            }
        }
        return -1;
    }

    private void handleFinishedActivities() {
        for (int i = mTask.size() - 1; i >= 0; i--) {
            Record r = mTask.get(i);
            if (!r.activity().isFinishing() && !r.activity().isDestroyed()) {
                continue;
            }
            boolean wasTop = (i == mTask.size() - 1);
            mTask.remove(i);
            System.out.println("[host] " + name(r.activity()) + " finished");
            if (!r.activity().isDestroyed()) {
                r.pause();
                // what its onPause posted runs before the one below resumes
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            Record below = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
            if (r.caller != null && mTask.contains(r.caller)) {
                ShadowActivity s = Shadows.shadowOf(r.activity());
                Shadows.shadowOf(r.caller.activity()).callOnActivityResult(r.requestCode, s.getResultCode(),
                        s.getResultIntent());
            }
            if (wasTop && below != null && !below.activity().isFinishing()) {
                below.controller.restart().resume().postResume();
                below.resumed = true;
            }
            if (!r.activity().isDestroyed()) {
                r.controller.stop().destroy();
            }
            i = mTask.size();
        }
    }

    // === services ===

    @SuppressWarnings("unchecked")
    private void handleServices() {
        while (true) {
            Intent intent = Shadows.shadowOf(mApp).getNextStartedService();
            if (intent == null) {
                break;
            }
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            String key = component.getClassName();
            ServiceController<? extends Service> s = mServices.get(key);
            if (s == null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(key, true,
                            getClass().getClassLoader());
                    s = Robolectric.buildService(cls, intent).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                mServices.put(key, s);
                System.out.println("[host] service " + component.getShortClassName() + " created");
            }
            s.withIntent(intent).startCommand(0, ++mStartId);
        }
        while (true) {
            Intent intent = Shadows.shadowOf(mApp).getNextStoppedService();
            if (intent == null) {
                break;
            }
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> s = component == null ? null : mServices.remove(component.getClassName());
            if (s != null) {
                s.destroy();
                System.out.println("[host] service " + component.getShortClassName() + " destroyed");
            }
        }
    }

    // === Wi-Fi ===

    /**
     * The phone is connected to the access point ssid: Wi-Fi on, a connected Wi-Fi network, the
     * SSID in the connection info, and the system's NETWORK_STATE_CHANGED broadcast.
     */
    public void joinWiFi(String ssid) {
        join(mApp, ssid);
        step();
    }

    /**
     * The system joins the access point ssid (from any thread, as the phone's Wi-Fi does it): the
     * connection state as joinWiFi describes it, and the broadcast posted to the main looper.
     */
    static void join(Context app, String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("\"" + ssid + "\"");
        Shadows.shadowOf(info).setBSSID("02:00:00:00:01:00");
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = reportWifiNetwork(app, true);
        sendSystemBroadcast(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** A broadcast of the system's, sent from any thread: delivered on the main looper. */
    static void sendSystemBroadcast(final Context app, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }

    /** The SSID the phone is joined to, or null when it is on no access point. */
    static String joinedSsid(Context app) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = (info == null || info.getSSID() == null) ? null : info.getSSID().replace("\"", "");
        return WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }

    /** The phone's Wi-Fi is switched off: no Wi-Fi network, no SSID; mobile data stays. */
    public void wifiOff() {
        leaveWiFi(WifiManager.WIFI_STATE_DISABLED);
    }

    /** Wi-Fi is on but joined to no access point (the system reports "<unknown ssid>"); mobile data stays. */
    public void wifiDisconnected() {
        leaveWiFi(WifiManager.WIFI_STATE_ENABLED);
    }

    private void leaveWiFi(int wifiState) {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setWifiState(wifiState);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(WifiManager.UNKNOWN_SSID);
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo lost = reportWifiNetwork(mApp, false);
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        step();
    }

    /**
     * The networks the system reports: a connected Wi-Fi as the active network, or, with Wi-Fi
     * lost, mobile data active and the Wi-Fi network disconnected. Returns the Wi-Fi network's info.
     */
    public static NetworkInfo reportWifiNetwork(Context app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        if (connected) {
            Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        } else {
            Shadows.shadowOf(cm).clearAllNetworks();
            Shadows.shadowOf(cm).setActiveNetworkInfo(networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
            Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        }
        return network;
    }

    /** A network's info as the system makes it (with its type name, which the shadow's lacks). */
    private static NetworkInfo networkInfo(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    // === the user and the screen ===

    /**
     * Answers the permission dialog the front activity asked for last, as the user would:
     * allow (the permissions are granted) or deny. Returns the permissions asked, or null when no
     * new dialog is open.
     */
    public String[] answerPermissionDialog(boolean allow) {
        Activity a = top();
        if (a == null) {
            return null;
        }
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        if (request == null || request.requestCode == mLastAnsweredPermissionRequest) {
            return null;
        }
        mLastAnsweredPermissionRequest = request.requestCode;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            Shadows.shadowOf(mApp).grantPermissions(request.requestedPermissions);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        step();
        return request.requestedPermissions;
    }

    /**
     * The display gives the SurfaceView a surface of the view's size (640x480 if not laid out):
     * the callbacks the app added to the view's holder get surfaceCreated and surfaceChanged with
     * it. Robolectric's own holder gives no canvas, this one draws into a bitmap.
     */
    public Screen showSurface(SurfaceView view) {
        int w = view.getWidth() > 0 ? view.getWidth() : 640;
        int h = view.getHeight() > 0 ? view.getHeight() : 480;
        Screen screen = new Screen(w, h);
        ShadowSurfaceView shadow = Shadows.shadowOf(view);
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
                shadow.getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, PixelFormat.RGBA_8888, w, h);
        }
        return screen;
    }

    /** A surface on the display: a bitmap the app draws on, and a count of the frames it posted. */
    public static class Screen implements SurfaceHolder {
        private final Bitmap mBitmap;
        private final AtomicInteger mPosted = new AtomicInteger();

        Screen(int width, int height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** Frames the app drew and posted to the display. */
        public int getFramesShown() {
            return mPosted.get();
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(mBitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(mBitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mPosted.incrementAndGet();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    /** What the front activity shows: title, then visible texts, buttons and images, one a line. */
    public String describeScreen() {
        Activity a = top();
        if (a == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(a.getClass().getSimpleName());
        if (a.getActionBar() != null && a.getActionBar().getTitle() != null) {
            sb.append(" \"").append(a.getActionBar().getTitle()).append('"');
        } else if (a.getTitle() != null) {
            sb.append(" \"").append(a.getTitle()).append('"');
        }
        sb.append('\n');
        describe(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        if (v instanceof CompoundButton) {
            sb.append("  [").append(((CompoundButton) v).isChecked() ? "x" : " ").append("] ")
                    .append(((CompoundButton) v).getText()).append(enabled(v)).append('\n');
        } else if (v instanceof Button) {
            sb.append("  [button ").append(((Button) v).getText()).append(']').append(enabled(v)).append('\n');
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                String s = text.toString().replace('\n', ' ');
                if (s.length() > 100) {
                    s = s.substring(0, 100) + "...";
                }
                sb.append("  \"").append(s).append('"').append('\n');
            }
        } else if (v instanceof ImageButton) {
            sb.append("  [image button ").append(label(v, id)).append(']').append(enabled(v)).append('\n');
        } else if (v instanceof ImageView && id != null && ((ImageView) v).getDrawable() != null) {
            sb.append("  (image ").append(id).append(')').append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb);
            }
        }
    }

    private static String enabled(View v) {
        return v.isEnabled() ? "" : " (disabled)";
    }

    private static String label(View v, String id) {
        if (v.getContentDescription() != null) {
            return v.getContentDescription().toString();
        }
        return id != null ? id : "?";
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return mApp.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // === time ===

    /** One round: the main looper runs what is due, then started activities and services are handled. */
    public void step() {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20; i++) {
            main.idle();
            int before = mTask.size();
            Activity topBefore = top();
            handleServices();
            handleStartedActivities();
            handleFinishedActivities();
            main.idle();
            if (mTask.size() == before && top() == topBefore && main.isIdle()) {
                break;
            }
        }
    }

    /** Lets time pass (main looper and real time together) until the condition holds. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMs) {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                throw new IllegalStateException("condition failed", e);
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            main.idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Lets ms of time pass. */
    public void runFor(long ms) {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.FALSE;
            }
        }, ms);
    }

    private static String name(Activity a) {
        return a.getClass().getSimpleName();
    }
}
