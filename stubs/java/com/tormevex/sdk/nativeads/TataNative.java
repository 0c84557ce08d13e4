/*
 * Stand-in for the ad SDK's native ad loader (no network): makeRequest answers on the main
 * thread with a local NativeResponse, whatever the slot.
 */
package com.tormevex.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TataNative {
    public interface NativeAdListener {
        void onLoaded();

        void onFailed(String message);
    }

    private final NativeAdListener listener;
    private NativeResponse response;

    public TataNative(Context context, String slot, NativeAdListener listener) {
        this.listener = listener;
    }

    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response = new NativeResponse();
                listener.onLoaded();
            }
        });
    }

    public NativeResponse getNativeResponse() {
        return response;
    }
}
