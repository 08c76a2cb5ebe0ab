/*
 * Exposes AMap positioning to uni-app script: each call records what it wants in two flags, hands
 * the option and callback to the shared LocationUtils instance, then runs checkLocationPermission.
 * That check asks for fine location and, in background mode on Android 10 and later, background
 * location, before starting the client. onRequestPermissionsResult resumes the same decision once
 * a grant arrives, so the flags must be set before the check runs. The keep-alive pair registers
 * and removes a broadcast receiver on the host activity. A set of synchronous methods converts
 * coordinates between WGS-84, GCJ-02 and BD-09 and measures distances.
 */
package com.ralvodex.locationalive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LocationAliveModule extends UniModule{
    private KeepReceiver keepReceiver;
    /**
     * Request codes tell the two permission prompts apart in onRequestPermissionsResult: this one
     * is for fine location, BACKGROUND_REQUEST_CODE for background location.
     */
    final int REQUEST_CODE = 22222;
    final int BACKGROUND_REQUEST_CODE = 33333;
    /**
     * When true, checkLocationPermission takes the background branch and starts the client with a
     * notification; startUpdatingLocation and keepAlive set it, and stopUpdatingLocation clears
     * it.
     */
    Boolean enableBackgroundLocation = false;
    private NotificationManager notificationManager = null;
    /**
     * Set after the notification channel is created, so buildNotification registers the channel
     * once per module instance.
     */
    boolean isCreateChannel = false;
    private final static String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    @UniJSMethod(uiThread = true)
    public void initLocationConfig(JSONObject options){
        if(options == null){
            return;
        }
        try {
            if(options.containsKey("locationTimeout")){
                Constance.locationTimeout = options.getIntValue("locationTimeout")*1000;
            }
            if(options.containsKey("locationInterval")){
                Constance.locationInterval = options.getIntValue("locationInterval")*1000;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Marks that a script call wants a location, so a permission grant that arrives later knows to
     * start the client; keepAlive leaves it false.
     */
    Boolean startLocation = false;
    @UniJSMethod(uiThread = true)
    public void requestLocationWithReGeocode(Boolean needAddress,@Nullable UniJSCallback callback ) {
        LocationUtils.init().requestLocationWithReGeocode(needAddress,callback);
        // Set before checkLocationPermission, because when the permission is already granted that
        // check starts the client only while this flag is true.
        startLocation = true;
        checkLocationPermission();
    }

    @UniJSMethod(uiThread = true)
    public void startUpdatingLocation(Boolean needAddress,Boolean enableBackgroundLocation,@Nullable UniJSCallback callback ) {
        // Stored first so that checkLocationPermission, and any later permission result, take the
        // background branch. The notification built here is applied at once only when a client
        // already exists; otherwise startLocation applies its own.
        this.enableBackgroundLocation = enableBackgroundLocation;
        LocationUtils.init().startUpdatingLocation(needAddress,buildNotification(),callback);
        startLocation = true;
        checkLocationPermission();
    }

    @UniJSMethod(uiThread = true)
    public void stopUpdatingLocation(){
        // Does nothing when no client exists. Otherwise it releases the client and drops the
        // option, so the next request builds a new one from defaults. It also restores the 10 s
        // interval and 5 s timeout, so values set through initLocationConfig must be set again.
        if(LocationUtils.init().locationClient != null){
            LocationUtils.init().locationClient.disableBackgroundLocation(true);
            //销毁定位客户端，同时销毁本地定位服务。
            LocationUtils.init().locationClient.stopLocation();
            LocationUtils.init().locationClient.onDestroy();
            LocationUtils.init().clientOption = null;
            LocationUtils.init().locationClient = null;
            Constance.locationInterval = 10*1000;
            Constance.locationTimeout = 5*1000;
            enableBackgroundLocation = false;
            startLocation = false;
        }

    }


    @UniJSMethod(uiThread = true)
    public void keepAlive(@Nullable UniJSCallback callback ) {
        // Only stores the callback and arms background mode. With startLocation false,
        // checkLocationPermission asks for any missing permission but starts no client itself, so
        // fixes reach this callback only while a client started by another call is running.
        if(mUniSDKInstance != null){
            LocationUtils.init().keepAliveLocation(callback);
            startLocation = false;
            enableBackgroundLocation = true;
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // A second call replaces the receiver, so nonKeepAlive's one unregister removes it.
            if (keepReceiver != null) {
                activity.unregisterReceiver(keepReceiver);
            }
            keepReceiver = new KeepReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_BOOT_COMPLETED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The receiver is bound to the activity, so it must be unregistered through that same
            // activity, as nonKeepAlive does.
            activity.registerReceiver(keepReceiver, filter);
            checkLocationPermission();
        }
    }
    @UniJSMethod(uiThread = true)
    public void nonKeepAlive(){
        if(mUniSDKInstance != null) {
            // Stops and releases the client first, which also clears both flags, then removes the
            // receiver; calling it without an earlier keepAlive only stops location.
            stopUpdatingLocation();
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (keepReceiver != null) {
                activity.unregisterReceiver(keepReceiver);
            }
            keepReceiver = null;
            startLocation = false;
        }

    }



    @SuppressLint("MissingPermission")
    @UniJSMethod(uiThread = true)
    public void convertToAmapCoordinate(String coordType,Double latitude,Double longitude ,@Nullable UniJSCallback callback){
        CoordinateConverter converter  = new CoordinateConverter(mUniSDKInstance.getContext());
        // coordType must be the exact name of a CoordType constant; valueOf runs before the try,
        // so an unknown name throws to the bridge instead of reaching the callback.
        converter.from(CoordinateConverter.CoordType.valueOf(coordType));
        DPoint sourceLatLng = new DPoint(latitude,longitude);
        try {
            converter.coord(sourceLatLng);
            DPoint desLatLng = converter.convert();
            if (callback != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", desLatLng.getLatitude());
                jsonObject.put("longitude",  desLatLng.getLongitude());
                callback.invoke(jsonObject);
            }
        }catch (Exception e){
            // Failures from coord or convert reach the same callback as an object holding only
            // errMsg, so script tells success from failure by which keys are present.
            e.printStackTrace();
            if (callback != null){
                JSONObject error = new JSONObject();
                error.put("errMsg", e.toString());
                callback.invoke(error);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToGcj02(Double latitude,Double longitude ){
        // The helper returns latitude at index 0 and longitude at index 1. This method and the
        // five converters below are synchronous and return the object to script instead of using a
        // callback.
        double res[] = GpsUtils.wgs84_gcj02(latitude,longitude);
        JSONObject gcj02 = new JSONObject();
        gcj02.put("latitude",res[0]);
        gcj02.put("longitude",res[1]);
        return  gcj02;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToGcj02(Double latitude,Double longitude ){
        double res[] = GpsUtils.bd09_gcj02(latitude,longitude);
        JSONObject gcj02 = new JSONObject();
        gcj02.put("latitude",res[0]);
        gcj02.put("longitude",res[1]);
        return  gcj02;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToBd09(Double latitude,Double longitude ){
        double res[] = GpsUtils.gcj02_bd09(latitude,longitude);
        JSONObject bd09 = new JSONObject();
        bd09.put("latitude",res[0]);
        bd09.put("longitude",res[1]);
        return  bd09;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToBd09(Double latitude,Double longitude ){
        double res[] = GpsUtils.wgs84_bd09(latitude,longitude);
        JSONObject bd09 = new JSONObject();
        bd09.put("latitude",res[0]);
        bd09.put("longitude",res[1]);
        return  bd09;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToWgs84(Double latitude,Double longitude ){
        double res[] = GpsUtils.bd09_wgs84(latitude,longitude);
        JSONObject wgs84 = new JSONObject();
        wgs84.put("latitude",res[0]);
        wgs84.put("longitude",res[1]);
        return  wgs84;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToWgs84(Double latitude,Double longitude ){
        double res[] = GpsUtils.gcj02_wgs84(latitude,longitude);
        JSONObject wgs84 = new JSONObject();
        wgs84.put("latitude",res[0]);
        wgs84.put("longitude",res[1]);
        return  wgs84;

    }
    @UniJSMethod(uiThread = false)
    public double calculateLineDistance(Double lat1,Double lon1,Double lat2,Double lon2 ){
      // getDistance returns kilometres; multiplying by 1000 gives metres to the caller.
      return  GpsUtils.getDistance(lat1,lon1,lat2,lon2)*1000;
    }

    @UniJSMethod(uiThread = false)
    public Boolean isAMapDataAvailable(Double latitude, Double longitude){
         new CoordinateConverter(mUniSDKInstance.getContext());
         return CoordinateConverter.isAMapDataAvailable(latitude,longitude);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A fine-location grant in background mode re-runs the check, which then asks for
        // background location on Android 10 and later, or starts the client with a notification.
        // In foreground mode it starts the client without one. A denial changes nothing and no
        // callback is called.
        if(REQUEST_CODE == requestCode){
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                    if(enableBackgroundLocation){
                        checkLocationPermission();
                    } else if(startLocation) {
                        LocationUtils.init().startLocation(null);
                    }
                }
            }

        }else if (BACKGROUND_REQUEST_CODE == requestCode) {
            // A background grant starts the client with a notification, since only background mode
            // asks for this permission.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
                    if(startLocation) {
                        LocationUtils.init().startLocation(buildNotification());
                    }
                }
            }
        }
        // Forwarded in every case, so the base module still sees the result.
        super .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkLocationPermission(){
        // The context is cast to Activity, so the module must be hosted in an activity.
        Activity activity = (Activity)mUniSDKInstance.getContext();

        // Fine location is checked first, then background location only in background mode on
        // Android 10 and later. For example, on Android 9 with fine location granted and
        // background mode on, no prompt is shown and the client starts at once with a
        // notification, because the background permission exists only from Android 10.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        } else if (enableBackgroundLocation) {
                //is android 10
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_REQUEST_CODE);
                    } else {
                        if (startLocation) {
                            LocationUtils.init().startLocation(buildNotification());
                        }
                    }
                } else {
                    if (startLocation) {
                        LocationUtils.init().startLocation(buildNotification());
                    }
            }
        }else{
            // Foreground mode passes no notification, so background running is not enabled on the
            // client.
            if(startLocation) {
                LocationUtils.init().startLocation(null);
            }
        }
    }

    /**
     * Builds a new notification on every call. On Android 8 and later it must name a channel,
     * which is created here once, using the package name as its id.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        Activity activity = (Activity)mUniSDKInstance.getContext();
        // is android8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager is fetched once and kept for later channel work.
            if (null == notificationManager) {
                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = activity.getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//是否开启指示灯
                notificationChannel.setLightColor(Color.BLUE); //指示灯颜色
                notificationChannel.setShowBadge(true); //是否显示桌面角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            // The builder uses the application context while the channel was registered through
            // the activity; both belong to the same package, so the channel id matches.
            builder = new Notification.Builder(ReflectUtils.getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(ReflectUtils.getApplicationContext());
        }
        // Ongoing, low priority and in the service category, as the notification the location
        // client shows while it runs in the background.
        builder.setAutoCancel(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("适配android 8限制后台定位功能")
                .setContentText("正在后台定位")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW);

        return builder.build();
    }

}
