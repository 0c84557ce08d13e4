package com.tormevex.tbook.online;

import android.os.SystemClock;
import android.view.View;

/** A click listener that lets only one of quick repeat clicks on its view through. */
public abstract class V18SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private final View view;
    private long lastClick = -MIN_INTERVAL;

    public V18SafeClickListener(View view) {
        this.view = view;
    }

    public abstract void v18Click(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (v == view && now - lastClick < MIN_INTERVAL)
            return;
        lastClick = now;
        v18Click(v);
    }
}
