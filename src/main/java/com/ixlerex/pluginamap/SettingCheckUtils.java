/*
 * Each static test reads current system state for notifications, battery-optimization exemption or
 * location permission, and isAllSettingOk combines them or checks location alone.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class SettingCheckUtils {
    /**
     * While this is true, isIgnoringPower passes above M even without the exemption.
     */
    public static boolean isOnceNoAsk=false;

    /**
     * 确认通知是否开启
     */
    public static boolean isOpenNotify(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 确认白名单是否开启 。23及以下不校验
     */
    public static boolean isIgnoringPower(Context context){
        // M (API 23) and below pass without asking PowerManager.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M){
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isWhite = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        return isWhite||isOnceNoAsk;
    }

    /**
     * 确认定位权限是否开启
     */
    public static boolean isLocationPermissionOk(Context context){
        boolean isFineOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ;
        // Below Q only fine location counts, but from Q onwards background location must also be
        // granted.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.Q){
            return isFineOk;
        }else{
            boolean isBackgroundOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return isFineOk && isBackgroundOk;
        }
    }

    /**
     * 确认全部是否开启
     * @param context 上下文
     * @param isOnlyLocation 是否仅校验定位权限
     */
    public static boolean isAllSettingOk(Context context, boolean isOnlyLocation){
        if(isOnlyLocation){
            return isLocationPermissionOk(context);
        }else{
            // Checks stop at the first false, so with notifications off neither the power state
            // nor location is queried.
            return isOpenNotify(context) && isIgnoringPower(context) && isLocationPermissionOk(context);
        }
    }
}
