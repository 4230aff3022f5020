/*
 * Holds the helpers and the updateApp expectations that ElevatorModuleTest and PayUtilsForJavaTest
 * share. Each check takes the Activity and updateApp as a Consumer<Context>; marketFor sets
 * Build.BRAND, runs updateApp and takes the next started intent. The three checks cover the market
 * for each brand, the fallbacks that depend on which packages are installed, and the toast shown
 * when no market can be opened.
 */
package com.fendetra.elevator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The market rules that both modules' updateApp follow, and what their tests share. */
public final class UpdateAppRules {
    private UpdateAppRules() {
    }

    public static JSONObject json(String text) {
        // Malformed text throws instead of returning null.
        return JSONObject.parseObject(text);
    }

    public static String result(Object answer) {
        // The payload must be a JSONObject; getString turns a boolean into "true" or "false".
        return ((JSONObject) answer).getString("result");
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Robolectric resets the package manager between tests, so an install lasts only for the
        // test that makes it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent marketFor(Activity activity, Consumer<Context> updateApp, String brand) {
        // Each call takes one intent off the queue, so checking both package and URI for a brand
        // needs two calls.
        ShadowBuild.setBrand(brand);
        updateApp.accept(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void assertVendorMarkets(Activity activity, Consumer<Context> updateApp) {
        // The first brand is checked on action, package and URI; the others are checked on package
        // or URI alone, with brands given both capitalized and in lowercase.
        Intent intent = marketFor(activity, updateApp, "Xiaomi");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.xiaomi.market", intent.getPackage());
        assertEquals("market://details?id=com.zendania.app", intent.getDataString());
        assertEquals("com.huawei.appmarket", marketFor(activity, updateApp, "huawei").getPackage());
        assertEquals("appmarket://details?id=com.zendania.app", marketFor(activity, updateApp, "huawei").getDataString());
        assertEquals("com.heytap.market", marketFor(activity, updateApp, "oneplus").getPackage());
        assertEquals("oppomarket://details?packagename=com.zendania.app",
                marketFor(activity, updateApp, "realme").getDataString());
        assertEquals("com.bbk.appstore", marketFor(activity, updateApp, "vivo").getPackage());
        assertEquals("vivoMarket://details?id=com.zendania.app", marketFor(activity, updateApp, "vivo").getDataString());
    }

    public static void assertFallbacksByWhatIsInstalled(Activity activity, Consumer<Context> updateApp) {
        assertEquals("com.huawei.appmarket", marketFor(activity, updateApp, "honor").getPackage());
        assertEquals("market://details?id=com.zendania.app", marketFor(activity, updateApp, "samsung").getDataString());

        install("com.hihonor.appmarket");
        install("com.tencent.android.qqdownloader");
        assertEquals("com.hihonor.appmarket", marketFor(activity, updateApp, "honor").getPackage());
        assertEquals("appmarket://details?id=com.zendania.app", marketFor(activity, updateApp, "honor").getDataString());
        Intent other = marketFor(activity, updateApp, "samsung");
        assertEquals("com.tencent.android.qqdownloader", other.getPackage());
        assertEquals("market://details?id=com.zendania.app", other.getDataString());
    }

    public static void assertToastOnlyWhenNoMarketOpens(Activity activity, Consumer<Context> updateApp) throws Exception {
        // With activity checking on, a start that no activity resolves throws, so opening the
        // vendor market fails and a long toast with the fixed text must appear.
        shadowOf(activity.getApplication()).checkActivities(true);
        marketFor(activity, updateApp, "vivo");
        assertEquals("跳转应用市场失败，需要您手动更新版本！", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Resets the toast record, then registers a store activity whose filter accepts view
        // intents on the market scheme, so the generic market URI resolves and no toast may
        // follow.
        ShadowToast.reset();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        assertEquals("market://details?id=com.zendania.app", marketFor(activity, updateApp, "samsung").getDataString());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
