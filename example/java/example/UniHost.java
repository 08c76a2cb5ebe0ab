/*
 * Drives the registered uni-app modules from text lines under Robolectric. The constructor reads
 * dcloud_uniplugins.json from the app assets, creates and starts each declared hook, maps module
 * names to classes, and sets up HostActivity with this host attached. Modules are instantiated by
 * call() only at their first use. After each line, run() idles the main looper and report() prints
 * what changed: new toasts, started intents (activities of this package are launched and become
 * the top), and dialog or screen texts. The answered request, the pending battery question, the
 * toast count and the last printed texts carry over between lines, so each line depends on the
 * ones before it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Plays the uni-app runtime's part under Robolectric: it reads the plug-in registration, starts the
 * hooks and a host activity, creates each module at its first call, and runs call lines. Besides
 * "Module.method [JSON arguments]", a line may answer for the user and the device:
 * grant, deny, deny-forever, fix LAT LNG, wait MS, resume, click TEXT-OR-ID, manufacturer NAME,
 * broadcast ACTION.
 * What the jobs show (callback data, return values, toasts, dialogs, screens, started intents) is
 * printed and kept in {@link #log}.
 */
public class UniHost {
    /**
     * Module name to class, in registration order; call() instantiates from this map.
     */
    final Map<String, Class<?>> moduleClasses = new LinkedHashMap<>();
    /**
     * Modules created so far, keyed by name and reused by later calls; HostActivity forwards
     * permission results and resume to each of them.
     */
    final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Every printed line, in order, so callers can inspect what the jobs showed.
     */
    public final List<String> log = new ArrayList<>();
    public final List<UniAppHookProxy> hooks = new ArrayList<>();
    public final HostActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<HostActivity> controller;
    private final PrintStream out;
    /**
     * Controller of the foreground activity: the host's own controller, except between launch() of
     * an activity of this package and the click that finishes it.
     */
    private ActivityController<? extends Activity> top;
    /**
     * The request last delivered, so a second grant or deny without a new request prints "no
     * permission request" instead of delivering it again.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Last printed dialog and screen text; show() compares against it so an unchanged window is
     * not printed again, and null means none was showing.
     */
    private String lastDialog;
    private String lastScreen;
    /**
     * Set when the last printed started intent was the battery-optimisation request, so that the
     * next grant or deny line answers it instead of a permission request.
     */
    private boolean batteryAsked;
    /**
     * How many toasts were already reported.
     */
    private int toasts;

    public UniHost(PrintStream out) throws Exception {
        this.out = out;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A hook is created and given onCreate(app) before the activity exists; if a plugin
            // entry has no hooksClass, only its modules are registered.
            for (Object entry : registration.getJSONArray("nativePlugins")) {
                JSONObject plugin = (JSONObject) entry;
                String hooksClass = plugin.getString("hooksClass");
                if (hooksClass != null) {
                    UniAppHookProxy hook = (UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance();
                    hook.onCreate(app);
                    hooks.add(hook);
                }
                for (Object m : plugin.getJSONArray("plugins")) {
                    // A later entry with the same name replaces the earlier class.
                    moduleClasses.put(((JSONObject) m).getString("name"), Class.forName(((JSONObject) m).getString("class")));
                }
            }
        }
        controller = Robolectric.buildActivity(HostActivity.class);
        activity = controller.get();
        // The host is attached before setup() runs the lifecycle, so the onResume during setup
        // already sees it.
        activity.host = this;
        controller.setup();
        top = controller;
    }

    public void runFile(String path) throws Exception {
        // Blank lines and lines starting with # are skipped; every other line is echoed as ">
        // line" before it runs.
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                print("> " + line);
                run(line);
            }
        }
    }

    /** Runs one line and returns what a call returned. */
    public Object run(String line) throws Exception {
        // Splits at the first run of whitespace: "fix 39.9 116.3" gives "fix" and "39.9 116.3"; a
        // line with one word gets an empty rest.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Object result = null;
        switch (words[0]) {
            case "grant": answer(true, false); break;
            // Deny leaves the rationale flag true, so the module may ask again; deny-forever sets
            // it false.
            case "deny": answer(false, true); break;
            case "deny-forever": answer(false, false); break;
            case "fix": fix(rest.split("\\s+")); break;
            case "wait": pass(Long.parseLong(rest)); break;
            // Pausing and resuming the host makes HostActivity pass onActivityResume to each
            // module.
            case "resume": controller.pause().resume(); break;
            case "click": click(rest); break;
            case "manufacturer": ShadowBuild.setManufacturer(rest); break;
            case "broadcast": app.sendBroadcast(new Intent(rest)); break;
            // Any other first word is a call target; with nothing after it the method gets an
            // empty argument array.
            default: result = call(words[0], rest.isEmpty() ? new JSONArray() : JSON.parseArray(rest));
        }
        // Runs the work posted by the step, so report() sees its dialogs, toasts and started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        report();
        return result;
    }

    private Object call(String target, JSONArray args) throws Exception {
        // Splits at the last dot: "LocationModule.getLocation" gives module "LocationModule" and
        // method "getLocation"; a target without a dot throws here.
        String moduleName = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        UniModule module = modules.get(moduleName);
        if (module == null) {
            // A name that is not registered gives a null class and a NullPointerException.
            module = (UniModule) moduleClasses.get(moduleName).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(moduleName, module);
        }
        // The first public method with that name and either annotation is used; with overloads,
        // which one is found first depends on the order getMethods returns.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName)
                    && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // i walks the parameters and a walks the JSON arguments; a callback parameter gets
                // a new Callback without using an argument, and parameters left over get null. For
                // (JSONObject, UniJSCallback) and "[{}]", the values are {} and a Callback.
                for (int i = 0, a = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class ? new Callback(target)
                            : a < args.size() ? args.getObject(a++, method.getGenericParameterTypes()[i]) : null;
                }
                Object result = method.invoke(module, values);
                // Only non-void methods print "target = json"; the result is returned either way.
                if (method.getReturnType() != void.class) {
                    print(target + " = " + JSON.toJSONString(result));
                }
                return result;
            }
        }
        throw new IllegalArgumentException("no method " + target);
    }

    /**
     * Answers the system dialog: the battery optimisation request when it was the last thing
     * started, otherwise the foreground activity's last permission request.
     */
    private void answer(boolean grant, boolean askAgain) {
        // The foreground activity, whose last permission request is the one answered.
        Activity activity = top.get();
        if (batteryAsked) {
            batteryAsked = false;
            // The battery answer sets the ignoring flag to the grant value, then pauses and
            // resumes the foreground so that resume-time checks read it.
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), grant);
            top.pause().resume();
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            print("no permission request");
            return;
        }
        answered = request;
        // The array starts all zero, which is PERMISSION_GRANTED, so a grant leaves it as it is.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            for (String permission : request.requestedPermissions) {
                // Sets the rationale flag that tells the module whether the user may be asked
                // again.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
            }
        }
        // As the system does on delivery, the activity may ask again from here on.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Delivered to the foreground activity; when that is HostActivity, it reaches every
        // module.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets time pass for the SDK's own threads, in real time, and for the main looper's clock. */
    private void pass(long millis) throws InterruptedException {
        // Runs in 100 ms steps, rounded up: "wait 250" runs three steps and 300 ms; "wait 0" runs
        // none.
        for (long step = 0; step < millis; step += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Feeds a GPS fix to the device's location manager. */
    private void fix(String[] latLng) {
        // The line is "fix LAT LNG", so the first number is the latitude; the fix has 5 m accuracy
        // and current wall and elapsed times.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLng[0]));
        location.setLongitude(Double.parseDouble(latLng[1]));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Clicks the visible view with this text or id, in the showing dialog or else on the screen. */
    private void click(String name) {
        View window = dialogWindow();
        // A showing dialog is searched instead of the screen.
        View view = find(window != null ? window : top.get().getWindow().getDecorView(), name);
        if (view == null) {
            print("nothing to click: " + name);
            return;
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // When a launched activity finishes after the click, it is torn down and the host is
        // resumed, which passes onActivityResume to the modules.
        if (top != controller && top.get().isFinishing()) {
            top.pause().stop().destroy();
            top = controller;
            controller.resume();
        }
    }

    private View find(View view, String name) {
        // An invisible view hides its whole subtree, both from clicks and from reports.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the id's resource entry name or the exact text; the search is depth-first and
        // returns the first match in child order.
        if (view.getId() > 0 && name.equals(idName(view))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // Views whose id has no resource entry get null, so they never match by id.
            return null;
        }
    }

    /** The visible texts of a window, with a switch's or check box's state after its text. */
    private void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends TextView, so it is tested first; it is reported by id name and
        // state, as "switch3 on", and not by its text.
        if (view instanceof CompoundButton) {
            into.add(idName(view) + (((CompoundButton) view).isChecked() ? " on" : " off"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private void report() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        // If several toasts appeared since the last report, only the latest text is printed.
        if (toasts < shown.size()) {
            toasts = shown.size();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent intent;
        // Drains every started activity. Intents for this package are launched; permission
        // requests are left to the grant and deny lines; others are printed, and batteryAsked
        // reflects the last one printed.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                batteryAsked = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction());
                print("started: " + intent.toUri(0));
            }
        }
        lastDialog = show("dialog", dialogWindow(), lastDialog);
        // The host's own screen passes null and is never printed, and lastScreen is cleared.
        lastScreen = show("screen " + top.get().getClass().getSimpleName(),
                top != controller ? top.get().getWindow().getDecorView() : null, lastScreen);
    }

    /** The window of the dialog now showing, or null. */
    private View dialogWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Prints what a window shows when it differs from what was printed last. */
    private String show(String label, View window, String last) {
        // Returning null clears the last text, so the window prints again when it next shows.
        if (window == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        texts(window, texts);
        // For example "dialog: [title, switch3 on]", as List.toString formats it.
        String shown = label + ": " + texts;
        if (!shown.equals(last)) {
            print(shown);
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            // A class that cannot be loaded is printed as started instead of launched.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The host is paused before the new activity is set up, as on a real switch of the
            // foreground.
            controller.pause();
            top = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ClassNotFoundException e) {
            print("started: " + intent.toUri(0));
        }
    }

    private void print(String line) {
        log.add(line);
        out.println(line);
    }

    /** What the host's JavaScript side receives. */
    private class Callback implements UniJSCallback {
        private final String target;

        Callback(String target) {
            this.target = target;
        }

        @Override
        public void invoke(Object data) {
            // Printed as "Module.method invoke json" or "Module.method invokeAndKeepAlive json";
            // the tests search the log for these prefixes.
            print(target + " invoke " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print(target + " invokeAndKeepAlive " + JSON.toJSONString(data));
        }
    }
}
