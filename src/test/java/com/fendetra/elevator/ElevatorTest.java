/*
 * Checks Elevator, which takes its context once through setDebug and keeps it in the static
 * Elevator.context for every later call. Each test passes setDebug an Activity, or the Application
 * to see the refusals, and then calls methods that take no context. tearDown clears that static
 * and ElevatorModule.isDebug, since both would otherwise carry over into the next test. The
 * callback keeps only each answer's result string.
 */
package com.fendetra.elevator;

import static com.fendetra.elevator.UpdateAppRules.install;
import static com.fendetra.elevator.UpdateAppRules.json;
import static com.fendetra.elevator.UpdateAppRules.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElevatorTest {
    private Activity activity;
    private final Elevator elevator = new Elevator();
    private final List<String> answers = new ArrayList<>();
    private final UniJSCallback callback = answer -> answers.add(result(answer));

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Elevator.context = null;
        ElevatorModule.isDebug = false;
    }

    @Test
    public void theContextGivenToSetDebugServesTheOtherJobs() {
        // Returns "true" and stores the Activity that the following calls use.
        assertEquals("true", elevator.setDebug(activity, json("{\"isDebug\":false}")).getString("result"));

        assertEquals("true", elevator.openSystemSettings(json("{\"packageName\":\"com.zendania.app\"}")).getString("result"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zendania.app", settings.getDataString());

        // Answers in order: the request is true, the query before granting is false, and the query
        // after both location permissions are granted is true.
        elevator.requestLocationPermissions(json("{}"), callback);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        elevator.queryLocationPermissions(json("{}"), callback);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        elevator.queryLocationPermissions(json("{}"), callback);
        assertEquals(Arrays.asList("true", "false", "true"), answers);

        // An http address is accepted as well and reaches DownloadManager unchanged.
        install("com.android.providers.downloads");
        elevator.downloadUrl(json("{\"url\":\"http://example.com/app.apk\"}"), callback);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://example.com/app.apk", shadowOf(request).getUri().toString());
    }

    @Test
    public void setDebugTurnsTheLogOnAndOff() {
        elevator.setDebug(activity, json("{\"isDebug\":true}"));
        elevator.requestCameraPermissions(json("{}"), callback);
        // With debug on, the camera request logs under the ElevatorModule tag.
        assertFalse(ShadowLog.getLogsForTag("ElevatorModule").isEmpty());

        elevator.setDebug(activity, json("{\"isDebug\":false}"));
        ShadowLog.clear();
        elevator.requestCameraPermissions(json("{}"), callback);
        assertTrue(ShadowLog.getLogsForTag("ElevatorModule").isEmpty());
    }

    @Test
    public void clearAppCacheDeletesTheCacheWithItsContents() throws Exception {
        // setDebug comes first in every test because it is the only way the context reaches
        // Elevator.
        elevator.setDebug(activity, json("{\"isDebug\":false}"));
        File cache = activity.getCacheDir();
        assertTrue(new File(cache, "index.html").createNewFile());
        elevator.clearAppCache(json("{}"), callback);
        // There is one answer only, and the cache folder is gone rather than just emptied.
        assertEquals(Arrays.asList("true"), answers);
        assertFalse(cache.exists());
    }

    @Test
    public void checkAppVersionOpensTheAppMarket() {
        elevator.setDebug(activity, json("{\"isDebug\":false}"));
        // The expected package matches what UpdateAppRules expects for this brand.
        ShadowBuild.setBrand("vivo");
        elevator.checkAppVersion(json("{}"), callback);
        assertEquals("com.bbk.appstore", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutAnActivityNeitherSettingsNorPermissionsOpen() {
        // An Application context makes the settings call answer false, and both refusals show a
        // toast; nothing is started.
        elevator.setDebug(RuntimeEnvironment.getApplication(), json("{\"isDebug\":false}"));
        assertEquals("false", elevator.openSystemSettings(json("{\"packageName\":\"p\"}")).getString("result"));
        assertEquals("打开应用设置需要在页面内进行申请", ShadowToast.getTextOfLatestToast());
        elevator.requestCameraPermissions(json("{}"), callback);
        assertEquals("申请权限需要在页面内进行申请", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
