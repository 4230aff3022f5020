/*
 * Downloads an app update APK, preferring the system download manager and falling back to opening
 * the URL in an external viewer such as a browser. download first checks whether the system
 * downloads provider is enabled, then builds and enqueues a request that saves the file under the
 * app's external Downloads directory. Any exception on the way switches to the viewer path. The
 * enqueued task id is kept in a static field shared by all calls.
 */
package com.fendetra.elevator.upgrade;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.fendetra.elevator.L;

import java.io.File;

public class UpgradeManage {

    private static final String TAG = "UpgradeManage";

    /**
     * Holds the id returned by the last successful enqueue, and each new download overwrites it.
     */
    private static long lastDownloadId;

    public static void download(Context context,String urlStr){
        try {
            // A disabled provider could not run the request, so the URL goes straight to the
            // viewer instead.
            if (!downloadManagerIsEnabled(context)){
                downloadFromBrowser(context,urlStr);
                return;
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri url = Uri.parse(urlStr);
            DownloadManager.Request request = new DownloadManager.Request(url);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //指定下载路径和下载文件名
            request.setDestinationInExternalFilesDir(context,
                    Environment.DIRECTORY_DOWNLOADS, context.getPackageName()+".apk");
            // This is the same path the request writes to, for example <external
            // files>/Download/<package>.apk. An old copy is removed first so the fixed file name
            // is free for the new download.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),context.getPackageName()+".apk");
            if(file.exists()){
               boolean isDeleted =  file.delete();
               L.log(TAG,"删除本地升级文件("+isDeleted+")");

            }


            //移动网络情况下是否允许漫游
            request.setAllowedOverRoaming(true);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            ConnectivityManager cmg = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmg != null ){
                // Metered networks are allowed only when the network active at this moment is
                // itself metered.
                request.setAllowedOverMetered(cmg.isActiveNetworkMetered());
            }
            // The media-scanner flag is applied only below Android 10.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                request.allowScanningByMediaScanner();
            }


            request.setTitle("版本更新");
            request.setDescription("正在下载中...");
            request.setMimeType("application/vnd.android.package-archive");
            //获取下载任务ID
            lastDownloadId = downloadManager.enqueue(request);

            L.log(TAG, "lastDownloadId：" + lastDownloadId);

        } catch (Exception e) {
            e.printStackTrace();
            downloadFromBrowser(context,urlStr);
        }
    }


    private static boolean downloadManagerIsEnabled(Context context) {
        // If the downloads provider package does not exist, this call throws, and the catch in
        // download then falls back to the viewer.
        int state = context.getApplicationContext().getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    // 跳转浏览器下载
    private static void downloadFromBrowser(Context context,String urlStr) {
        try {
            Intent intent = new Intent();
            Uri uri = Uri.parse(urlStr);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            L.log(TAG, "下载异常："+ex.getMessage());
        }
    }
}
