/*
 * Stand-in for the ad SDK's native ad response: shows a plain banner block in the view it is
 * given; a click does nothing here.
 */
package com.tormevex.sdk.nativeads;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

public class NativeResponse {
    public void handleImpression(View view, int width, int height) {
        if (view instanceof ImageView)
            ((ImageView) view).setImageDrawable(new ColorDrawable(0xff4a90d9));
    }

    public void handleClick(View view) {
    }
}
