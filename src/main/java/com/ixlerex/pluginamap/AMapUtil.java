package com.ixlerex.pluginamap;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Runs the AMap location clients: one for a single fix at a time and one for continuous tracking.
 * The options object may hold needAddress (default false) and, for tracking, interval in ms
 * (default 2000).
 */
public class AMapUtil {

    /**
     * The background location notification always uses this id.
     */
    private static final int NOTIFY_ID = 0x200;
    private static AMapUtil instance;

    private Context context;
    private AMapLocationClient trackClient;

    /**
     * One instance per process, shared by every caller.
     */
    public static synchronized AMapUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AMapUtil();
        }
        // The latest context is kept, so the notification opens the activity now hosting the module.
        instance.context = context;
        return instance;
    }

    public void onceLocation(JSONObject options, final AMapLocationListener listener) throws Exception {
        AMapLocationClientOption option = buildOption(options);
        option.setOnceLocation(true);
        // Each call gets its own client, destroyed in its first callback before the listener runs,
        // so each call answers once.
        final AMapLocationClient client = buildClient(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.onDestroy();
                listener.onLocationChanged(location);
            }
        });
        client.startLocation();
    }

    public void trackLocation(JSONObject options, AMapLocationListener listener) throws Exception {
        // Any earlier tracking client is stopped first, so at most one exists.
        stopLocation();
        AMapLocationClientOption option = buildOption(options);
        Integer interval = options == null ? null : options.getInteger("interval");
        // No interval, or no options at all, gives 2000 ms; {"interval": 5000} gives 5000.
        option.setInterval(interval == null ? 2000 : interval);
        trackClient = buildClient(option);
        trackClient.setLocationListener(listener);
        trackClient.startLocation();
    }

    /**
     * Keeps the tracking client alive in the background behind a foreground notification.
     */
    public void openNotify(String title, String content) {
        // Does nothing unless tracking has started, so call it after trackLocation.
        if (trackClient != null) {
            trackClient.enableBackgroundLocation(NOTIFY_ID, NotifyUtils.buildNotify(context, title, content,
                    "track_location_channel", "位置追踪").build());
        }
    }

    public void stopLocation() {
        if (trackClient != null) {
            // The background notification is dropped before the client stops and is destroyed.
            trackClient.disableBackgroundLocation(true);
            trackClient.stopLocation();
            trackClient.onDestroy();
            trackClient = null;
        }
    }

    private AMapLocationClientOption buildOption(JSONObject options) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(options != null && options.getBooleanValue("needAddress"));
        return option;
    }

    private AMapLocationClient buildClient(AMapLocationClientOption option) throws Exception {
        // The SDK refuses to build a client until privacy display and consent are reported.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        // The client gets the application context, while the privacy calls use the one passed in.
        AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
        client.setLocationOption(option);
        return client;
    }
}
