package com.tormevex.base;

import android.app.Application;

public class ETApplication extends Application {
    private static ETApplication instance;

    public static ETApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
