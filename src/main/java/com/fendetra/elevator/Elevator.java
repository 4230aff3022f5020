/*
 * Exposes native operations to a uni-app JavaScript layer: setting a debug flag, opening an app's
 * system details screen, clearing the cache directory, checking and requesting runtime permission
 * groups, and starting a version check or a download from a URL. The static context is the shared
 * state; setDebug stores it and the toast, settings, cache, permission and upgrade paths all read
 * it, so setDebug has to run first. Each permission method pairs one group array with its request
 * code and routes to requestPermission or isPermission. Results return as JSON objects whose
 * "result" field holds "true" or "false" as a string.
 */
package com.fendetra.elevator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.fendetra.elevator.upgrade.UpgradeManage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

/*版本升级下载/权限管理*/
public class Elevator {

    static final String TAG = "ElevatorModule";
    public static boolean isDebug = true;
    /**
     * Shared by every instance of the class and null until setDebug stores one.
     */
    public static Context context;
    /**
     * The group codes below go to requestPermissions so a result can be told apart by group;
     * gallery overlaps storage in permissions but keeps its own code 1003.
     */
    public static int REQUEST_CODE = 1000;
    //存储
    public static int REQUEST_CODE_STORAGE = 1001;
    //定位服务
    public static int REQUEST_CODE_LOCATION = 1002;
    //系统相册,读写权限
    public static int REQUEST_CODE_GALLERY = 1003;
    //摄像头
    public static int REQUEST_CODE_CAMERA = 1004;

    //存储
    private static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    //定位
    private static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    //系统相册
    private static final String[] GALLERY = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    //相机
    private static final String[] CAMERA = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * The context is stored before anything else so the toast that follows can already be shown;
     * the isDebug option sets the flag on ElevatorModule, not on this class.
     */
    @UniJSMethod(uiThread = true)
    public JSONObject setDebug(Context context, JSONObject options) {
        Elevator.context = context;//update context
        log("设置调试模式--" + options);
        toast("Uni调用原生：设置调试模式 " + options);
        ElevatorModule.isDebug = options.getBoolean("isDebug");
        return appendJsonResult(true);
    }

    /*
    打开指定应用的详情界面
     */
    @UniJSMethod(uiThread = true)
    public JSONObject openSystemSettings(JSONObject options) {
        log("打开应用设置页面--" + options);
        toast("Uni调用原生：打开应用设置页面 " + options);
        // The settings screen is started from the stored context, so a missing or non-Activity
        // context gives false and nothing is launched.
        if (context == null || !(context instanceof Activity)) {
            toast("打开应用设置需要在页面内进行申请");
            return appendJsonResult(false);
        }

        String packageName = options.getString("packageName");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme selects whose details page opens: packageName "a.b" yields the URI
        // "package:a.b".
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return appendJsonResult(true);
    }

    /**
     * 清理缓存
     */
    @UniJSMethod(uiThread = false)
    public void clearAppCache(JSONObject options, UniJSCallback callback) {
        log("清理缓存--" + options);
        toast("Uni调用原生：清理缓存");
        // With no callback nothing is deleted, since the result would have nowhere to go.
        if (callback != null) {
            if (Elevator.context != null) {
                File dir = Elevator.context.getCacheDir();
                if (dir != null && dir.exists()) {
                    try {
                        // An exception here is printed and falls through to the false reply below,
                        // so each path invokes the callback once.
                        boolean result = ElevatorModule.deleteDir(dir);
                        log("清理缓存：" + dir.getAbsolutePath() + " " + result);
                        callback.invoke(appendJsonResult(result));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            callback.invoke(appendJsonResult(false));
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestStoragePermissions(JSONObject options, UniJSCallback callback) {
        log("申请存储相关权限--" + options);
        toast("Uni调用原生：申请存储相关权限");
        requestPermission(STORAGE, REQUEST_CODE_STORAGE, callback);
    }

    @UniJSMethod(uiThread = true)
    public void queryStoragePermissions(JSONObject options, UniJSCallback callback) {
        isPermission(STORAGE, callback);
    }

    @UniJSMethod(uiThread = true)
    public void requestLocationPermissions(JSONObject options, UniJSCallback callback) {
        log("申请定位相关权限--" + options);
        toast("Uni调用原生：申请定位相关权限");
        requestPermission(LOCATION, REQUEST_CODE_LOCATION, callback);
    }

    @UniJSMethod(uiThread = true)
    public void queryLocationPermissions(JSONObject options, UniJSCallback callback) {
        isPermission(LOCATION, callback);
    }

    @UniJSMethod(uiThread = true)
    public void requestGalleryPermissions(JSONObject options, UniJSCallback callback) {
        log("申请相册摄像头相关权限--" + options);
        toast("Uni调用原生：申请相册摄像头相关权限");
        requestPermission(GALLERY, REQUEST_CODE_GALLERY, callback);
    }

    @UniJSMethod(uiThread = true)
    public void queryGalleryPermissions(JSONObject options, UniJSCallback callback) {
        isPermission(GALLERY, callback);
    }

    @UniJSMethod(uiThread = true)
    public void requestCameraPermissions(JSONObject options, UniJSCallback callback) {
        log("申请摄像头相关权限--" + options);
        toast("Uni调用原生：申请摄像头相关权限");
        requestPermission(CAMERA, REQUEST_CODE_CAMERA, callback);
    }

    @UniJSMethod(uiThread = true)
    public void queryCameraPermissions(JSONObject options, UniJSCallback callback) {
        isPermission(CAMERA, callback);
    }

    @UniJSMethod(uiThread = true)
    public void checkAppVersion(JSONObject options, UniJSCallback callback) {
        log("版本更新--" + options);
        toast("Uni调用原生：版本更新");
        // The check is handed to a new ElevatorModule with the stored context, and the callback is
        // never invoked here.
        new ElevatorModule().updateApp(context);
    }

    @UniJSMethod(uiThread = true)
    public void downloadUrl(JSONObject options, UniJSCallback callback) {
        log("版本升级--" + options);
        toast("Uni调用原生：版本升级");
        String url = options.getString("url");
        // Only a non-empty URL starting with "http" in any letter case, which includes https,
        // starts a download; any other value is ignored and the callback is not called.
        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
            UpgradeManage.download(context, url);
        }
    }

    /*私有函数处理*/

    private void isPermission(String[] permissions, UniJSCallback callback) {
        // Starts false and is overwritten for each permission, stopping at the first one not
        // granted, so true means the whole group is granted; a null context or an empty array
        // leaves it false.
        boolean hasPermission = false;
        if (context != null) {
            for (String p : permissions) {
                hasPermission = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    break;
                }
            }
        } else {
            toast("uni sdk 实例为空");
        }
        if (callback != null) {
            callback.invoke(appendJsonResult(hasPermission));
        } else {
            toast("uni callback 实例为空");
        }
    }

    /**
     * The whole group is requested in one system call with its code, which needs an Activity; any
     * other context only shows a toast.
     */
    private void requestPermission(String[] permissions, int requestCode, UniJSCallback callback) {
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).requestPermissions(permissions, requestCode);
            } else {
                toast("申请权限需要在页面内进行申请");
            }
        } else {
            toast("uni sdk 实例为空");
        }
        if (callback != null) {
            callback.invoke(appendJsonResult(true));
        }
    }

    /**
     * The boolean is stored as a string, so false becomes {"result":"false"} and the JS side
     * receives text rather than a boolean.
     */
    private JSONObject appendJsonResult(boolean result) {
        JSONObject json = new JSONObject();
        json.put("result", String.valueOf(result));
        return json;
    }


    private void toast(String message) {
        // Messages are dropped until setDebug has provided a context.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    private void log(String message) {
        L.sdk(message);
    }
}
