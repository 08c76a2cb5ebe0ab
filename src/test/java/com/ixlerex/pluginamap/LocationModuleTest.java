/*
 * Tests LocationModule inside the simulated host. Each test runs call and user lines, such as
 * grant, fix, wait and click, and then checks the log lines that UniHost prints: callback data,
 * return values, toasts, dialog and screen texts, and started intents. Test state such as granted
 * permissions and the battery flag is set directly on Robolectric shadows before the lines run.
 * Each expected latitude and longitude is the GCJ-02 position of the WGS-84 fix that was fed in.
 */
package com.ixlerex.pluginamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import example.HostTest;

public class LocationModuleTest extends HostTest {
    /**
     * Prefix of the log line that Callback prints for a getLocation answer; the JSON follows it.
     */
    private static final String ONCE = "LocationModule.getLocation invoke ";
    /**
     * Prefix for tracking lines; tests add "invoke " for a single answer or "invokeAndKeepAlive"
     * for a stream of fixes.
     */
    private static final String TRACK = "LocationModule.trackLocation ";
    private final Application app = RuntimeEnvironment.getApplication();

    private void grantTrackPermissions() {
        // Grants both location permissions up front, so tracking needs no grant line.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void getLocationAnswersOneFixAfterTheGrant() throws Exception {
        // The wait before the fix gives the location client time to start.
        run("LocationModule.getLocation [{}]", "grant", "wait 1000", "fix 39.9087 116.3975", "wait 4000");
        JSONObject fix = answer(ONCE);
        assertEquals(0, fix.getIntValue("errorCode"));
        // The fix 39.9087, 116.3975 is expected back shifted to GCJ-02.
        assertEquals(39.9101, fix.getDoubleValue("latitude"), 1e-4);
        assertEquals(116.4038, fix.getDoubleValue("longitude"), 1e-4);
        assertTrue(fix.getLongValue("time") > 0);
    }

    @Test
    public void aDenialAnswersErrorTwelveAndTellsWhetherItMayAskAgain() throws Exception {
        run("LocationModule.getLocation [{}]", "deny");
        JSONObject denied = answer(ONCE);
        // Error 12 is the answer this module gives for a denial; the flag tells whether the user
        // may still be asked.
        assertEquals(12, denied.getIntValue("errorCode"));
        assertFalse(denied.getBooleanValue("deniedPermissionAndNoAsk"));
        run("LocationModule.getLocation [{}]", "deny-forever");
        assertTrue(((JSONObject) answer(ONCE)).getBooleanValue("deniedPermissionAndNoAsk"));
        // Each denial answers exactly once.
        assertEquals(2, count(ONCE));
    }

    @Test
    public void anotherModulesResultOrAnInterruptedRequestIsNotAnswered() throws Exception {
        // keepAlive's fine location result reaches this module too; its background request is
        // still open when getLocation asks, so the system answers that one with empty arrays.
        run("LocationModule.isTrackSettingOk []", "LocationAliveModule.keepAlive []", "grant", "LocationModule.getLocation [{}]");
        // The log has no getLocation line at all, neither a callback nor a return value.
        assertNull(last("LocationModule.getLocation"));
    }

    @Test
    public void trackingDeliversFixesFartherApartThanTheSpacing() throws Exception {
        grantTrackPermissions();
        run("LocationModule.trackLocation [{\"isSimpleMode\": true, \"spacing\": 50}]", "wait 1000",
                "fix 39.9087 116.3975", "wait 2500", "fix 39.9088 116.3975", "wait 2500");
        assertEquals(1, count(TRACK + "invokeAndKeepAlive"));
        // 0.0010° from the first fix is about 111 m, which is past the spacing.
        run("fix 39.9097 116.3975", "wait 2500");
        assertEquals(2, count(TRACK + "invokeAndKeepAlive"));
        assertEquals(39.9111, ((JSONObject) answer(TRACK + "invokeAndKeepAlive ")).getDoubleValue("latitude"), 1e-4);

        // A second trackLocation while tracking only shows the toast "当前正在跟踪位置".
        run("LocationModule.trackLocation [{\"isSimpleMode\": true}]");
        assertEquals("toast: 当前正在跟踪位置", last("toast"));
        // After stopLocation, a fix 1.1 km away delivers nothing more.
        run("LocationModule.stopLocation []", "fix 39.9197 116.3975", "wait 2500");
        assertEquals(2, count(TRACK + "invokeAndKeepAlive"));
    }

    @Test
    public void missingSettingsLeadToTheSettingPageOrAnswerErrorTwelve() throws Exception {
        // Nothing is granted here, so the settings dialog opens instead of tracking starting.
        run("LocationModule.trackLocation [{\"isSimpleMode\": true}]");
        assertTrue(last("dialog").contains("后台持续定位需要打开一些权限设置"));
        // Cancelling the dialog answers the track callback once with error 12.
        run("click 取消");
        assertEquals(12, ((JSONObject) answer(TRACK + "invoke ")).getIntValue("errorCode"));

        // Each grant answers only a request that was not answered before, so the second grant
        // needs a new request made after the first one.
        run("LocationModule.trackLocation [{\"isSimpleMode\": true}]", "click 确定", "click btn3", "grant", "grant");
        assertTrue(last("screen").contains("switch3 on, 去设置, 设置完成，返回开始持续定位"));
        // Back on the host page, the resume check finds the settings in place and tracking starts.
        run("click okBtn", "wait 1000", "fix 39.9087 116.3975", "wait 2500");
        assertNotNull(last(TRACK + "invokeAndKeepAlive"));
        run("LocationModule.stopLocation []");
    }

    @Test
    public void theSettingsCheckAsksOnlyForLocationInSimpleMode() throws Exception {
        grantTrackPermissions();
        // With both permissions granted, the check still answers false before the simple setup
        // page has been shown.
        assertEquals(false, run("LocationModule.isTrackSettingOk []"));
        run("LocationModule.trackPermissionPreGetSimple []");
        assertEquals(true, run("LocationModule.isTrackSettingOk []"));
        // In simple mode the page lists only item 3 and its switch.
        assertEquals("screen SettingPageActivity: [3. 定位权限（始终允许）, switch3 on, 去设置, 设置完成，点击返回, [持续定位]权限设置]",
                last("screen"));
    }

    @Test
    public void fullModeTracksWithANotificationAfterTheHuaweiGuide() throws Exception {
        grantTrackPermissions();
        // Battery optimisation is already ignored, so only the guide stands between the call and
        // tracking.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The manufacturer line chooses which guide the module shows.
        run("manufacturer HUAWEI", "LocationModule.trackLocation [{\"notificationTitle\": \"Trip\"}]");
        assertTrue(last("dialog").contains("请确认将自启动开关设为手动管理, <, 1/3"));
        // The third click is expected to leave the guide on its last page, 3/3.
        run("click >", "click >", "click >");
        assertTrue(last("dialog").contains("定位插件示例, <, 3/3"));
        run("click 已完成设置", "wait 1000", "fix 39.9087 116.3975", "wait 2500", "fix 39.9097 116.3975", "wait 2500");
        assertNotNull(last(TRACK + "invokeAndKeepAlive"));
        // The SDK hands the foreground notification to its service.
        Notification shown = null;
        // Collects every started service and keeps the last Notification found in any extra.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
                if (intent.getExtras().get(key) instanceof Notification) {
                    shown = (Notification) intent.getExtras().get(key);
                }
            }
        }
        // notificationTitle from the options becomes the notification's title.
        assertEquals("Trip", shown.extras.getString(Notification.EXTRA_TITLE));
        run("LocationModule.stopLocation []");
    }

    @Test
    public void theVivoGuideCountsTheBatterySettingAsDone() throws Exception {
        // btn2 opens this manufacturer's battery guide on the setting page.
        run("manufacturer vivo", "LocationModule.trackPermissionPreGet []", "click btn2");
        assertTrue(last("dialog").contains("请按图示打开电池优化设置, <, 1/3"));
        run("click 已完成设置");
        // Confirming the guide turns switch2 on, even though the battery flag was never set on the
        // shadow.
        assertTrue(last("screen").contains("switch2 on"));
    }

    @Test
    public void openSettingPageAndRoutePlanStartOtherApps() throws Exception {
        run("LocationModule.openSettingPage []");
        // UniHost prints intents that leave the app as "started: " with their URI.
        assertTrue(last("started").contains("APPLICATION_DETAILS_SETTINGS"));
        run("LocationModule.routePlan [{\"dlat\": \"39.91\", \"dlng\": \"116.40\", \"slat\": \"39.90\", \"slng\": \"116.39\"}]");
        // Default start and end names are filled in and URI-encoded, and dev=0 and t=0 are
        // appended.
        assertTrue(last("started").startsWith("started: amapuri://route/plan/?sourceApplication=com.ixlerex.pluginamap&sname=" + Uri.encode("我的位置") + "&dlat=39.91&dlon=116.40&dname=" + Uri.encode("目的地") + "&dev=0&t=0&slat=39.90&slon=116.39"));
        run("LocationModule.routePlan [{\"dname\": \"天安门\"}]");
        // Without dlat and dlng, nothing is started and a toast is shown instead, so the count
        // stays 2.
        assertEquals("toast: 终点坐标不能为空", last("toast"));
        assertEquals(2, count("started"));
    }

    @Test
    public void calcDistanceTakesTwoLngLatPairs() throws Exception {
        // 0.01° of longitude at latitude 39.9087 is about 853.9 m, and the call is expected to
        // return 853.
        assertEquals(853, run("LocationModule.calcDistance [{\"lngLat1\": [116.3975, 39.9087], \"lngLat2\": [116.4075, 39.9087]}]"));
        // A pair with one number gives -1.
        assertEquals(-1, run("LocationModule.calcDistance [{\"lngLat1\": [116.3975], \"lngLat2\": [116.4075, 39.9087]}]"));
    }

    @Test
    public void coordinatesConvertBothWays() throws Exception {
        double[] gcj = (double[]) run("LocationModule.wgs84ToGcj02 [116.3975, 39.9087]");
        // AMap's own converter gives 116.4037507, 39.9100956 for this point.
        assertEquals(116.40375, gcj[0], 2e-5);
        assertEquals(39.91010, gcj[1], 2e-5);
        double[] wgs = (double[]) run("LocationModule.gcj02ToWgs84 [" + gcj[0] + ", " + gcj[1] + "]");
        // Back within 2e-5 degrees, because the inverse subtracts the offset found at the GCJ-02
        // point.
        assertEquals(116.3975, wgs[0], 2e-5);
        assertEquals(39.9087, wgs[1], 2e-5);
        double[] bd = (double[]) run("LocationModule.gcj02ToBd09 [" + gcj[0] + ", " + gcj[1] + "]");
        // The BD-09 shift is checked only loosely, to 3e-4, because the sine and cosine terms move
        // it away from the constants.
        assertEquals(gcj[0] + 0.0064, bd[0], 3e-4);
        assertEquals(gcj[1] + 0.0063, bd[1], 3e-4);
        double[] back = (double[]) run("LocationModule.bd09ToGcj02 [" + bd[0] + ", " + bd[1] + "]");
        assertEquals(gcj[0], back[0], 1e-6);
        assertEquals(gcj[1], back[1], 1e-6);
        // wgs84ToBd09 must equal the two steps done one after the other.
        assertEquals(bd[0], ((double[]) run("LocationModule.wgs84ToBd09 [116.3975, 39.9087]"))[0], 1e-9);
        assertEquals(116.3975, ((double[]) run("LocationModule.bd09ToWgs84 [" + bd[0] + ", " + bd[1] + "]"))[0], 2e-5);
        // Outside China GCJ-02 is WGS-84.
        assertEquals(2.35, ((double[]) run("LocationModule.wgs84ToGcj02 [2.35, 48.85]"))[0], 0);
    }

    @Test
    public void searchesReachTheSearchSdkOrRefuseAnUnknownCoordType() throws Exception {
        run("LocationModule.searchPoi [\"咖啡\"]", "wait 3000");
        // The search SDK's failure is expected to come back as this text with its code.
        assertEquals("错误码(1804),请查看错误码对照表", ((JSONObject) answer("LocationModule.searchPoi invoke ")).getString("result"));
        // bd09 is converted and goes to the SDK, whose failed answer is reported with its code.
        run("LocationModule.reGeoQuery [{\"lng\": 116.41, \"lat\": 39.92, \"coordType\": \"bd09\"}]", "wait 3000");
        assertEquals("错误码(1804),请查看错误码对照表", ((JSONObject) answer("LocationModule.reGeoQuery invoke ")).getString("result"));
        run("LocationModule.reGeoQuery [{\"lng\": 116.41, \"lat\": 39.92, \"coordType\": \"utm\"}]");
        // An unknown coordType is refused before the SDK is called, under the key "msg".
        assertEquals("坐标系错误，只支持gcj02,wgs84和bd09", ((JSONObject) answer("LocationModule.reGeoQuery invoke ")).getString("msg"));
    }

    @Test
    public void theTrackDatabaseKeepsRowsAcrossAReopen() throws Exception {
        // Before initDBDir there is no database: the writes answer false.
        assertEquals(false, run("LocationModule.insertData [{\"tag\": \"a\", \"data\": \"1\"}]"));
        assertEquals(false, run("LocationModule.updateData [{\"dataTag\": \"a\", \"data\": \"2\"}]"));
        run("LocationModule.getDatas [{\"sqlCondition\": \"1=1\"}]", "LocationModule.clearTable []", "LocationModule.closeDataBase []");
        // getDatas logs nothing without a database.
        assertNull(last("LocationModule.getDatas"));

        run("LocationModule.initDBDir [\"user1\"]", "LocationModule.clearTable []");
        // initDBDir creates files/database/ID/test.db3.
        assertTrue(new File(app.getFilesDir(), "database/user1/test.db3").exists());
        assertEquals(true, run("LocationModule.insertData [{\"tag\": \"a\", \"data\": \"first\"}]"));
        run("LocationModule.insertData [{\"tag\": \"b\", \"data\": \"second\"}]");
        assertEquals(true, run("LocationModule.updateData [{\"dataTag\": \"a\", \"data\": \"changed\"}]"));
        run("LocationModule.deleteDatas [{\"dataTags\": [\"b\"]}]", "LocationModule.closeDataBase []",
                "LocationModule.initDBDir [\"user1\"]", "LocationModule.getDatas [{\"sqlCondition\": \"1=1\"}]");
        // After deleting "b", closing and reopening, only the updated row "a" is left.
        assertEquals("[{\"data\":\"changed\",\"tag\":\"a\"}]",
                ((JSONArray) answer("LocationModule.getDatas invoke ")).toJSONString());
        run("LocationModule.clearTable []", "LocationModule.getDatas [{\"sqlCondition\": \"1=1\"}]", "LocationModule.closeDataBase []");
        assertEquals(0, ((JSONArray) answer("LocationModule.getDatas invoke ")).size());
        // An id that leads out of the database folder opens nothing.
        run("LocationModule.initDBDir [\"../../shared\"]");
        assertEquals(false, run("LocationModule.insertData [{\"tag\": \"a\", \"data\": \"1\"}]"));
    }

    @Test
    public void aNotificationWithATargetOpensIt() {
        // Icon, title, text, notification id 1 and the activity that the notification opens.
        Notification notification = NotifyUtils.buildNotify(app, R.drawable.ic_small_logo, "Trip", "on the way", 1, SettingPageActivity.class);
        assertEquals(SettingPageActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // From Android 12, at this target, a pending intent that states no mutability is refused.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
