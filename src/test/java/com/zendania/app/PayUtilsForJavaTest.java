/*
 * Checks PayUtilsForJava: push alias binding through the push SDK, the badge count, notification
 * settings and updateApp. Each test clears the SDK's static instance, builds a fresh Activity with
 * a module on it, and collects each callback's result string. The static isDebug flag is reset
 * afterwards. Log assertions read the ElevatorModule tag for SDK lines, which appear only in debug
 * mode, and the com.zendania.app tag for badge lines.
 */
package com.zendania.app;

import static com.fendetra.elevator.UpdateAppRules.install;
import static com.fendetra.elevator.UpdateAppRules.json;
import static com.fendetra.elevator.UpdateAppRules.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.fendetra.elevator.UpdateAppRules;
import com.igexin.sdk.PushManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsForJavaTest {
    private Activity activity;
    private PayUtilsForJava module;
    private final List<String> answers = new ArrayList<>();
    private final UniJSCallback callback = answer -> answers.add(result(answer));

    @Before
    public void setUp() {
        // The push SDK is a process-wide singleton: each test starts with a new one.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PayUtilsForJava();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        PayUtilsForJava.isDebug = false;
    }

    private static List<String> log(String tag) {
        // Message texts for the tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void bind(String alias) {
        // The alias goes straight into the JSON text.
        module.bindPushAlias(json("{\"alias\":\"" + alias + "\"}"), callback);
    }

    private void unbind(String alias) {
        module.unbindPushAlias(json("{\"alias\":\"" + alias + "\"}"), callback);
    }

    @Test
    public void initPushStartsTheSdkWithItsLogInDebugMode() {
        // Debug is set before initPush so that the SDK's debug logger is installed and the bind is
        // logged.
        PayUtilsForJava.isDebug = true;
        module.initPush();
        bind("user-1");
        assertEquals(Arrays.asList("true"), answers);
        assertTrue(log("ElevatorModule").contains("[个推] debug logger set"));
        assertTrue(log("ElevatorModule").contains("[个推] bindAlias user-1 (sn): true"));
    }

    @Test
    public void initPushIgnoresANullContextAndLogsNothingOutOfDebugMode() {
        // A null context leaves the SDK unstarted, so the bind answers false; after
        // initPush(activity) the same bind answers true, and with debug off nothing is logged.
        module.initPush(null);
        bind("user-1");
        module.initPush(activity);
        bind("user-1");
        assertEquals(Arrays.asList("false", "true"), answers);
        assertTrue(log("ElevatorModule").isEmpty());
    }

    @Test
    public void bindAndUnbindAnswerWhatTheSdkSays() {
        // Trace of the six answers: binding user-1 is true; unbinding user-2 is false, as it was
        // never bound; unbinding user-1 is true, and false the second time; binding an empty alias
        // is false; binding user-3 through the callback-less overload adds no answer, and its
        // unbind is true.
        module.initPush();
        bind("user-1");
        unbind("user-2");
        unbind("user-1");
        unbind("user-1");
        bind("");
        module.bindPushAlias(activity, "user-3");
        unbind("user-3");
        assertEquals(Arrays.asList("true", "false", "true", "false", "false", "true"), answers);
    }

    @Test
    public void withoutAnInstanceBindAndUnbindAnswerFalse() {
        module.initPush();
        // Without an instance, both calls still answer, each with false.
        module.mUniSDKInstance = null;
        bind("user-1");
        unbind("user-1");
        assertEquals(Arrays.asList("false", "false"), answers);
    }

    @Test
    public void setBadgeNumLogsTheSdksAnswer() {
        // The badge line reports false before initPush and true after it.
        module.setBadgeNum(3);
        module.initPush();
        module.setBadgeNum(5);
        assertEquals(Arrays.asList("isset======false", "isset======true"), log("com.zendania.app"));
    }

    @Test
    public void notificationQueriesReportAndOpenTheSettings() {
        // Shadow notifications start enabled, so the query answers true and the callback-less form
        // opens nothing.
        module.queryNotificationPermissions(callback);
        module.queryNotificationPermissions(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once notifications are disabled, the query answers false and the callback-less form
        // opens the app's notification settings, as requestNotificationPermissions does.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        module.queryNotificationPermissions(callback);
        assertEquals(Arrays.asList("true", "false"), answers);
        module.queryNotificationPermissions(activity, null);
        assertNotificationSettings(shadowOf(activity).getNextStartedActivity());
        module.requestNotificationPermissions();
        assertNotificationSettings(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertNotificationSettings(Intent intent) {
        // The screen must name the app through EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.zendania.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void updateAppOpensTheVendorsMarket() {
        // updateApp() takes no context, so the lambda ignores the Context it is handed; the market
        // still has to start on the test's Activity.
        UpdateAppRules.assertVendorMarkets(activity, context -> module.updateApp());
    }

    @Test
    public void updateAppFallsBackByWhatIsInstalled() {
        // The Context overload is checked as well; afterwards isAppInstalled and hasInstall both
        // see the packages the shared check installed.
        UpdateAppRules.assertFallbacksByWhatIsInstalled(activity, module::updateApp);
        assertTrue(module.isAppInstalled(activity, "com.tencent.android.qqdownloader"));
        assertTrue(module.hasInstall(activity, "com.hihonor.appmarket"));
        assertFalse(module.hasInstall(activity, "com.xiaomi.market"));
    }

    @Test
    public void updateAppToastsOnlyWhenNoMarketOpens() throws Exception {
        UpdateAppRules.assertToastOnlyWhenNoMarketOpens(activity, module::updateApp);
    }

    @Test
    public void enablePushTurnsPushOffAndOn() {
        PayUtilsForJava.isDebug = true;
        module.initPush();
        // enablePush is static; only the last two lines are compared, because initPush logs
        // earlier ones in debug mode.
        AppPushManage.enablePush(activity, false);
        AppPushManage.enablePush(activity, true);
        List<String> lines = log("ElevatorModule");
        assertEquals(Arrays.asList("[个推] push on: false", "[个推] push on: true"), lines.subList(lines.size() - 2, lines.size()));
    }
}
