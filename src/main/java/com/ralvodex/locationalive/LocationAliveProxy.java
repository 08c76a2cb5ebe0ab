package com.ralvodex.locationalive;

import android.app.Application;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * App-lifecycle hook that records the AMap privacy consent before any location client is
 * constructed.
 */
public class LocationAliveProxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d("onSubProcessCreate", "执行了");
    }

    @Override
    public void onCreate(Application application) {
        // The AMap SDK refuses to create a client until show and agree are both reported, so this
        // must run in application onCreate.
        AMapLocationClient.updatePrivacyShow(application,true,true);
        AMapLocationClient.updatePrivacyAgree(application,true);
    }

}
