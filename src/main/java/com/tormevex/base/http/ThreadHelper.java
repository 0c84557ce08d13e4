package com.tormevex.base.http;

public class ThreadHelper {
    public interface BackThreadListener {
        void background();
    }

    public static void run(final BackThreadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.background();
            }
        }).start();
    }
}
