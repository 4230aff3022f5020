/*
 * Exposes native device functions to a uni-app JavaScript page: a debug switch, the settings and
 * native page launches, cache clearing, runtime permission requests and queries, and jumps to an
 * app store or an in-app download. Each JS-annotated method receives the page's JSON argument.
 * Whenever it answers, by return value or callback, the answer is built by appendJsonResult with a
 * string "result" field. Launching screens and requesting permissions need mUniSDKInstance's
 * context to be an Activity, and fall back to a toast when it is not. The static isDebug flag set
 * here is read by L and gates all logging.
 */
package com.fendetra.elevator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.fendetra.elevator.ui.LoginActivity;
import com.fendetra.elevator.upgrade.UpgradeManage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Locale;

public class ElevatorModule extends UniModule {

    /**
     * Log tag; L prints every debug line under this tag and puts its own tag inside brackets in
     * the message.
     */
    static final String TAG = "ElevatorModule";
    /**
     * Set from JS through setDebug; while false, L drops every message. Being static, it is shared
     * by all module instances.
     */
    public static boolean isDebug = false;
    // 权限管理
    private static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Camera plus both storage permissions, checked and requested as one group.
     */
    private static final String[] GALLERY = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    private static final String[] CAMERA = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Request code for the native page launched by openNativePage, matched in onActivityResult.
     * The permission codes below are passed to requestPermissions so each group's answer can be
     * told apart.
     */
    public static int REQUEST_CODE = 1000; // 页面跳转 Code
    public static int REQUEST_CODE_STORAGE = 1001;
    public static int REQUEST_CODE_LOCATION = 1002;
    public static int REQUEST_CODE_GALLERY = 1003;
    public static int REQUEST_CODE_CAMERA = 1004;

    @UniJSMethod(uiThread = true)
    public JSONObject setDebug(JSONObject jsonObject) {
        // Logged before the flag changes, so this line prints only if debug was already on.
        log("设置调试模式--" + jsonObject);
        toast("Uni调用原生：设置调试模式 " + jsonObject);
        isDebug = jsonObject.getBoolean("isDebug");
        return appendJsonResult(true);
    }

    /**
     * 打开系统设置页面
     */
    @UniJSMethod(uiThread = true)
    public JSONObject openSystemSettings(JSONObject jsonObject) {
        log("打开应用设置页面--" + jsonObject);
        toast("Uni调用原生：打开应用设置页面 " + jsonObject);
        // Starting another screen needs a page (Activity) context; otherwise result false is
        // returned and nothing opens.
        if (null == mUniSDKInstance || !(mUniSDKInstance.getContext() instanceof Activity)) {
            toast("打开应用设置需要在页面内进行申请");
            return appendJsonResult(false);
        }
        // The package comes from the JS argument, not from this app, so the details screen shown
        // is whichever package the page names.
        String packageName = jsonObject.getString("packageName");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mUniSDKInstance.getContext().startActivity(intent);
        return appendJsonResult(true);
    }

    /**
     * 打开原生页面，返回结果见 onActivityResult
     */
    @UniJSMethod(uiThread = true)
    public JSONObject openNativePage(JSONObject jsonObject) {
        log("打开原生页面--" + jsonObject);
        toast("Uni调用原生：打开原生页面 " + jsonObject);
        if (null == mUniSDKInstance || !(mUniSDKInstance.getContext() instanceof Activity)) {
            toast("打开应用设置需要在页面内进行申请");
            return appendJsonResult(false);
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The page's reply comes back through onActivityResult under REQUEST_CODE; the returned
        // true only means the launch was issued.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_CODE);
        return appendJsonResult(true);
    }

    /**
     * 清除缓存
     */
    @UniJSMethod(uiThread = false)
    public void clearAppCache(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("清理缓存--" + jsonObject);
        toast("Uni调用原生：清理缓存");
        // Without a callback there is nobody to report to, so nothing is deleted.
        if (null == jsCallback) {
            return;
        }
        Context context = mUniSDKInstance.getContext();
        if (null == context) {
            jsCallback.invoke(appendJsonResult(false));
            return;
        }
        File file = context.getCacheDir();
        if (null == file || !file.exists()) {
            jsCallback.invoke(appendJsonResult(false));
            return;
        }
        try {
            // deleteDir removes the cache directory itself too, so result is true only if all
            // entries and the directory were removed; one leftover child makes the final delete
            // fail.
            boolean result = deleteDir(file);
            log("清理缓存：" + file.getAbsolutePath() + " " + result);
            jsCallback.invoke(appendJsonResult(result));
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when deletion threw; reports false.
        jsCallback.invoke(appendJsonResult(false));
    }

    /**
     * 申请存储权限
     */
    @UniJSMethod(uiThread = true)
    public void requestStoragePermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("申请存储相关权限--" + jsonObject);
        toast("Uni调用原生：申请存储相关权限");
        // Same pattern for every group below: request with the group's own code and answer the
        // callback at once.
        requestPermission(STORAGE, REQUEST_CODE_STORAGE, jsCallback);
    }

    /**
     * 判断是否有权限
     */
    @UniJSMethod(uiThread = true)
    public void queryStoragePermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        // Query methods answer true only if every permission in the group is already granted.
        isPermission(STORAGE, jsCallback);
    }

    /**
     * 申请定位权限
     */
    @UniJSMethod(uiThread = true)
    public void requestLocationPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("申请定位相关权限--" + jsonObject);
        toast("Uni调用原生：申请定位相关权限");
        requestPermission(LOCATION, REQUEST_CODE_LOCATION, jsCallback);
    }

    /**
     * 判断是否有权限
     */
    @UniJSMethod(uiThread = true)
    public void queryLocationPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        isPermission(LOCATION, jsCallback);
    }

    /**
     * 申请相册摄像头权限
     */
    @UniJSMethod(uiThread = true)
    public void requestGalleryPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("申请相册摄像头相关权限--" + jsonObject);
        toast("Uni调用原生：申请相册摄像头相关权限");
        requestPermission(GALLERY, REQUEST_CODE_GALLERY, jsCallback);
    }

    /**
     * 判断是否有权限
     */
    @UniJSMethod(uiThread = true)
    public void queryGalleryPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        isPermission(GALLERY, jsCallback);
    }

    /**
     * 申请摄像头权限
     */
    @UniJSMethod(uiThread = true)
    public void requestCameraPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("申请摄像头相关权限--" + jsonObject);
        toast("Uni调用原生：申请摄像头相关权限");
        requestPermission(CAMERA, REQUEST_CODE_CAMERA, jsCallback);
    }

    /**
     * 判断是否有权限
     */
    @UniJSMethod(uiThread = true)
    public void queryCameraPermissions(JSONObject jsonObject, UniJSCallback jsCallback) {
        isPermission(CAMERA, jsCallback);
    }

    /**
     * 版本更新
     */
    @UniJSMethod(uiThread = true)
    public void checkAppVersion(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("版本更新--" + jsonObject);
        toast("Uni调用原生：版本更新");
        // Opens the store page for this app; the callback is not invoked.
        updateApp(mUniSDKInstance.getContext());
    }

    /**
     * 版本升级
     */
    @UniJSMethod(uiThread = true)
    public void downloadUrl(JSONObject jsonObject, UniJSCallback jsCallback) {
        log("版本升级--" + jsonObject);
        toast("Uni调用原生：版本升级");
        String url = jsonObject.getString("url");
        if(TextUtils.isEmpty(url))
            return;
        // Case-insensitive prefix test, so both http and https pass; any other value is ignored
        // with no callback.
        if(url.toLowerCase().startsWith("http")){
            UpgradeManage.download(mUniSDKInstance.getContext(),url);
        }
    }
    /**
     * Builds a store details link for this app's own package, picking the store app and URI scheme
     * from Build.BRAND, lower-cased with Locale.ROOT so matching does not depend on the device
     * language.
     */
    public void updateApp(Context context) {
        try {
            String packageName = "";
            String appMarketUri = "";
            String brand = Build.BRAND;
            brand  = brand.toLowerCase(Locale.ROOT);
            switch (brand){
                case "xiaomi":
                case "redmi":
                    packageName = "com.xiaomi.market";
                    appMarketUri = "market://details?id=";
                    break;
                case "honor":
                    // If this brand's newer store app is missing, control falls through into the
                    // next case and uses the older store package and scheme.
                    if (isAppInstalled(context, "com.hihonor.appmarket")) {
                        packageName = "com.hihonor.appmarket";
                        appMarketUri = "appmarket://details?id=";
                        break;
                    }
                case "huawei":
                    packageName = "com.huawei.appmarket";
                    appMarketUri = "appmarket://details?id=";
                    break;
                case "oppo":
                case "realme":
                case "oneplus":
                    // From Android 10 (Q) on, a different store package is targeted; the scheme
                    // stays the same.
                    packageName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "com.heytap.market" : "com.oppo.market";
                    appMarketUri = "oppomarket://details?packagename=";
                    break;
                case "vivo":
                    packageName = "com.bbk.appstore";
                    appMarketUri = "vivoMarket://details?id=";
                    break;
                default:
                    packageName = "";
                    appMarketUri = "";
                    break;

            }
            if (TextUtils.isEmpty(appMarketUri)) {
                // 其他品牌：已安装应用宝时使用应用宝打开
                if (isAppInstalled(context, "com.tencent.android.qqdownloader")) {
                    packageName = "com.tencent.android.qqdownloader";
                }
                appMarketUri = "market://details?id=";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(appMarketUri + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null package leaves resolution to the system; a set package restricts the intent
            // to that store, and if it cannot be started the exception is caught below.
            intent.setPackage(TextUtils.isEmpty(packageName) ? null : packageName);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "跳转应用市场失败，需要您手动更新版本！", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            Toast.makeText(context, "跳转应用市场失败，需要您手动更新版本！", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A lookup miss means not installed; GET_ACTIVITIES only widens the returned info, which is
     * discarded.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm=context.getPackageManager();
        try{
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            return true;
        }catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }
    /**
     * result starts false, so a missing instance or an empty array reports false; the loop stops
     * at the first permission not granted. Example: fine location granted and coarse denied gives
     * false.
     */
    private void isPermission(String[] permissionArray, UniJSCallback jsCallback) {
        boolean result = false;
        if (null != mUniSDKInstance && null != mUniSDKInstance.getContext()) {
            Context context = mUniSDKInstance.getContext();
            for (String item : permissionArray) {
                result = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, item);
                if (!result) {
                    break;
                }
            }
        } else {
            toast("uni sdk 实例为空");
        }
        if (null != jsCallback) {
            jsCallback.invoke(appendJsonResult(result));
        } else {
            toast("uni callback 实例为空");
        }
    }

    /**
     * 申请权限
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission(String[] permissionArray, int code, UniJSCallback jsCallback) {
        // The system dialog needs an Activity; otherwise only a toast is shown.
        if (null != mUniSDKInstance) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).requestPermissions(permissionArray, code);
            } else {
                toast("申请权限需要在页面内进行申请");
            }
        } else {
            toast("uni sdk 实例为空");
        }
        // Invoked right away with true in every branch, before and independent of the user's
        // answer to the dialog.
        if (null != jsCallback) {
            jsCallback.invoke(appendJsonResult(true));
        }
    }

    /**
     * 删除目录及其内容
     */
    static boolean deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion there. Child results are ignored; only this entry's own delete result is
        // returned.
        File[] children = dir.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    private JSONObject appendJsonResult(boolean result) {
        JSONObject jsonObject = new JSONObject();
        // Stored as the string "true" or "false", not a JSON boolean, so the JS side compares
        // strings.
        jsonObject.put("result", String.valueOf(result));
        return jsonObject;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a native page reply carrying the "respond" extra is consumed here, by logging it;
        // every other result goes to the base class.
        if (requestCode == REQUEST_CODE) {
            if (data != null && data.hasExtra("respond")) {
                log("原生页面返回----" + data.getStringExtra("respond"));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void toast(String message) {
        // Skipped when there is no instance or context, so any entry point can call it without its
        // own checks.
        if (null == mUniSDKInstance) {
            return;
        }
        Context context = mUniSDKInstance.getContext();
        if (null != context) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes through L, so output appears only while isDebug is true.
     */
    private void log(String message) {
        L.sdk(message);
    }
}
