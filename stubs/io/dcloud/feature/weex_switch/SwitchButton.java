// Stand-in for the uni-app runtime's switch view: the platform switch, which draws its own track
// and thumb.
package io.dcloud.feature.weex_switch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchButton extends Switch {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
