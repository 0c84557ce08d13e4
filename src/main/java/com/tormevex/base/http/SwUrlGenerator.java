package com.tormevex.base.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** The device's request parameters: package, app version, SDK level and model. */
public class SwUrlGenerator {
    private final Context context;
    private final List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

    public SwUrlGenerator(Context context) {
        this.context = context;
    }

    public void generateParams() {
        valuePairs.clear();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EToolLog.d(this, "no package info: " + e.getMessage());
        }
        valuePairs.add(new BasicNameValuePair("pkg", context.getPackageName()));
        valuePairs.add(new BasicNameValuePair("ver", String.valueOf(version)));
        valuePairs.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        valuePairs.add(new BasicNameValuePair("model", String.valueOf(Build.MODEL)));
    }

    public List<NameValuePair> getValuePairs() {
        return valuePairs;
    }
}
