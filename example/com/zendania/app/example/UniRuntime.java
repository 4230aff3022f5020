/*
 * Stands in for the uni-app host so native modules can be driven from a script on Robolectric.
 * run() first installs a package under the downloads provider's name, starts a plain Activity and
 * fills modules from the asset registration. It then reads the script line by line: each line is a
 * grant, a tap or a reflective call, and report() runs after every one. report() prints the
 * toasts, started activities and permission requests that are new since the last line, and
 * remembers the latest start for result as nativePage; tap() opens that page as LoginActivity,
 * clicks it and hands its result to the modules.
 */
package com.zendania.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fendetra.elevator.ui.LoginActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the uni-app runtime's part, with Robolectric as the Android host: registers the modules from the app's
 * assets/dcloud_uniplugins.json, gives each an instance on a started Activity, and calls their @UniJSMethod methods
 * from the file named by the system property "calls", one a line: {@code <module name> <method> [argument]}.
 * {@code grant <permission>...} allows permissions as the system dialog would; {@code tap} taps the native page's text.
 */
@RunWith(RobolectricTestRunner.class)
public class UniRuntime {
    /**
     * Keyed by the registered name in registration order, which is also the order in which tap()
     * hands results out; a repeated name replaces the earlier module but keeps its place.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private Application application;
    private Activity activity;
    /**
     * The last start for result seen by report(); tap() consumes it and sets it back to null.
     */
    private IntentForResult nativePage;
    /**
     * Compared by identity, so a request the shadow still holds from an earlier line is not
     * printed again.
     */
    private PermissionsRequest lastRequest;
    /**
     * How many entries of the shadow's ever-growing toast list have been printed; report() prints
     * from this index on.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        // Routes Log output to stdout so module logging lands between the script's own lines.
        ShadowLog.stream = System.out;
        application = RuntimeEnvironment.getApplication();
        // Makes the package manager report the downloads provider as installed to any module that
        // looks it up.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(application.getPackageManager()).installPackage(downloads);
        // setup() drives the Activity through create, start and resume; it is the context that
        // every module instance wraps.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before the script, since calls look modules up by name.
        register();

        // The "calls" system property has to name the script file.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps spaces inside the argument: m f {"a": 1} splits into m, f and
            // {"a": 1}.
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("grant")) {
                // Every word after "grant" becomes a granted permission.
                shadowOf(application).grantPermissions(Arrays.copyOfRange(words, 1, words.length));
            } else if (words[0].equals("tap")) {
                tap();
            } else {
                // The argument is the third word if there is one, else null.
                call(modules.get(words[0]), words[1], words.length > 2 ? words[2] : null);
            }
            // Runs after grant and tap lines too, so whatever those trigger is printed.
            report();
        }
    }

    private void register() throws Exception {
        // Expects an object with a nativePlugins array of groups, each holding a plugins array;
        // only entries whose type is "module" are loaded, and the rest are skipped.
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                JSONArray plugins = ((JSONObject) group).getJSONArray("plugins");
                for (Object item : plugins) {
                    JSONObject plugin = (JSONObject) item;
                    if ("module".equals(plugin.getString("type"))) {
                        // The class is loaded by name and built through its no-argument
                        // constructor, so a class without one fails the run.
                        UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                                .getDeclaredConstructor().newInstance();
                        // Each module gets its own UniSDKInstance, all of them on the same
                        // Activity.
                        module.mUniSDKInstance = new UniSDKInstance(activity);
                        modules.put(plugin.getString("name"), module);
                    }
                }
            }
        }
    }

    private void call(UniModule module, String name, String argument) throws Exception {
        // getMethods lists public methods, inherited ones included; the first one with the name
        // and @UniJSMethod is called and the search stops, so among overloads the one taken
        // depends on reflection order.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Parameters are filled by type: every JSONObject gets the argument parsed, or an
                // empty object when there is none; every int gets the argument as a number, so the
                // argument must then be present; callbacks print what they receive; any other type
                // stays null.
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == JSONObject.class) {
                        values[i] = JSON.parseObject(argument == null ? "{}" : argument);
                    } else if (types[i] == int.class) {
                        values[i] = Integer.parseInt(argument);
                    } else if (types[i] == UniJSCallback.class) {
                        values[i] = (UniJSCallback) data -> System.out.println("callback: " + data);
                    }
                }
                // An exception thrown by the module arrives wrapped in InvocationTargetException
                // and ends the run.
                Object result = method.invoke(module, values);
                // void methods print nothing; a null return prints as "returned: null".
                if (method.getReturnType() != void.class) {
                    System.out.println("returned: " + result);
                }
                return;
            }
        }
        // Reached only when no public method matches both the name and the annotation.
        System.out.println("no @UniJSMethod " + name);
    }

    /** The person taps the native page's text; the host hands the page's result to each module. */
    private void tap() {
        // A tap before any start for result does nothing but say so.
        if (nativePage == null) {
            System.out.println("no native page is open");
            return;
        }
        // The page is built from the very intent the module started, so it sees the same extras;
        // the click then goes to the first child of the content view's first child.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, nativePage.intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // Every module receives the result, whichever one started the page.
        for (UniModule module : modules.values()) {
            module.onActivityResult(nativePage.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        // Cleared so that a second tap reports no page instead of replaying the first.
        nativePage = null;
    }

    private void report() {
        // Only the toasts past toastsShown are new since the last line.
        List<Toast> toasts = shadowOf(application).getShownToasts();
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            // The toast text is read from the shadow's private field through reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toastsShown = toasts.size();
        IntentForResult started;
        // Drains every start recorded since the last line; a plain startActivity is recorded with
        // request code -1, so only non-negative codes count as pages awaiting a result, and the
        // last of them wins.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode >= 0) {
                System.out.println("started: " + started.intent.toUri(0) + " for result " + started.requestCode);
                nativePage = started;
            } else {
                System.out.println("started: " + started.intent.toUri(0));
            }
        }
        // Only the most recent request is kept, so if one line makes two requests, just the second
        // is printed.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            System.out.println("permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
            lastRequest = request;
        }
    }
}
