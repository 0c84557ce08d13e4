package com.tormevex.base.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tormevex.base.ETApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;
import java.util.UUID;

/** Prefs and the request path shared by the data managers. */
public abstract class SuperDataMan {
    private static SharedPreferences prefs() {
        return ETApplication.getInstance().getSharedPreferences("tbook", Context.MODE_PRIVATE);
    }

    public static void savePref(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPref(String key, T defValue) {
        SharedPreferences p = prefs();
        if (defValue instanceof Integer)
            return (T) Integer.valueOf(p.getInt(key, (Integer) defValue));
        if (defValue instanceof Boolean)
            return (T) Boolean.valueOf(p.getBoolean(key, (Boolean) defValue));
        return (T) p.getString(key, (String) defValue);
    }

    /** The app's common request parameters: this install's id and the request time. */
    protected void fullRequestParams(List<NameValuePair> pairs) {
        String uid = getPref("request_uid", "");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            savePref("request_uid", uid);
        }
        pairs.add(new BasicNameValuePair("uid", uid));
        pairs.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
    }

    protected abstract void handleBackground(String urlStr, Object params, HttpModuleHandleListener listener,
            IHttpJsonConvert convert);

    /** handleBackground, with the listener called on the main thread. */
    protected void handle(String urlStr, Object params, final HttpModuleHandleListener listener,
            IHttpJsonConvert convert) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        handleBackground(urlStr, params, new HttpModuleHandleListener() {
            @Override
            public void onFail(final Object input, final String failReason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(input, failReason);
                    }
                });
            }

            @Override
            public void onComplete(final Object input, final Object output) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(input, output);
                    }
                });
            }
        }, convert);
    }
}
