/*
 * Drives LocationAliveModule through the example host one script line at a time and checks the log
 * lines the host records for each answer. The answer helper parses the JSON after a prefix on the
 * last matching line, and the count helper counts matching lines, so a test can tell how many
 * times a callback fired. The tests cover a one-shot request with an address, repeated updates
 * with their permission steps, keep-alive and restart, the answer codes, coordinate conversions,
 * the China-only data check and privacy consent.
 */
package com.ralvodex.locationalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.HostTest;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class LocationAliveModuleTest extends HostTest {
    /**
     * Log prefix of a one-shot answer, sent through invoke.
     */
    private static final String ONCE = "LocationAliveModule.requestLocationWithReGeocode invoke ";
    /**
     * Log prefix of a repeated answer from startUpdatingLocation, sent through invokeAndKeepAlive.
     */
    private static final String UPDATE = "LocationAliveModule.startUpdatingLocation invokeAndKeepAlive ";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the permission request the shadow activity saw last, so a test can check which
     * permission is asked for after each grant.
     */
    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(host.activity).getLastRequestedPermission();
    }

    @Test
    public void aSingleRequestAnswersOnceWithTheAddressWhenAsked() throws Exception {
        // The waits run well past the fix, so any second answer would show up in the final count.
        run("LocationAliveModule.requestLocationWithReGeocode [true]", "grant", "wait 1000", "fix 39.9087 116.3975", "wait 12000");
        JSONObject fix = answer(ONCE);
        assertEquals("-1", fix.getString("code"));
        // The answer carries the converted position, not the raw fix: 39.9087 comes back as about
        // 39.9101, the same value the SDK conversion test expects.
        assertEquals(39.9101, fix.getDoubleValue("latitude"), 1e-4);
        assertEquals(116.4038, fix.getDoubleValue("longitude"), 1e-4);
        assertTrue(fix.getJSONObject("address").containsKey("formattedAddress"));
        // Exactly one module log line means the request answered once and never again.
        assertEquals(1, count("LocationAliveModule"));
    }

    @Test
    public void updatesAskForFineThenBackgroundLocationAndRepeatUntilStopped() throws Exception {
        run("LocationAliveModule.initLocationConfig [{\"locationTimeout\": 8, \"locationInterval\": 3}]");
        // Timeout and interval are given in seconds and stored in milliseconds, so 8 becomes 8000
        // and 3 becomes 3000.
        assertEquals(8000, Constance.locationTimeout);
        assertEquals(3000, Constance.locationInterval);
        run("LocationAliveModule.startUpdatingLocation [false, true]");
        // Fine location is asked first, and background location only after fine is granted.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequest().requestedPermissions[0]);
        run("grant");
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lastRequest().requestedPermissions[0]);
        assertEquals(33333, lastRequest().requestCode);
        // With a 3000 ms interval, each 3500 ms wait lets one fix through, so two fixes give two
        // answers.
        run("grant", "wait 1000", "fix 39.9087 116.3975", "wait 3500", "fix 39.9097 116.3975", "wait 3500");
        assertEquals(2, count(UPDATE));
        assertEquals(39.9111, ((JSONObject) answer(UPDATE)).getDoubleValue("latitude"), 1e-4);
        // The first argument was false, so repeated answers carry no address.
        assertFalse(((JSONObject) answer(UPDATE)).containsKey("address"));

        run("LocationAliveModule.stopUpdatingLocation []");
        assertNull(LocationUtils.init().locationClient);
        // Stopping resets timeout and interval to 5000 and 10000, the same values HostTest sets
        // before each test.
        assertEquals(5000, Constance.locationTimeout);
        assertEquals(10000, Constance.locationInterval);
        // A fix after stopping must add no answer, so the count stays at two.
        run("fix 39.9197 116.3975", "wait 3500");
        assertEquals(2, count(UPDATE));
    }

    @Test
    public void keepAliveTakesTheAnswersAndRestartsAStoppedClient() throws Exception {
        // An interval of 2 becomes 2000 ms, so each 3000 ms wait covers one fix.
        run("LocationAliveModule.initLocationConfig [{\"locationInterval\": 2}]",
                "LocationAliveModule.startUpdatingLocation [false, false]", "grant", "wait 1000", "fix 39.9087 116.3975", "wait 3000");
        assertEquals(1, count(UPDATE));
        // After keepAlive, later fixes are answered through keepAlive's callback, and the update
        // count stays at one.
        run("LocationAliveModule.keepAlive []", "fix 39.9097 116.3975", "wait 3000");
        assertEquals(39.9111, ((JSONObject) answer("LocationAliveModule.keepAlive invokeAndKeepAlive ")).getDoubleValue("latitude"), 1e-4);
        assertEquals(1, count(UPDATE));

        LocationUtils.init().locationClient.stopLocation();
        // A user-present broadcast after the client has stopped must start it again, which needs a
        // registered receiver.
        run("broadcast " + Intent.ACTION_USER_PRESENT);
        assertTrue(LocationUtils.init().locationClient.isStarted());
        run("LocationAliveModule.nonKeepAlive []");
        // nonKeepAlive unregisters that receiver and drops the client.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).size());
        assertNull(LocationUtils.init().locationClient);
    }

    @Test
    public void answersCarryMinusOneOnSuccessAndTheSdkCodeOnError() throws Exception {
        List<Object> answers = new ArrayList<>();
        // Collects the answers in order, wrapping kept-alive ones in a list so the two kinds can
        // be told apart.
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(Arrays.asList(data));
            }
        };
        AMapLocation error = new AMapLocation("gps");
        error.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        error.setErrorInfo("no permission");
        LocationUtils utils = LocationUtils.init();
        // A one-shot request, then an error, must give an invoke answer with the SDK's numeric
        // error code and its message.
        utils.requestLocationWithReGeocode(false, callback);
        utils.dealWithAMapLocation(error, callback);
        // The update started next answers the plain fix through invokeAndKeepAlive with the string
        // code "-1".
        utils.startUpdatingLocation(false, null, callback);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.9);
        utils.dealWithAMapLocation(fix, callback);
        assertEquals(12, ((JSONObject) answers.get(0)).get("code"));
        assertTrue(((JSONObject) answers.get(0)).getString("errMsg").startsWith("no permission"));
        // Repeated answers come kept alive, here as the one element of a list.
        assertEquals("-1", ((JSONObject) ((List<?>) answers.get(1)).get(0)).get("code"));
    }

    @Test
    public void coordinatesConvertInLatLngOrder() throws Exception {
        run("LocationAliveModule.convertToAmapCoordinate [\"GPS\", 39.9087, 116.3975]");
        JSONObject sdk = answer("LocationAliveModule.convertToAmapCoordinate invoke ");
        // The SDK conversion sets the reference value; the module's own formulas below must agree
        // with it within 2e-5.
        assertEquals(39.910095649103944, sdk.getDoubleValue("latitude"), 1e-12);
        JSONObject gcj = (JSONObject) run("LocationAliveModule.wgs84ToGcj02 [39.9087, 116.3975]");
        assertEquals(sdk.getDoubleValue("latitude"), gcj.getDoubleValue("latitude"), 2e-5);
        assertEquals(sdk.getDoubleValue("longitude"), gcj.getDoubleValue("longitude"), 2e-5);
        // Converting the GCJ-02 result back to WGS-84 must return close to the starting latitude.
        JSONObject wgs = (JSONObject) run("LocationAliveModule.gcj02ToWgs84 [" + gcj.getDouble("latitude") + ", " + gcj.getDouble("longitude") + "]");
        assertEquals(39.9087, wgs.getDoubleValue("latitude"), 2e-5);
        JSONObject bd = (JSONObject) run("LocationAliveModule.gcj02ToBd09 [" + gcj.getDouble("latitude") + ", " + gcj.getDouble("longitude") + "]");
        // Going from WGS-84 to BD-09 in one step must give exactly the same JSON as going through
        // GCJ-02.
        assertEquals(bd, run("LocationAliveModule.wgs84ToBd09 [39.9087, 116.3975]"));
        assertEquals(gcj.getDoubleValue("latitude"),
                ((JSONObject) run("LocationAliveModule.bd09ToGcj02 [" + bd.getDouble("latitude") + ", " + bd.getDouble("longitude") + "]")).getDoubleValue("latitude"), 1e-6);
        assertEquals(39.9087,
                ((JSONObject) run("LocationAliveModule.bd09ToWgs84 [" + bd.getDouble("latitude") + ", " + bd.getDouble("longitude") + "]")).getDoubleValue("latitude"), 2e-5);
        // Two points 0.01 degree of longitude apart at this latitude are about 853.9 apart, within
        // 0.1.
        assertEquals(853.9, (double) run("LocationAliveModule.calculateLineDistance [39.9087, 116.3975, 39.9087, 116.4075]"), 0.1);
    }

    @Test
    public void amapDataIsAvailableInChinaOnly() throws Exception {
        assertEquals(true, run("LocationAliveModule.isAMapDataAvailable [39.9, 116.4]"));
        // A point outside China reports false.
        assertEquals(false, run("LocationAliveModule.isAMapDataAvailable [48.85, 2.35]"));
    }

    @Test
    public void privacyConsentIsReportedWhenALocationIsAskedForNotAtAppStart() throws Exception {
        AMapLocationClient.updatePrivacyAgree(app, false);
        assertEquals(LocationAliveProxy.class, host.hooks.get(0).getClass());
        host.hooks.get(0).onCreate(app);
        // Building a client directly still throws, so the hook's onCreate did not report privacy
        // consent at app start.
        assertThrows(Exception.class, () -> new AMapLocationClient(app));
        // A request still succeeds, so the module reports consent itself when a location is asked
        // for.
        run("LocationAliveModule.requestLocationWithReGeocode [false]", "grant", "wait 1000", "fix 39.9087 116.3975", "wait 4000");
        assertEquals("-1", ((JSONObject) answer(ONCE)).getString("code"));
    }
}
