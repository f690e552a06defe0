/*
 * Static helpers that read the installed app's version code and check whether any network is
 * connected.
 */
package com.dortavan.drivermate.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 系统服务工具类
 */
public class SystemServiceUtils {

    // 获取版本号

    public static int getVersion(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是应用的包名，0表示不附加额外标志
        int versionCode = 0;
        // If the package info cannot be found, the stack trace is printed and versionCode keeps
        // its initial 0.
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    // 获取网络状态
    public static boolean netIsAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        // A null array counts as zero networks and gives false. The result is true as soon as any
        // network reports CONNECTED; a connecting network does not count.
        int count = infos != null ? infos.length : 0;
        for (int i = 0; i < count; i++) {
            if (infos[i].getState().equals(NetworkInfo.State.CONNECTED)) {
                return true;
            }
        }
        return false;

    }

}
