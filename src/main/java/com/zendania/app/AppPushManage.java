/*
 * Wraps the push SDK's PushManager singleton in static calls that start the SDK, switch push on or
 * off, set the launcher badge count and bind or unbind an alias. Each call passes straight through
 * to the SDK and returns the SDK's own result where there is one.
 */
package com.zendania.app;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;

public class AppPushManage {
    public static void init(Context context){

        //SDK初始化当前调用入口
        PushManager.getInstance().preInit(context);
        //正式初始化
        PushManager.getInstance().initialize(context);

        // SDK debug lines are routed through L.push only while isDebug is set, so they show up
        // under the push prefix.
        if (PayUtilsForJava.isDebug){
            PushManager.getInstance().setDebugLogger(context, new IUserLoggerInterface() {
                @Override
                public void log(String tag) {
                    L.push(tag);
                }
            });
        }

    }

    public static void setBage(Context context,int number){
        boolean isset = PushManager.getInstance().setBadgeNum(context, number);
        Log.d("com.zendania.app","isset======"+ isset);
    }

    /**
     * 开启或关闭个推推送
     * @param context
     * @param enable
     */
    public static void enablePush(Context context,boolean enable){
        if (enable){
            PushManager.getInstance().turnOnPush(context);
        }else{
            PushManager.getInstance().turnOffPush(context);
        }

    }

    public static  boolean bindAlias(Context context,String alias,String sn){
        return PushManager.getInstance().bindAlias(context, alias, sn);
    }

    public static boolean unBindAlias(Context context,String alias,String sn,boolean binding){
        return PushManager.getInstance().unBindAlias(context, alias, binding,sn);
    }
}
