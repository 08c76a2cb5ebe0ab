/*
 * Walks the user through the three settings that continuous location needs: the app details page
 * (the notification row), the battery optimization exemption, and fine plus background location
 * permission. Each row button opens a system screen or permission request, and before leaving it
 * stores a delay in reCheckTime. onResume then runs checkSetting after that delay, which sets
 * every switch from SettingCheckUtils and shows the finish button only when all checks pass. On
 * OPPO/realme and vivo/iQOO devices the battery step opens a paged picture guide instead of the
 * standard system request. Simple mode hides the first two rows and treats them as already on.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.weex_switch.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class SettingPageActivity extends FragmentActivity {

    private SwitchButton switch1;
    private SwitchButton switch2;
    private SwitchButton switch3;
    /**
     * Delay in milliseconds before the check that onResume posts; it is 0 on the first resume, and
     * each button sets it to 500 or 1000 before leaving. It is never reset, so every later resume
     * waits for the last value set.
     */
    private int reCheckTime = 0;
    private DialogHelper locationDialog = null;
    /**
     * Current page of the guide dialog; it is clamped by the arrow handlers and never reset, so
     * reopening the guide shows the page last viewed.
     */
    private int guidePicIndex = 0;
    private DialogHelper guideDialog;
    /**
     * Set from Build.MANUFACTURER in onCreate and forced to false in simple mode; these flags
     * choose between the picture guide and the standard battery request.
     */
    private boolean isOppo;
    private boolean isVivo;
    private Button okBtn;
    private boolean isPre;
    private boolean isSimpleMode;
    private LinearLayout switch1Container;
    private LinearLayout switch2Container;

    /**
     * 启动界面
     * @param context
     * @param isPre 是否是预览模式
     * @param isSimpleMode 是否是极简模式,不尝试跳转设置界面
     */
    public static void start(Context context, boolean isPre, boolean isSimpleMode) {
        // Both flags travel as intent extras and are read back in onCreate, where each defaults to
        // false when absent.
        Intent starter = new Intent(context, SettingPageActivity.class);
        starter.putExtra("isPre", isPre);//是否预览
        starter.putExtra("isSimpleMode", isSimpleMode);//是否是极简模式,不做深度的判断
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comparison ignores case, so "OPPO" or "Realme" also match; realme counts as OPPO here
        // and iqoo counts as vivo.
        isOppo = "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "realme".equalsIgnoreCase(Build.MANUFACTURER);
        isVivo = "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "iqoo".equalsIgnoreCase(Build.MANUFACTURER);

        setTitle("[持续定位]权限设置");
        setContentView(R.layout.activity_setting_page);

        isPre = getIntent().getBooleanExtra("isPre", false);
        isSimpleMode = getIntent().getBooleanExtra("isSimpleMode", false);
        switch1Container = findViewById(R.id.switch1Container);
        switch1 = findViewById(R.id.switch1);

        switch2Container = findViewById(R.id.switch2Container);
        switch2 = findViewById(R.id.switch2);
        // In simple mode the first two switches start on and their rows are hidden; the vendor
        // flags are cleared so the guide text and guide dialog are never used.
        if (isSimpleMode) {
            switch1.setChecked(true);
            switch2.setChecked(true);
            isOppo = false;
            isVivo = false;
            switch1Container.setVisibility(View.GONE);
            switch2Container.setVisibility(View.GONE);
        }

        // Replaces the battery row hint with vendor-specific steps; the vivo text puts in the
        // label from getAppName, or its fallback string.
        if (isOppo) {
            TextView switch2SettingText = findViewById(R.id.switch2SettingText);
            switch2SettingText.setText("点击开关跳转设置页面后，再依次点击“耗电管理”>“允许后台行为”");
        } else if (isVivo) {
            TextView switch2SettingText = findViewById(R.id.switch2SettingText);
            switch2SettingText.setText("打开手机设置页面，再依次点击“电池”>“后台耗电管理”>" + "“" + getAppName() + "”>" + "“允许后台高耗电”");
        }

        switch3 = findViewById(R.id.switch3);
        Button btn1 = findViewById(R.id.btn1);
        Button btn2 = findViewById(R.id.btn2);
        Button btn3 = findViewById(R.id.btn3);
        okBtn = findViewById(R.id.okBtn);
        // The finish button only closes this screen; in preview mode its text leaves out the
        // promise to start locating.
        okBtn.setText(isPre ? "设置完成，点击返回" : "设置完成，返回开始持续定位");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-on row only shows a toast and returns, so reCheckTime is left
                // unchanged.
                if (switch1.isChecked()) {
                    Toast.makeText(SettingPageActivity.this, "权限已开,无需操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                reCheckTime = 500;
                openNotify();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On OPPO and vivo the guide still opens when the switch reads on, because these
                // devices need an extra vendor setting that the switch does not reflect.
                if (switch2.isChecked()) {
                    if (isVivo || isOppo) {//依然添加自定义引导
                        showSetGuideDialog();
                    } else {
                        Toast.makeText(SettingPageActivity.this, "权限已开,无需操作", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Battery screens get a 1000 ms recheck, against 500 ms for the other two rows.
                reCheckTime = 1000;
                ignoreBattery();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switch3.isChecked()) {
                    Toast.makeText(SettingPageActivity.this, "权限已开,无需操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                reCheckTime = 500;
                openLocationSetting();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Handler built on the main thread posts to the main looper, so checkSetting runs on the
        // UI thread after reCheckTime ms; with the first value of 0 it runs right after the first
        // layout pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSetting();
            }
        }, reCheckTime);
    }

    /**
     * Sets all three switches and the finish button from the current system state; the permission
     * result handler and the guide's left confirm button also call it directly.
     */
    private void checkSetting() {
        if (isSimpleMode) {
            switch1.setChecked(true);
            switch2.setChecked(true);
        } else {
            switch1.setChecked(SettingCheckUtils.isOpenNotify(this));
            switch2.setChecked(SettingCheckUtils.isIgnoringPower(this));
        }
        switch3.setChecked(SettingCheckUtils.isLocationPermissionOk(this));

        // Passing isSimpleMode lets SettingCheckUtils skip the notification and battery checks
        // that this mode hides.
        boolean isAllSettingOk = SettingCheckUtils.isAllSettingOk(this, isSimpleMode);
        okBtn.setVisibility(isAllSettingOk ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens this app's details page in a new task; if starting it throws, openSetting retries the
     * same action without the NEW_TASK flag.
     */
    private void openNotify() {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            openSetting();
        }
    }

    private void ignoreBattery() {
        // The check is strictly greater than M, so on API 23 itself and below this button does
        // nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (isOppo || isVivo) {
                showSetGuideDialog();
            } else {
                // The system shows its own allow/deny prompt for this package; the result is read
                // on the next resume through isIgnoringPower.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    private void openLocationSetting() {
        // 申请精确定位权限
        String[] requestedPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The result handler dispatches on the first permission name, not on this request code or
        // 0x102.
        ActivityCompat.requestPermissions(this, requestedPermissions, 0x101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时权限数组为空
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Grant state is read again with checkSelfPermission instead of grantResults, so any
        // status other than DENIED counts as granted.
        if (permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            boolean isPermissionGrant = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED;
            if (isPermissionGrant) {
                // From Android Q, background location is a separate request, so a granted fine
                // permission leads into the 0x102 request; below Q the foreground grant is enough.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String[] requestedPermissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    ActivityCompat.requestPermissions(this, requestedPermissions, 0x102);
                } else {
                    checkSetting();
                }
            } else {
                showLocationErrDialog("你拒绝了定位权限,请重试或手动设置");
            }
        } else if (permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            boolean isPermissionGrant = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_DENIED;
            if (isPermissionGrant) {
                checkSetting();
            } else {
                showLocationErrDialog("你拒绝了后台\"始终允许定位\"权限,请重试或手动设置");
            }
        }
    }

    /**
     * One dialog instance is created lazily and reused; any copy still showing is dismissed before
     * its text and buttons are reset, so two error messages never stack.
     */
    private void showLocationErrDialog(String err) {
        if (locationDialog == null) {
            locationDialog = new DialogHelper(SettingPageActivity.this);
        }
        if (locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        locationDialog.setTitle("提示")
                .setMsg(err)
                .setLeftBtn("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setRightBtn("前往设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openSetting();
                    }
                })
                .show();
    }

    /**
     * Same as the body of openNotify but without NEW_TASK; it serves as openNotify's fallback and
     * as the error dialog's "go to settings" action.
     */
    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private int getAppIconResId() {
        // getIdentifier returns 0 when this package has no drawable named "icon", and the
        // library's own logo is used instead.
        int iconId = getResources().getIdentifier("icon", "drawable", getPackageName());
        if (iconId == 0) {
            iconId = R.drawable.ic_small_logo;
        }
        return iconId;
    }

    private String getAppName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // labelRes is 0 when the label is not a string resource; getString then throws, and
            // the catch falls back to the fixed placeholder name.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "你的应用名";
    }

    /**
     * Whether the guide's current picture is the one where the user must pick this app: vivo
     * picture 3 and OPPO picture 1. The app-name/icon overlay is shown over it.
     */
    private boolean isAppNamePicture() {
        return (isVivo && guidePicIndex == 2) || (isOppo && guidePicIndex == 0);
    }

    /**
     * Both callers invoke this only when isVivo or isOppo is set, giving three vivo pages or two
     * OPPO pages. The dialog object is reused across openings, but a fresh view is inflated each
     * time and captured by the handlers below.
     */
    private void showSetGuideDialog() {
        if (guideDialog == null) {
            guideDialog = new DialogHelper(SettingPageActivity.this);
        } else {
            guideDialog.dismiss();
        }
        View v = LayoutInflater.from(SettingPageActivity.this).inflate(R.layout.dialog_pic_guide, null, false);
        TextView indexTv = v.findViewById(R.id.indexTv);
        TextView tipsTv = v.findViewById(R.id.tipsTv);
        TextView leftBtn = v.findViewById(R.id.leftBtn);
        TextView rightBtn = v.findViewById(R.id.rightBtn);
        TextView leftSureBtn = v.findViewById(R.id.leftSureBtn);
        TextView rightSureBtn = v.findViewById(R.id.rightSureBtn);
        AppCompatCheckBox noAskCheckBox = v.findViewById(R.id.noAskCheckBox);
        LinearLayout commonPlaceholder1 = v.findViewById(R.id.commonPlaceholder1);
        TextView commonAppName1 = v.findViewById(R.id.commonAppName1);
        ImageView commonAppIcon1 = v.findViewById(R.id.commonAppIcon1);
        ImageView img = v.findViewById(R.id.imgTv);
        List<Integer> imgRes = new ArrayList<>();
        commonAppIcon1.setImageResource(getAppIconResId());
        commonAppName1.setText(getAppName());

        tipsTv.setText("请按图示打开电池优化设置");
        if (isVivo) {
            imgRes.add(R.drawable.vivo1);
            imgRes.add(R.drawable.vivo2);
            imgRes.add(R.drawable.vivo3);
        } else if (isOppo) {
            imgRes.add(R.drawable.oppo1);
            imgRes.add(R.drawable.oppo2);
        }

        // Counter is one-based, e.g. index 2 of the three vivo pictures reads "3/3".
        indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
        // Picture and overlay follow the stored guidePicIndex, as the counter does.
        img.setImageResource(imgRes.get(guidePicIndex));
        commonPlaceholder1.setVisibility(isAppNamePicture() ? View.VISIBLE : View.GONE);

        noAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // Sets the static SettingCheckUtils.isOnceNoAsk flag, then runs checkSetting again so the
        // switches and finish button reflect that flag right away.
        leftSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.dismiss();
                SettingCheckUtils.isOnceNoAsk = true;
                checkSetting();
            }
        });

        // vivo opens the power ranking screen by explicit component; when that activity is
        // missing, startActivity throws and the catch shows a toast asking the user to follow the
        // pictures. OPPO goes to the app details page.
        rightSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.dismiss();
                try {
                    if (isVivo) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.iqoo.powersaving", "com.iqoo.powersaving.fuelgauge.PowerRankActivity"));
                        startActivity(intent);
                    } else if (isOppo) {
                        openSetting();
                    }
                } catch (Exception e) {
                    Toast.makeText(SettingPageActivity.this, "跳转失败，请按图示操作", Toast.LENGTH_LONG).show();
                }
            }
        });

        leftBtn.setText("<");
        rightBtn.setText(">");
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0, so pressing back on the first page keeps it, and the redraw below
                // leaves the same picture.
                guidePicIndex--;
                if (guidePicIndex < 0) {
                    guidePicIndex = 0;
                }
                // The app-name/icon overlay is shown only on the picture where the user must pick
                // this app (see isAppNamePicture).
                if (isAppNamePicture()) {
                    commonPlaceholder1.setVisibility(View.VISIBLE);
                } else {
                    commonPlaceholder1.setVisibility(View.GONE);
                }

                img.setImageResource(imgRes.get(guidePicIndex));
                indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the last page, e.g. vivo index 2 plus one gives 3, which is reset to
                // 2, so imgRes.get stays in range.
                guidePicIndex++;
                if (guidePicIndex >= imgRes.size()) {
                    guidePicIndex = imgRes.size() - 1;
                }

                if (isAppNamePicture()) {
                    commonPlaceholder1.setVisibility(View.VISIBLE);
                } else {
                    commonPlaceholder1.setVisibility(View.GONE);
                }

                img.setImageResource(imgRes.get(guidePicIndex));
                indexTv.setText((guidePicIndex + 1) + "/" + imgRes.size());
            }
        });

        // Not cancelable, so back and outside touches are ignored; only the two confirm buttons,
        // or a new call to this method, dismiss it.
        guideDialog.setView(v)
                .setCancelable(false)
                .show();
    }
}
