package com.ralvodex.locationalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amap.api.location.AMapLocationClient;

/**
 * Registered by keepAlive: each system broadcast it hears starts location again when the client
 * exists but has stopped.
 */
public class KeepReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an existing client that has stopped is started again.
        AMapLocationClient client = LocationUtils.init().locationClient;
        if (client != null && !client.isStarted()) {
            client.startLocation();
        }
    }
}
