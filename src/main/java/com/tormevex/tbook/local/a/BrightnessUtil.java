/*
 * Sets the activity window's brightness, or hands it back to the system setting.
 */
package com.tormevex.tbook.local.a;

import android.app.Activity;
import android.view.WindowManager;

/** Window brightness. */
public class BrightnessUtil {
    /** light 1..255, or below 0 to follow the system */
    public static void setBrightness(Activity activity, int light) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Values are clamped to 1..255 and scaled to 0..1: 300 gives 1.0, 0 gives 1/255, and -1
        // gives the system setting.
        lp.screenBrightness = light < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(1, Math.min(light, 255)) / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
