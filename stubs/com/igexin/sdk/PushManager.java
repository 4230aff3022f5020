// Stand-in for the push service's SDK (not served by any registry; no push server is reached). It keeps the SDK's
// state in memory (started, push on or off, the bound alias, the badge number) and answers from it; notification
// questions go to Android itself. Once a debug logger is set, each call writes a line to it.
package com.igexin.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

public class PushManager {
    private static PushManager instance;

    private boolean started;
    private boolean pushOn;
    private String alias;
    private int badgeNum;
    private IUserLoggerInterface logger;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void preInit(Context context) {
        log("preInit " + context.getPackageName());
    }

    public void initialize(Context context) {
        started = true;
        pushOn = true;
        log("initialize " + context.getPackageName());
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
        log("debug logger set");
    }

    public void turnOnPush(Context context) {
        pushOn = started;
        log("push on: " + pushOn);
    }

    public void turnOffPush(Context context) {
        pushOn = false;
        log("push on: " + pushOn);
    }

    public boolean bindAlias(Context context, String alias, String sn) {
        boolean bound = started && !TextUtils.isEmpty(alias);
        if (bound) {
            this.alias = alias;
        }
        log("bindAlias " + alias + " (" + sn + "): " + bound);
        return bound;
    }

    public boolean unBindAlias(Context context, String alias, boolean binding, String sn) {
        boolean unbound = started && alias != null && alias.equals(this.alias);
        if (unbound) {
            this.alias = null;
        }
        log("unBindAlias " + alias + " (" + sn + "): " + unbound);
        return unbound;
    }

    public boolean setBadgeNum(Context context, int num) {
        if (started) {
            badgeNum = num;
        }
        log("badge " + badgeNum + ": " + started);
        return started;
    }

    public boolean areNotificationsEnabled(Context context) {
        boolean enabled = context.getSystemService(NotificationManager.class).areNotificationsEnabled();
        log("notifications enabled: " + enabled);
        return enabled;
    }

    public void openNotification(Context context) {
        log("openNotification");
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
