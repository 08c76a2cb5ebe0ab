package example;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The host page: it forwards permission results and resume to every module created on it, as the
 * uni-app runtime does.
 */
public class HostActivity extends FragmentActivity {
    UniHost host;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every created module hears each result, whichever one asked, so a module has to match
        // the request code itself.
        for (UniModule module : host.modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Modules exist only after their first call, so a resume reaches only modules already
        // called.
        if (host != null) {
            for (UniModule module : host.modules.values()) {
                module.onActivityResume();
            }
        }
    }
}
