/*
 * Holds one process-wide LocationUtils that owns a single AMap location client, the option object
 * it is built with and the script callback that receives fixes. The module first calls a configure
 * method, which writes the option and replaces the callback, then calls startLocation, which
 * builds the client from that same option on first use and restarts it. Each fix passes through
 * the listener to dealWithAMapLocation. It turns the fix into JSON and, by whether the option is
 * in once mode, lets the callback fire once or keeps it for later fixes. The module also clears
 * clientOption and locationClient directly when it stops.
 */
package com.ralvodex.locationalive;

import android.app.Notification;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class LocationUtils {

    public AMapLocationClient locationClient;

    static LocationUtils  locationUtils;
    /**
     * Lazily creates the instance under a class lock, checking again inside the lock so two
     * threads cannot both build one, and prepares its default option before returning.
     */
    public static LocationUtils init()  {

        if (locationUtils == null){
            synchronized (LocationUtils.class){
                if (locationUtils == null){
                    locationUtils = new LocationUtils();
                    locationUtils.basicConfiguration();
                }
            }
        }
        return locationUtils;
    }

    /**
     * Works on the static instance, which is the same object init returns.
     */
    public void basicConfiguration(){
        locationUtils.getDefaultLocationClientOptionNew();
    }


    public AMapLocationClientOption clientOption;

    /**
     * Only configures: once mode with the latest fix, and the current timeout. The changes reach
     * the client when startLocation builds it from this same option object. The callback replaces
     * any earlier one, so a continuous callback stops receiving fixes.
     */
    public void requestLocationWithReGeocode(Boolean needAddress,@Nullable UniJSCallback callback){
        if(clientOption == null){
            locationUtils.basicConfiguration();
        }
        clientOption.setHttpTimeOut(Constance.locationTimeout);
        //设置为true，表示单次定位返回地址，false则不返回任何地址内容
        clientOption.setNeedAddress(needAddress);
        clientOption.setOnceLocation(true);
        clientOption.setOnceLocationLatest(true);
        updateCallback = callback;
    }

    /**
     * Sets continuous mode with the current interval and timeout. Background running is switched
     * on here only when a client already exists; on first use startLocation does it when given the
     * notification.
     */
    public void startUpdatingLocation(Boolean needAddress,Notification notification,@Nullable UniJSCallback callback){
        if(clientOption == null){
            locationUtils.basicConfiguration();
        }
        clientOption.setHttpTimeOut(Constance.locationTimeout);
        clientOption.setInterval(Constance.locationInterval);
        //设置为true，表示单次定位返回地址，false则不返回任何地址内容
        clientOption.setNeedAddress(needAddress);
        clientOption.setOnceLocation(false);
        clientOption.setOnceLocationLatest(false);
        if(notification != null && locationClient != null){
            locationClient.enableBackgroundLocation(2023, notification);
        }
        updateCallback = callback;
    }

    /**
     * Only swaps the callback; a client that is already running keeps delivering fixes to it.
     */
    public void keepAliveLocation(@Nullable UniJSCallback callback){
        updateCallback = callback;
    }



    /**
     * 启动定位，传入通知时开启后台定位
     */
    public void startLocation(Notification notification){
        // Rebuilds the option when the module has cleared it after a stop.
        if(clientOption == null){
            locationUtils.basicConfiguration();
        }
        // 开启定位
        if(locationClient == null) {
            //Context 为获取系统级别的全局环境信息，不会随着Activity或Service的销毁而销毁
            try {
                // The AMap SDK refuses to create a client until show and agree are both reported.
                // They are reported here, when the script asks for a location, not at app start.
                AMapLocationClient.updatePrivacyShow(ReflectUtils.getApplicationContext(),true,true);
                AMapLocationClient.updatePrivacyAgree(ReflectUtils.getApplicationContext(),true);
                locationClient = new AMapLocationClient(ReflectUtils.getApplicationContext());
                AMapLocationClientOption option = getDefaultLocationClientOptionNew();
                //设置定位参数
                locationClient.setLocationOption(option);
                // 设置定位监听
                locationClient.setLocationListener(listener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(notification != null){
            locationClient.enableBackgroundLocation(2023, notification);
        }
        // Stopping first means a second call restarts the running client instead of starting it
        // twice.
        locationClient.stopLocation();
        locationClient.startLocation();
    }

    public void unRegisterLocationListener(){
       // Clearing the field makes a second call do nothing; a client created afterwards gets no
       // listener.
       if(listener != null){
           locationClient.unRegisterLocationListener(listener);
           listener = null;
       }
    }

    /**
     * 获取默认的 AMapLocationClientOption 配置
     */
    public AMapLocationClientOption getDefaultLocationClientOptionNew() {
        // Builds the option only once. Timeout and interval are read from Constance at that
        // moment, so later changes reach the option only through the configure methods, or after
        // the module drops the option and it is rebuilt.
        if (clientOption == null) {
            clientOption = new AMapLocationClientOption();
            /**
             * 设置定位模式为高精度
             */
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            /**
             * 设置 HTTP连接超时时间
             */
            clientOption.setHttpTimeOut(Constance.locationTimeout);
            //设置为true，表示单次定位返回地址，false则不返回任何地址内容
            clientOption.setNeedAddress(true);
            /**
             * 连续定位间隔时间
             */
            clientOption.setInterval(Constance.locationInterval);
            /**
             * 关闭定位缓存机制
             */
            clientOption.setLocationCacheEnable(false);
        }
        return clientOption;
    }
    //声明定位回调监听器
    private UniJSCallback  updateCallback;
    /**
     * Fixes that arrive while no callback is set are dropped.
     */
    AMapLocationListener listener = new AMapLocationListener()
    {
        @Override
        public void onLocationChanged(AMapLocation amapLocation)
        {
            if(updateCallback!= null){
                dealWithAMapLocation(amapLocation,updateCallback);
            }
        }
    };
    private OnLocationCallback mCallback;

    public void setOnLocationCallback(OnLocationCallback callback) {
        mCallback = callback;
    }
    public interface OnLocationCallback {
        public void onUpdatingLocation(AMapLocation amapLocation);
    }

    public void dealWithAMapLocation(AMapLocation amapLocation,UniJSCallback callback){
        if(amapLocation!= null){
            // On success it sends code as the string -1 with position, speed, altitude and
            // bearing, plus an address object when the option asks for one. On failure it sends
            // the numeric AMap error code and its message.
            if(amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
                JSONObject location = new JSONObject();
                location.put("code","-1");
                location.put("latitude",amapLocation.getLatitude());
                location.put("longitude",amapLocation.getLongitude());
                location.put("speed",amapLocation.getSpeed());
                location.put("altitude",amapLocation.getAltitude());
                location.put("bearing",amapLocation.getBearing());
                if(  clientOption.isNeedAddress()){//获取到地址信息
                    JSONObject address  =  addressInfoWithMapLocation(amapLocation);
                    location.put("address",address);
                }
                if(callback !=null) {
                    // In once mode invoke lets the bridge release the callback after this result;
                    // in continuous mode invokeAndKeepAlive keeps it for later fixes.
                    if(clientOption.isOnceLocation()) {
                        callback.invoke(location);
                    }else{
                        callback.invokeAndKeepAlive(location);
                    }
                }
            }else{
                JSONObject error = new JSONObject();
                error.put("code", amapLocation.getErrorCode());
                error.put("errMsg", amapLocation.getErrorInfo());
                if(callback !=null){
                    if(clientOption.isOnceLocation()) {
                        callback.invoke(error);
                    }else{
                        callback.invokeAndKeepAlive(error);
                    }

                }
            }
        }

    }


    /**
     * Called only when the option asked for an address, since these fields come from reverse
     * geocoding.
     */
    public JSONObject addressInfoWithMapLocation(AMapLocation amapLocation){
        JSONObject addressInfo = new JSONObject();
        addressInfo.put("formattedAddress",amapLocation.getAddress());
        addressInfo.put("country",amapLocation.getCountry());
        addressInfo.put("province",amapLocation.getProvince());
        addressInfo.put("city",amapLocation.getCity());
        addressInfo.put("district",amapLocation.getDistrict());
        addressInfo.put("citycode",amapLocation.getCityCode());
        addressInfo.put("adcode",amapLocation.getAdCode());
        addressInfo.put("street",amapLocation.getStreet());
        addressInfo.put("number",amapLocation.getStreetNum());
        addressInfo.put("POIName",amapLocation.getPoiName());
        addressInfo.put("AOIName",amapLocation.getAoiName());
        return addressInfo;
    }
    /**
     * Does not clear clientOption, unlike stopUpdatingLocation.
     */
    public void destory(){
        // After this, the next startLocation builds a fresh client that reuses the current option
        // with its once or continuous setting.
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }
}
