package com.ralvodex.locationalive;

import android.app.Application;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * App-lifecycle hook. AMap's privacy consent is not reported at app start, before the user has been
 * asked: LocationUtils reports it when the script asks for a location.
 */
public class LocationAliveProxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d("onSubProcessCreate", "执行了");
    }

    @Override
    public void onCreate(Application application) {
    }

}
