/*
 * Exposes native push, notification-permission, badge and app-update actions to uni-app JavaScript
 * as a UniModule. Each @UniJSMethod entry takes the context from mUniSDKInstance and hands it to a
 * same-named overload that takes a Context, so native code can reuse the same logic directly. Push
 * work goes through AppPushManage. Results go back to JavaScript as a JSON object whose "result"
 * key holds "true" or "false" as a string. updateApp picks an app-store intent from the device
 * brand and falls back to a generic market link.
 */
package com.zendania.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class PayUtilsForJava extends UniModule {
    static final String TAG = "ElevatorModule";
    /**
     * L.log and AppPushManage.init read this shared switch to decide whether debug output is
     * produced, and it starts out false.
     */
    public static boolean isDebug = false;

    /**
     * Returns true when the package manager knows packName. A NameNotFoundException is printed and
     * counted as not installed.
     */
    public Boolean hasInstall(Context context,String packName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packName, 0);
        }catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if(packageInfo ==null){
            return false;
        }else{
            return true;
        }
    }

    @UniJSMethod(uiThread = true)
    public void initPush(){
        initPush(mUniSDKInstance.getContext());
    }

    public void initPush(Context context){
        if (context != null){
            AppPushManage.init(context);
        }
    }

    @UniJSMethod(uiThread = true)
    public void bindPushAlias(JSONObject json, final UniJSCallback callback){
        String alias = json.getString("alias");
        boolean isSuccess ;
        if(mUniSDKInstance != null) {
            // The alias is bound with the fixed sequence string "sn". A missing "alias" key gives
            // a null alias, which is passed on as it is.
            isSuccess = AppPushManage.bindAlias(mUniSDKInstance.getContext(),alias,"sn");
            callback.invoke(appendJsonResult(isSuccess));
        } else {
            isSuccess = false;
            callback.invoke(appendJsonResult(isSuccess));
        }
    }

    public void bindPushAlias(Context context,String alias){
        if(context != null) {
            // Unlike the JavaScript entry, this one discards the bind result and only logs an
            // exception.
            try {
                AppPushManage.bindAlias(context,alias,"sn");
            } catch (Exception e) {
                Log.i("OkHttpClient","错误======"+e.toString());
            }
        }
    }

    /* 解绑别名 */
    @UniJSMethod(uiThread = true)
    public void unbindPushAlias(JSONObject json, final UniJSCallback callback){
        log("解绑推送别名--"+ json);
        String alias = json.getString("alias");
        boolean isSuccess ;
        if(mUniSDKInstance != null) {
            // The true flag is meant for the SDK's boolean argument, and AppPushManage moves it
            // ahead of "sn" when it calls the SDK.
            isSuccess = AppPushManage.unBindAlias(mUniSDKInstance.getContext(),alias,"sn",true);
            callback.invoke(appendJsonResult(isSuccess));
        } else {
            isSuccess = false;
            callback.invoke(appendJsonResult(isSuccess));
        }
    }

    /**
     * 自定义角标
     * @param num 角标数
     */
    @UniJSMethod(uiThread = true)
    public void setBadgeNum(int num){
        Context context = mUniSDKInstance.getContext();
        setBadgeNum(context,num);
    }

    public void setBadgeNum(Context context,int num){
        AppPushManage.setBage(context,num);
    }

    private JSONObject appendJsonResult(boolean isSuccess){
        JSONObject object = new JSONObject();
        // The boolean is stored as text, so true becomes "true" and the JavaScript side receives a
        // string.
        object.put("result", String.valueOf(isSuccess));
        return object;
    }

    @UniJSMethod(uiThread = true)
    public void queryNotificationPermissions(UniJSCallback callback){
        Context context = mUniSDKInstance.getContext();
        queryNotificationPermissions(context,callback);

    }

    public void queryNotificationPermissions(Context context,UniJSCallback callback){
        boolean state = PushManager.getInstance().areNotificationsEnabled(context);
        // With a callback the state is only reported. Without one, disabled notifications trigger
        // the SDK's open-notification request instead.
        if(callback != null){
            callback.invoke(appendJsonResult(state));
        }else{
            if(!state){

                requestNotificationPermissions(context);
            }
        }

    }


    @UniJSMethod(uiThread = true)
    public void requestNotificationPermissions(){

        PushManager.getInstance().openNotification(mUniSDKInstance.getContext());
    }

    public void requestNotificationPermissions(Context context){
        PushManager.getInstance().openNotification(context);
    }


    @UniJSMethod(uiThread = true)
    public void updateApp(){
        Context context = mUniSDKInstance.getContext();
        updateApp(context);
    }

    public void updateApp(Context context){
        // 上架应用市场包名
        try {
            //包名
            String packageName = "";
            //默认的市场uri前缀
            String marketUriPrefix = "market://details?id=";
            String packageNameTencent = "com.tencent.android.qqdownloader";
            String packageNameHonor = "com.hihonor.appmarket";
            String packageNameXiaomi = "com.xiaomi.market";
            String packageNameHuawei = "com.huawei.appmarket";
            String packageNameOppo = "com.heytap.market";
            String packageNameOppoOld = "com.oppo.market";
            String packageNameVivo = "com.bbk.appstore";

            //设备厂商名称
            String brand = Build.BRAND.toLowerCase(Locale.ROOT);
            // The brand was lower-cased with Locale.ROOT, so an upper-case brand value still
            // matches its lower-case label whatever the device language. Each branch sets a URI
            // scheme and a store package.
            switch (brand) {
                case "xiaomi":
                case "redmi":
                    packageName = packageNameXiaomi;
                    break;
                case "honor":
                    marketUriPrefix = "appmarket://details?id=";
                    // Uses the store in packageNameHonor when it is installed, and otherwise
                    // targets packageNameHuawei with the same URI scheme.
                    if(isAppInstalled(context,packageNameHonor)){
                        packageName = packageNameHonor;
                    } else {
                        packageName = packageNameHuawei;
                    }
                    break;
                case "huawei":
                    marketUriPrefix = "appmarket://details?id=";
                    packageName = packageNameHuawei;
                    break;
                case "realme":
                case "oneplus":
                case "oppo":
                    marketUriPrefix = "oppomarket://details?packagename=";
                    // Android 10 and above target packageNameOppo, and older versions target
                    // packageNameOppoOld.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        packageName = packageNameOppo;
                    } else {
                        packageName = packageNameOppoOld;
                    }
                    break;
                case "vivo":
                    marketUriPrefix = "vivoMarket://details?id=";
                    packageName = packageNameVivo;
                    break;
                default:
                    // An empty prefix marks an unrecognised brand for the fallback check below.
                    marketUriPrefix ="";
                    break;
            }
            //如果没有找到厂商应用市场，则判断是否安装腾讯应用宝
            if(TextUtils.isEmpty(marketUriPrefix)){
                marketUriPrefix = "market://details?id=";
                if(isAppInstalled(context,packageNameTencent)){
                    packageName = packageNameTencent;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUriPrefix + context.getPackageName()));
            // NEW_TASK is needed because the context passed in need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty package becomes null, which lets the system offer any app that handles the
            // URI.
            intent.setPackage(TextUtils.isEmpty(packageName) ? null : packageName);
            // The inner catch covers a failed launch and the outer catch covers errors before it.
            // Both show the same long toast.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context,"跳转应用市场失败，需要您手动更新版本！",Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context,"跳转应用市场失败，需要您手动更新版本！",Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any lookup that does not throw NameNotFoundException counts as installed. The
            // activities flag only widens the returned info, and that info is ignored.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    private void log(String message){
        L.sdk(message);
    }

}
