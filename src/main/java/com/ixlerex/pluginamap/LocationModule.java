/*
 * Exposes location, tracking, place search, reverse geocoding, coordinate conversion, route
 * launching and a small local database to uni-app JavaScript as one module. A single fix starts in
 * getLocation, which asks for fine-location permission; onRequestPermissionsResult checks the
 * answer, then beforeLocation and beginLocation ask AMapUtil for one fix and answer
 * uniJSCallbackOnce. Tracking starts in trackLocation, which checks device settings, prompts
 * toward a settings page if needed, may show a picture guide, and then streams spacing-filtered
 * fixes to uniJSCallbackAlways. onActivityResume retries tracking when the user comes back from
 * settings. The two flows share options, isTrackModel, isTracking and lastLocation, which
 * stopLocation resets, and every data method needs a successful initDBDir first.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ixlerex.pluginamap.db.DBHelper;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationModule extends UniModule {

    /**
     * Last fix passed to JavaScript, converted by CustomAMapLocation.makeChange; tracking measures
     * spacing from it, and while it is null the distance is measured from longitude 0, latitude 0.
     */
    private CustomAMapLocation lastLocation;
    /**
     * Options of the latest getLocation or trackLocation call; beforeLocation, beginLocation and
     * tip2OpenSetting all read this one field.
     */
    private JSONObject options;
    /**
     * Callback for the one-shot flow, answered with plain invoke, so it is meant to fire once.
     */
    private UniJSCallback uniJSCallbackOnce;
    /**
     * Callback for tracking, answered with invokeAndKeepAlive so it can receive every accepted fix
     * until stopLocation clears it.
     */
    private UniJSCallback uniJSCallbackAlways;
    /**
     * isTrackModel picks the flow that beforeLocation and beginLocation run; isTracking is set
     * when tracking starts and cleared by stopLocation or a failed start, and it blocks a second
     * start.
     */
    private boolean isTrackModel, isTracking;
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set while trackPermissionPreGet has opened the settings page, so onActivityResume does not
     * start tracking on return; stopLocation and tip2OpenSetting clear it.
     */
    private boolean isTrackPermissionPreProcess = false;
    /**
     * Passed to SettingCheckUtils and SettingPageActivity; when true the picture guide is never
     * forced and no tracking notification is opened.
     */
    private boolean isSimpleMode = false;

    /**
     * Index of the guide picture shown; the arrow handlers keep it between 0 and the last picture.
     */
    private int guidePicIndex;
    /**
     * Both dialogs are made on first use and dismissed before reuse, so only one of each is on
     * screen.
     */
    private DialogHelper guideDialog;
    private DialogHelper settingTipDialog;

    /**
     * Continues getLocation after the permission dialog. A denied fine-location answer goes to
     * uniJSCallbackOnce as a permission error; a grant, or a first entry for another permission,
     * moves on to beforeLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only getLocation's own request (0x100) is handled; another request's result, or an
        // interrupted one with empty arrays, is not this module's to answer.
        if (requestCode != 0x100 || permissions.length == 0) {
            return;
        }
        // Only the first entry of the result is checked.
        if (permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The current permission state is read again, not grantResults.
            int fineLocationPermission = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (fineLocationPermission == PackageManager.PERMISSION_DENIED) {
                CustomAMapLocation customAMapLocation = new CustomAMapLocation();
                customAMapLocation.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);

                String tips;
                // shouldShowRequestPermissionRationale is false once the user has chosen not to be
                // asked again, so false is reported as a permanent denial that only the settings
                // page can undo.
                if (((FragmentActivity) mUniSDKInstance.getContext()).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    tips = "你拒绝了定位权限,请重试";
                    customAMapLocation.setDeniedPermissionAndNoAsk(false);
                } else {
                    tips = "因为你永久拒绝了定位权限，所以需要前往设置页面手动开启";
                    customAMapLocation.setDeniedPermissionAndNoAsk(true);
                }
                customAMapLocation.setErrorInfo(tips);
                uniJSCallbackOnce.invoke(customAMapLocation);
                return;
            }

        }
        beforeLocation();
    }

    /**
     * Starts the one-shot flow: mode, options and callback are stored, and the answer comes
     * through onRequestPermissionsResult, which the platform also calls when the permission is
     * already granted.
     */
    @UniJSMethod(uiThread = true)
    public void getLocation(JSONObject options, final UniJSCallback uicb) {
        isTrackModel = false;
        this.options = options;
        this.uniJSCallbackOnce = uicb;

        ActivityCompat.requestPermissions(((FragmentActivity) mUniSDKInstance.getContext()), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 0x100);
    }

    @UniJSMethod(uiThread = true)
    public void trackLocation(JSONObject options, final UniJSCallback uicb) {
        // A second call while tracking only shows a toast. The tip comes from the options of the
        // running call: absent gives the default text, an empty string shows nothing.
        if (isTracking) {
            String reTrackTips = null;
            if (this.options != null) {
                reTrackTips = this.options.getString("reTrackTips");
            }
            if (reTrackTips == null) {
                reTrackTips = "当前正在跟踪位置";
            }
            if (!TextUtils.isEmpty(reTrackTips)) {
                Toast.makeText(mUniSDKInstance.getContext(), reTrackTips, Toast.LENGTH_LONG).show();
            }

            return;
        }
        isTrackModel = true;
        this.options = options;
        this.uniJSCallbackAlways = uicb;
        // getBooleanValue gives false when the key is absent, so simple mode is opt-in.
        isSimpleMode = options.getBooleanValue("isSimpleMode");
        // With settings not ready, the user is sent to the prompt; onActivityResume resumes the
        // start after they return.
        if (isTrackSettingOk()) {
            beforeLocation();
        } else {
            tip2OpenSetting();
        }
    }

    /**
     * 跟踪持续位置前需要检测的权限
     *
     * @return 设置是否OK
     */
    @UniJSMethod(uiThread = false)
    public boolean isTrackSettingOk() {
        return SettingCheckUtils.isAllSettingOk(mUniSDKInstance.getContext(), isSimpleMode);
    }

    /**
     * Decides whether a picture guide comes before starting. isAlwaysAsk defaults to true, and
     * simple mode cancels it. For example, tracking without isAlwaysAsk, not simple, on a device
     * whose Build.MANUFACTURER lowercases to "honor", shows the guide; one-shot calls always go
     * straight to beginLocation.
     */
    private void beforeLocation() {
        Boolean isAlwaysAsk = options.getBoolean("isAlwaysAsk");

        if (isAlwaysAsk == null) {
            isAlwaysAsk = true;
        }
        boolean isGuideForced = isSimpleMode ? false : isAlwaysAsk;
        List<String> guideManufacturers = new ArrayList<>();
        guideManufacturers.add("huawei");
        guideManufacturers.add("honor");

        if (isTrackModel
                && isGuideForced
                && guideManufacturers.contains(Build.MANUFACTURER.toLowerCase())) {
            boolean isHuaWei = "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
            // Each showing starts again at the first picture.
            guidePicIndex = 0;
            final List<Integer> imgRes = new ArrayList<>();

            if (guideDialog != null) {
                guideDialog.dismiss();
            } else {
                guideDialog = new DialogHelper((Activity) mUniSDKInstance.getContext());
            }
            // The view is inflated with no parent because the dialog owns its layout.
            @SuppressLint("InflateParams") View view = LayoutInflater.from(mUniSDKInstance.getContext()).inflate(R.layout.dialog_pic_guide, null, false);
            final TextView indexTv = view.findViewById(R.id.indexTv);
            final TextView tipsTv = view.findViewById(R.id.tipsTv);
            final TextView leftBtn = view.findViewById(R.id.leftBtn);
            final TextView rightBtn = view.findViewById(R.id.rightBtn);
            final TextView leftSureBtn = view.findViewById(R.id.leftSureBtn);
            final TextView rightSureBtn = view.findViewById(R.id.rightSureBtn);
            final FrameLayout huawei3Placeholder = view.findViewById(R.id.huawei3Placeholder);
            final TextView huawei3AppName = view.findViewById(R.id.huawei3AppName);
            final ImageView huawei3AppIcon = view.findViewById(R.id.huawei3AppIcon);
            final ImageView img = view.findViewById(R.id.imgTv);

            leftBtn.setText("<");
            rightBtn.setText(">");
            // Closing the guide with this button is what starts location; the dialog is not
            // cancelable, so back does not skip it.
            leftSureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideDialog.dismiss();
                    beginLocation();
                }
            });

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clamped at the first picture: pressing "<" at index 0 keeps 0.
                    guidePicIndex--;
                    if (guidePicIndex < 0) {
                        guidePicIndex = 0;
                    }
                    // On the third picture (index 2) the app's own icon and name are laid over the
                    // placeholder, so the screenshot shows this app.
                    if (isHuaWei && guidePicIndex == 2) {
                        huawei3Placeholder.setVisibility(View.VISIBLE);
                        huawei3AppIcon.setImageResource(getAppIconResId());
                        huawei3AppName.setText(getAppName());
                    } else {
                        huawei3Placeholder.setVisibility(View.GONE);
                    }
                    img.setImageResource(imgRes.get(guidePicIndex));
                    indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
                }
            });


            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guidePicIndex++;
                    // Clamped at the last picture: with three pictures, index 2 stays 2.
                    if (guidePicIndex >= imgRes.size()) {
                        guidePicIndex = imgRes.size() - 1;
                    }
                    if (isHuaWei && guidePicIndex == 2) {
                        huawei3Placeholder.setVisibility(View.VISIBLE);
                        huawei3AppIcon.setImageResource(getAppIconResId());
                        huawei3AppName.setText(getAppName());
                    } else {
                        huawei3Placeholder.setVisibility(View.GONE);
                    }
                    // The counter shows a 1-based position, for example index 1 of three reads
                    // "2/3".
                    img.setImageResource(imgRes.get(guidePicIndex));
                    indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
                }
            });

            // The dialog is shown before imgRes is filled; the click handlers read imgRes when
            // clicked, so they see the full list.
            guideDialog.setView(view)
                    .setCancelable(false)
                    .show();

            if (isHuaWei) {
                rightSureBtn.setVisibility(View.VISIBLE);

                tipsTv.setText("请确认将自启动开关设为手动管理");
                imgRes.add(R.drawable.huawei1);
                imgRes.add(R.drawable.huawei2);
                imgRes.add(R.drawable.huawei3);
                // With three pictures and index 0, the counter starts at "1/3".
                indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
                // Opens the system startup manager through an explicit component and closes the
                // guide without starting location; on return onActivityResume calls beforeLocation
                // again. If the component is missing, startActivity throws, the toast shows and
                // the guide stays open.
                rightSureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                            mUniSDKInstance.getContext().startActivity(intent);
                            guideDialog.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(mUniSDKInstance.getContext(), "跳转失败，请按图示手动设置", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            img.setImageResource(imgRes.get(guidePicIndex));
        } else {
            beginLocation();
        }
    }

    /**
     * Ends both flows: the AMapUtil client stops, both callbacks and the last fix are dropped, and
     * all flags are cleared so onActivityResume no longer restarts tracking.
     */
    @UniJSMethod(uiThread = true)
    public void stopLocation() {
        AMapUtil.getInstance(mUniSDKInstance.getContext()).stopLocation();

        this.uniJSCallbackAlways = null;
        this.uniJSCallbackOnce = null;

        lastLocation = null;

        this.isTrackModel = false;

        this.isTracking = false;

        isTrackPermissionPreProcess = false;
    }

    /**
     * Opens this app's system detail page, where a permanently denied permission can be turned on
     * by hand.
     */
    @UniJSMethod(uiThread = true)
    public void openSettingPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName());
        intent.setData(uri);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Each array is [longitude, latitude]. Returns GPSUtil's distance truncated to an int, or -1
     * when either array does not hold exactly two numbers; for example a three-element lngLat1
     * gives -1.
     */
    @UniJSMethod(uiThread = false)
    public int calcDistance(JSONObject options) {

        JSONArray lngLat1 = options.getJSONArray("lngLat1");
        JSONArray lngLat2 = options.getJSONArray("lngLat2");
        if (lngLat1.size() == 2 && lngLat2.size() == 2) {
            return (int) GPSUtil.distanceByLngLat(
                    lngLat1.getDoubleValue(0),
                    lngLat1.getDoubleValue(1),
                    lngLat2.getDoubleValue(0),
                    lngLat2.getDoubleValue(1));
        }

        return -1;
    }

    @UniJSMethod(uiThread = true)
    public void searchPoi(String keyWord, final UniJSCallback uniJSCallback) {
        try {
            // Privacy display and consent are reported to the AMap search SDK before any search
            // object is built. The SDK refuses service until this is done.
            ServiceSettings.updatePrivacyShow(mUniSDKInstance.getContext(), true, true);
            ServiceSettings.updatePrivacyAgree(mUniSDKInstance.getContext(), true);
            PoiSearch.Query query = new PoiSearch.Query(keyWord, "", "");
            query.setPageSize(10);
            query.setPageSize(1);
            // The search runs asynchronously, and uniJSCallback is answered once from the listener
            // below.
            PoiSearch poiSearch = new PoiSearch(mUniSDKInstance.getContext(), query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                    JSONObject res = new JSONObject();
                    // Any code other than the AMap services success code is passed back inside the
                    // message.
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        res.put("errorCode", 0);
                        // On success the callback gets the POI list of the result page.
                        res.put("result", result.getPois());
                        uniJSCallback.invoke(res);
                    } else {
                        res.put("errorCode", 1);
                        res.put("result", "错误码(" + rCode + "),请查看错误码对照表");
                        uniJSCallback.invoke(res);
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int rCode) {

                }
            });
            poiSearch.searchPOIAsyn();
        } catch (Exception e) {
            // A failure while building the search uses the key "msg" instead of "result".
            JSONObject res = new JSONObject();
            res.put("errorCode", 1);
            res.put("msg", "Exception:" + e.toString());
            uniJSCallback.invoke(res);
        }

    }

    /**
     * Reverse-geocodes a point and answers once. radius falls back to 200 when absent
     * (getFloatValue gives 0) or not positive, and coordType falls back to gcj02. For example, a
     * bd09 point is converted to gcj02 first, because the query only takes the AMAP or GPS type.
     */
    @UniJSMethod(uiThread = true)
    public void reGeoQuery(JSONObject jsonObject, final UniJSCallback uniJSCallback) {
        try {
            double lng = jsonObject.getDoubleValue("lng");
            double lat = jsonObject.getDoubleValue("lat");
            float radius = jsonObject.getFloatValue("radius");
            if (radius <= 0) {
                radius = 200;
            }
            String coordType = jsonObject.getString("coordType");
            if (TextUtils.isEmpty(coordType)) {
                coordType = "gcj02";
            }
            if ("bd09".equalsIgnoreCase(coordType)) {
                double[] gcj02 = bd09ToGcj02(lng, lat);
                lng = gcj02[0];
                lat = gcj02[1];
                coordType = "gcj02";
            }
            ServiceSettings.updatePrivacyShow(mUniSDKInstance.getContext(), true, true);
            ServiceSettings.updatePrivacyAgree(mUniSDKInstance.getContext(), true);
            // Only gcj02 and wgs84 remain valid here, since bd09 was already converted; any other
            // name is answered with an error and no query.
            if (!"wgs84".equalsIgnoreCase(coordType)
                    && !"gcj02".equalsIgnoreCase(coordType)) {
                JSONObject res = new JSONObject();
                res.put("errorCode", 1);
                res.put("msg", "坐标系错误，只支持gcj02,wgs84和bd09");
                uniJSCallback.invoke(res);
                return;
            }
            GeocodeSearch geocodeSearch = new GeocodeSearch(mUniSDKInstance.getContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    // Any code other than the AMap services success code is passed back inside the
                    // message, as searchPoi does, and the result is then null.
                    JSONObject res = new JSONObject();
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        res.put("errorCode", 0);
                        res.put("result", regeocodeResult.getRegeocodeAddress());
                    } else {
                        res.put("errorCode", 1);
                        res.put("result", "错误码(" + rCode + "),请查看错误码对照表");
                    }
                    uniJSCallback.invoke(res);
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                }
            });
            // LatLonPoint takes latitude first; gcj02 maps to GeocodeSearch.AMAP and wgs84 to
            // GeocodeSearch.GPS.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng),
                    radius, "gcj02".equalsIgnoreCase(coordType) ? GeocodeSearch.AMAP : GeocodeSearch.GPS);
            geocodeSearch.getFromLocationAsyn(query);
        } catch (Exception e) {
            JSONObject res = new JSONObject();
            res.put("errorCode", 1);
            res.put("msg", "Exception:" + e);
            uniJSCallback.invoke(res);
        }
    }


    /**
     * These conversions run synchronously and return GPSUtil's array; reGeoQuery reads
     * bd09ToGcj02's result as longitude at index 0 and latitude at index 1.
     */
    @UniJSMethod(uiThread = false)
    public double[] gcj02ToWgs84(double lng, double lat) {
        return GPSUtil.gcj02_To_Gps84(lng, lat);
    }

    @UniJSMethod(uiThread = false)
    public double[] gcj02ToBd09(double lng, double lat) {
        return GPSUtil.gcj02_To_Bd09(lng, lat);
    }

    @UniJSMethod(uiThread = false)
    public double[] bd09ToWgs84(double lng, double lat) {
        return GPSUtil.bd09_To_gps84(lng, lat);
    }

    @UniJSMethod(uiThread = false)
    public double[] bd09ToGcj02(double lng, double lat) {
        return GPSUtil.bd09_To_Gcj02(lng, lat);
    }

    @UniJSMethod(uiThread = false)
    public double[] wgs84ToGcj02(double lng, double lat) {
        return GPSUtil.gps84_To_Gcj02(lng, lat);
    }

    @UniJSMethod(uiThread = false)
    public double[] wgs84ToBd09(double lng, double lat) {
        return GPSUtil.gps84_To_bd09(lng, lat);
    }

    /**
     * Opens driving directions in an installed map app: the amapuri URI first, then the baidumap
     * URI if that start throws, then a toast if both fail. Only the destination is required; names
     * are URI-encoded, while coordinates go in as given.
     */
    @UniJSMethod(uiThread = false)
    public void routePlan(JSONObject jsonObject) {
        String packageName = mUniSDKInstance.getContext().getPackageName();
        String slat = jsonObject.getString("slat");
        String slng = jsonObject.getString("slng");
        String sname = jsonObject.getString("sname");
        // sname falls back to a default label when absent or empty. dname does the same below.
        if (TextUtils.isEmpty(sname)) {
            sname = "我的位置";
        }
        String dlat = jsonObject.getString("dlat");
        String dlng = jsonObject.getString("dlng");
        String dname = jsonObject.getString("dname");
        if (TextUtils.isEmpty(dname)) {
            dname = "目的地";
        }
        if (TextUtils.isEmpty(dlat) || TextUtils.isEmpty(dlng)) {
            Toast.makeText(mUniSDKInstance.getContext(), "终点坐标不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // t=0 asks for driving, and dev=0 declares the coordinates as already in the map's own
        // system.
        StringBuilder gaodeSB = new StringBuilder("amapuri://route/plan/?");
        gaodeSB.append("sourceApplication=").append(packageName);
        gaodeSB.append("&sname=").append(Uri.encode(sname));
        gaodeSB.append("&dlat=").append(dlat);
        gaodeSB.append("&dlon=").append(dlng);
        gaodeSB.append("&dname=").append(Uri.encode(dname));
        gaodeSB.append("&dev=0&t=0");

        StringBuilder baiduSB = new StringBuilder("baidumap://map/direction?");
        baiduSB.append("destination=name:").append(Uri.encode(dname)).append("|latlng:").append(dlat).append(",").append(dlng);
        // coord_type tells the fallback app that the coordinates are gcj02.
        baiduSB.append("&coord_type=gcj02");
        baiduSB.append("&mode=driving");
        baiduSB.append("&src=").append(packageName);

        // The start point is sent as coordinates only when both slat and slng are given; otherwise
        // the fallback URI gets the start name alone and the amapuri URI has no start.
        if (!TextUtils.isEmpty(slat) && !TextUtils.isEmpty(slng)) {
            gaodeSB.append("&slat=").append(slat);
            gaodeSB.append("&slon=").append(slng);
            baiduSB.append("&origin=name:").append(Uri.encode(sname)).append("|latlng:").append(slat).append(",").append(slng);

        } else {
            baiduSB.append("&origin=").append(Uri.encode(sname));
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(gaodeSB.toString());
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // FLAG_ACTIVITY_NEW_TASK is needed when the module context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (Exception e) {
            // startActivity throws ActivityNotFoundException when no app handles the scheme, which
            // moves on to the next URI.
            try {
                Intent intent = new Intent();
                Uri uri = Uri.parse(baiduSB.toString());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(mUniSDKInstance.getContext(), "路径规划失败：未安装高德或百度地图", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Starts location through AMapUtil. Any exception while starting is reported to the callback
     * of the current flow with error code -1.
     */
    private void beginLocation() {
        try {
            if (isTrackModel) {
                // beforeLocation can run again from the guide or from onActivityResume, and this
                // guard keeps tracking from starting twice.
                if (isTracking) {
                    return;
                }
                this.isTracking = true;
                // The tracker keeps its own options, so a getLocation call while tracking doesn't
                // change its spacing.
                final JSONObject trackOptions = options;
                AMapUtil.getInstance(mUniSDKInstance.getContext()).trackLocation(options, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation location) {
                        // The fix time is replaced with the device clock at delivery.
                        location.setTime(System.currentTimeMillis());
                        if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                            // Successful fixes closer than spacing to the last reported fix are
                            // dropped, and failures always pass. For example, with spacing 50, a
                            // fix 30 away is dropped; with spacing absent, getIntValue gives 0 and
                            // no fix is dropped. The first fix is measured from longitude 0,
                            // latitude 0.
                            int spacing = trackOptions.getIntValue("spacing");
                            int spacingCalc = (int) GPSUtil.distanceByLngLat(
                                    lastLocation == null ? 0.0 : lastLocation.getLongitude(),
                                    lastLocation == null ? 0.0 : lastLocation.getLatitude(),
                                    location.getLongitude(), location.getLatitude());
                            if (spacingCalc < spacing) {
                                return;
                            }
                        }
                        // lastLocation only moves when a fix is reported, so small steps add up:
                        // with spacing 50, steps of 20 are dropped until one lands at least 50
                        // from the last reported fix.
                        lastLocation = CustomAMapLocation.makeChange(location);
                        uniJSCallbackAlways.invokeAndKeepAlive(lastLocation);
                    }
                });
                // Outside simple mode a notification is opened, with default title and text when
                // the options leave them empty.
                if (!isSimpleMode) {
                    String notificationTitle = null, notificationContent = null;
                    if (options != null) {
                        notificationTitle = options.getString("notificationTitle");
                        notificationContent = options.getString("notificationContent");
                    }
                    if (TextUtils.isEmpty(notificationTitle)) {
                        notificationTitle = "位置追踪服务";
                    }
                    if (TextUtils.isEmpty(notificationContent)) {
                        notificationContent = "正在跟踪你的位置";
                    }
                    AMapUtil.getInstance(mUniSDKInstance.getContext()).openNotify(notificationTitle, notificationContent);
                }
            } else {
                // The one-shot answer carries the converted fix; if conversion throws, the raw
                // AMapLocation is sent instead.
                AMapUtil.getInstance(mUniSDKInstance.getContext()).onceLocation(options, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation location) {
                        try {
                            location.setTime(System.currentTimeMillis());
                            lastLocation = CustomAMapLocation.makeChange(location);
                            uniJSCallbackOnce.invoke(lastLocation);
                        } catch (Exception e) {
                            Log.d("wocao", String.valueOf(e.getMessage()));
                            uniJSCallbackOnce.invoke(location);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CustomAMapLocation customAMapLocation = new CustomAMapLocation();
            customAMapLocation.setErrorCode(-1);
            customAMapLocation.setErrorInfo("高德地图没有进行合规检查会报错");
            if (isTrackModel) {
                // Tracking did not start, so a later trackLocation may try again.
                isTracking = false;
                uniJSCallbackAlways.invoke(customAMapLocation);
            } else {
                uniJSCallbackOnce.invoke(customAMapLocation);
            }
        }
    }

    /**
     * Restarts a tracking request that was made but not started, for example after the settings
     * page from tip2OpenSetting. If settings are still not ready the prompt comes back on every
     * resume, until the user confirms or cancels, because cancelling calls stopLocation, which
     * clears isTrackModel.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (isTrackModel && !isTrackPermissionPreProcess && !isTracking) {
            if (isTrackSettingOk()) {
                beforeLocation();
            } else {
                tip2OpenSetting();
            }
        }
    }

    /**
     * Asks the user to open the tracking settings. Clearing the pre-process flag lets the next
     * resume retry the start.
     */
    private void tip2OpenSetting() {
        isTrackPermissionPreProcess = false;
        if (settingTipDialog != null) {
            settingTipDialog.dismiss();
        } else {
            settingTipDialog = new DialogHelper((Activity) mUniSDKInstance.getContext());
        }

        String enableTrackExplain = options.getString("enableTrackExplain");
        if (TextUtils.isEmpty(enableTrackExplain)) {
            enableTrackExplain = "后台持续定位需要打开一些权限设置，点击确定前往打开";
        }
        // Cancel reports a permission error on the tracking callback before stopLocation, since
        // stopLocation sets that callback to null.
        settingTipDialog.setTitle("提示")
                .setMsg(enableTrackExplain)
                .setRightBtn("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // false marks this as a prompt during tracking, where
                        // trackPermissionPreGet passes true.
                        SettingPageActivity.start(mUniSDKInstance.getContext(), false, isSimpleMode);
                    }
                }).setLeftBtn("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CustomAMapLocation location = new CustomAMapLocation();
                        location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
                        location.setErrorInfo("你拒绝了持续定位所需的权限，请重试");
                        location.setDeniedPermissionAndNoAsk(false);
                        uniJSCallbackAlways.invoke(location);
                        stopLocation();
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Opens the settings page ahead of any tracking; the flag keeps onActivityResume from starting
     * tracking on return.
     */
    @JSMethod(uiThread = false)
    public void trackPermissionPreGet() {
        isTrackPermissionPreProcess = true;
        SettingPageActivity.start(mUniSDKInstance.getContext(), true, isSimpleMode);
    }

    /**
     * Also switches on simple mode, which stays on until a trackLocation call sets it from its own
     * options.
     */
    @JSMethod(uiThread = false)
    public void trackPermissionPreGetSimple() {
        isSimpleMode = true;
        isTrackPermissionPreProcess = true;
        SettingPageActivity.start(mUniSDKInstance.getContext(), true, isSimpleMode);
    }

    /**
     * Reads the app name from the label resource. A label given as a literal string has labelRes
     * 0, getString then throws, and the default name is returned.
     */
    private String getAppName() {
        try {
            PackageManager packageManager = mUniSDKInstance.getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    mUniSDKInstance.getContext().getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return mUniSDKInstance.getContext().getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "你的应用名";
    }

    /**
     * Looks for a drawable named "icon" in the app package; getIdentifier returns 0 when there is
     * none, and the module's own logo is used instead.
     */
    private int getAppIconResId() {
        int iconResId = mUniSDKInstance.getContext().getResources().getIdentifier("icon", "drawable", mUniSDKInstance.getContext().getPackageName());
        if (iconResId == 0) {
            iconResId = R.drawable.ic_small_logo;
        }
        return iconResId;
    }

    /**
     * Guards every data method: before initDBDir succeeds, or after closeDataBase, they return
     * false or do nothing.
     */
    private boolean isDbInit = false;

    @UniJSMethod(uiThread = false)
    public void initDBDir(String filesPath) {
        if (!isDbInit) {
            DBHelper.init(mUniSDKInstance.getContext().getApplicationContext(), filesPath);
            // A database that could not be opened leaves the data methods as before initDBDir.
            isDbInit = DBHelper.getInstance() != null;
        }
    }

    /**
     * Concurrent insertData calls on this module run one at a time; the other data methods are not
     * synchronized.
     */
    @UniJSMethod(uiThread = false)
    public synchronized boolean insertData(JSONObject jsonObject) {
        if (!isDbInit) {
            return false;
        }
        return DBHelper.getInstance().insertData(jsonObject);
    }

    @UniJSMethod(uiThread = true)
    public void getDatas(JSONObject jsonObject, final UniJSCallback uniJSCallback) {
        // Before initialization the callback is never invoked, so the JavaScript side gets no
        // answer.
        if (!isDbInit) {
            return;
        }
        uniJSCallback.invoke(DBHelper.getInstance().getDatas(jsonObject));
    }

    @UniJSMethod(uiThread = false)
    public void deleteDatas(JSONObject jsonObject) {
        if (!isDbInit) {
            return;
        }
        DBHelper.getInstance().deleteDatas(jsonObject);
    }

    @UniJSMethod(uiThread = false)
    public void clearTable() {
        if (!isDbInit) {
            return;
        }
        DBHelper.getInstance().clearTable();
    }

    @UniJSMethod(uiThread = false)
    public boolean updateData(JSONObject jsonObject) {
        if (!isDbInit) {
            return false;
        }
        return DBHelper.getInstance().updateData(jsonObject);
    }

    @UniJSMethod(uiThread = false)
    public void closeDataBase() {
        if (!isDbInit) {
            return;
        }
        DBHelper.getInstance().closeDataBase();
        // Clearing the flag lets initDBDir open the database again.
        isDbInit = false;
    }
}
