/*
 * Checks ElevatorModule's JavaScript-facing methods on a Robolectric Activity. Each test gets a
 * fresh Activity and a module whose UniSDKInstance wraps it, and passes arguments as JSON built by
 * json(). Every callback payload is recorded in answers in call order and read back with
 * answer(i). The module's static isDebug flag is reset after each test because it outlives the
 * test instance. The updateApp tests hand module::updateApp to the shared checks in
 * UpdateAppRules, so this module and PayUtilsForJava are held to the same rules.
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;

import com.fendetra.elevator.ui.LoginActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElevatorModuleTest {
    /**
     * Download address that the download tests pass in and expect back unchanged.
     */
    private static final String APK_URL = "https://example.com/app.apk";

    private Activity activity;
    private ElevatorModule module;
    private final List<Object> answers = new ArrayList<>();
    /**
     * A method reference, so each invocation appends its payload untouched.
     */
    private final UniJSCallback callback = answers::add;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ElevatorModule();
        // Tests that need a context other than an Activity replace this instance.
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // The flag is static, so without this a debug test would leave logging on for the next
        // test.
        ElevatorModule.isDebug = false;
    }

    private String answer(int index) {
        // Reads the result field as a string, so a boolean true compares as "true".
        return result(answers.get(index));
    }

    @Test
    public void setDebugTurnsTheLogOnAndOff() {
        // setDebug answers directly through its return value; with debug on, the camera request
        // must log a line containing the checked text under the ElevatorModule tag.
        assertEquals("true", module.setDebug(json("{\"isDebug\":true}")).getString("result"));
        module.requestCameraPermissions(json("{}"), callback);
        assertTrue(ShadowLog.getLogsForTag("ElevatorModule").stream().anyMatch(l -> l.msg.contains("申请摄像头")));

        module.setDebug(json("{\"isDebug\":false}"));
        // Clearing the buffer leaves only what the second request logs, which with debug off must
        // be nothing.
        ShadowLog.clear();
        module.requestCameraPermissions(json("{}"), callback);
        assertTrue(ShadowLog.getLogsForTag("ElevatorModule").isEmpty());
    }

    @Test
    public void openSystemSettingsShowsTheAppDetails() {
        // The settings intent carries the given package in a package: URI.
        assertEquals("true", module.openSystemSettings(json("{\"packageName\":\"com.zendania.app\"}")).getString("result"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.zendania.app", intent.getDataString());
    }

    @Test
    public void withoutAnActivityNeitherSettingsNorPermissionsOpen() {
        // With only the Application as context, both settings and the native page refuse with
        // "false" and the same toast, and nothing is started on the application either.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        assertEquals("false", module.openSystemSettings(json("{\"packageName\":\"p\"}")).getString("result"));
        assertEquals("打开应用设置需要在页面内进行申请", ShadowToast.getTextOfLatestToast());
        assertEquals("false", module.openNativePage(json("{}")).getString("result"));
        assertEquals("打开应用设置需要在页面内进行申请", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The storage request shows its own toast, and the callback still answers "true".
        module.requestStoragePermissions(json("{}"), callback);
        assertEquals("申请权限需要在页面内进行申请", ShadowToast.getTextOfLatestToast());
        assertEquals("true", answer(0));
    }

    @Test
    public void clearAppCacheDeletesTheCacheWithItsContents() throws Exception {
        File cache = activity.getCacheDir();
        // A nested folder and file show that the delete is recursive and removes the cache folder
        // itself.
        assertTrue(new File(cache, "pages").mkdir());
        assertTrue(new File(cache, "pages/index.html").createNewFile());
        module.clearAppCache(json("{}"), callback);
        assertFalse(cache.exists());

        // With a null context the same call answers "false", which gives the pair true then false.
        module.mUniSDKInstance = new UniSDKInstance(null);
        module.clearAppCache(json("{}"), callback);
        assertEquals(Arrays.asList("true", "false"), Arrays.asList(answer(0), answer(1)));
    }

    @Test
    public void checkAppVersionOpensTheAppMarket() {
        // checkAppVersion picks its market by Build.BRAND; the package and URI expected here match
        // what UpdateAppRules expects of updateApp for this brand.
        ShadowBuild.setBrand("huawei");
        module.checkAppVersion(json("{}"), callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.appmarket", intent.getPackage());
        assertEquals("appmarket://details?id=com.zendania.app", intent.getDataString());
    }

    @Test
    public void theNativePageRepliesThroughOnActivityResult() {
        // Debug is turned on so that onActivityResult writes the log line checked at the end.
        ElevatorModule.isDebug = true;
        assertEquals("true", module.openNativePage(json("{}")).getString("result"));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ElevatorModule.REQUEST_CODE, started.requestCode);

        // Plays the host's part: the page is built from the started intent and its text is
        // clicked; once the page is finishing, its result code and intent are handed to the
        // module.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(page.isFinishing());
        module.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The exact line expected once the page's result reaches the module.
        assertTrue(ShadowLog.getLogsForTag("ElevatorModule").stream()
                .anyMatch(line -> line.msg.equals("[ElevatorModule] 原生页面返回----我是原生页面")));
    }

    @Test
    public void eachRequestAsksForItsGroupWithItsCode() {
        // Each request uses a fixed code from 1001 to 1004 and its own permission list in a fixed
        // order; assertRequested runs after each call because the shadow keeps only the last
        // request.
        module.requestStoragePermissions(json("{}"), callback);
        assertRequested(1001, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.requestLocationPermissions(json("{}"), callback);
        assertRequested(1002, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.requestGalleryPermissions(json("{}"), callback);
        assertRequested(1003, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.requestCameraPermissions(json("{}"), callback);
        assertRequested(1004, Manifest.permission.CAMERA);
        assertEquals(Arrays.asList("true", "true", "true", "true"),
                Arrays.asList(answer(0), answer(1), answer(2), answer(3)));
    }

    private void assertRequested(int code, String... permissions) {
        // Compares the code, and the permissions in order rather than as a set.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void aQueryIsTrueOnlyWhenTheWholeGroupIsGranted() {
        // Trace of the six answers: camera is false before any grant and true after CAMERA is
        // granted; gallery needs camera and both storage permissions, so it is false, then true
        // once storage is granted; storage is true with both granted; location is false, as none
        // was granted.
        module.queryCameraPermissions(json("{}"), callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        module.queryCameraPermissions(json("{}"), callback);
        module.queryGalleryPermissions(json("{}"), callback);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.queryGalleryPermissions(json("{}"), callback);
        module.queryStoragePermissions(json("{}"), callback);
        module.queryLocationPermissions(json("{}"), callback);
        assertEquals(Arrays.asList("false", "true", "false", "true", "true", "false"),
                Arrays.asList(answer(0), answer(1), answer(2), answer(3), answer(4), answer(5)));
    }

    @Test
    public void downloadUrlHasTheDownloadManagerFetchTheApk() throws Exception {
        // Installing the downloads provider lets downloadUrl use DownloadManager; an existing file
        // under the app's apk name must be removed before the new request targets that same file.
        install("com.android.providers.downloads");
        File old = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.zendania.app.apk");
        assertTrue(old.createNewFile());

        module.downloadUrl(json("{\"url\":\"" + APK_URL + "\"}"), callback);

        assertFalse(old.exists());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Exactly one request is queued, and no activity is started alongside it.
        assertEquals(1, shadow.getRequestCount());
        DownloadManager.Request request = shadow.getRequest(0);
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(old), shadowOf(request).getDestination());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadUrlGoesToTheBrowserWhenTheProviderIsDisabledAndIgnoresOtherAddresses() {
        install("com.android.providers.downloads");
        // With the provider disabled by the user, the address opens in a browser view intent
        // instead.
        activity.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        module.downloadUrl(json("{\"url\":\"" + APK_URL + "\"}"), callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_URL, intent.getDataString());

        // An ftp address and an empty one are ignored: nothing is started and nothing is queued.
        module.downloadUrl(json("{\"url\":\"ftp://example.com/app.apk\"}"), callback);
        module.downloadUrl(json("{\"url\":\"\"}"), callback);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void updateAppOpensTheVendorsMarket() {
        // module::updateApp fits Consumer<Context>, so the shared rules pass the Activity in.
        UpdateAppRules.assertVendorMarkets(activity, module::updateApp);
    }

    @Test
    public void updateAppFallsBackByWhatIsInstalled() {
        UpdateAppRules.assertFallbacksByWhatIsInstalled(activity, module::updateApp);
        // Packages installed by the shared check stay installed for the rest of this test.
        assertTrue(module.isAppInstalled(activity, "com.hihonor.appmarket"));
        assertFalse(module.isAppInstalled(activity, "com.xiaomi.market"));
    }

    @Test
    public void updateAppToastsOnlyWhenNoMarketOpens() throws Exception {
        UpdateAppRules.assertToastOnlyWhenNoMarketOpens(activity, module::updateApp);
    }
}
