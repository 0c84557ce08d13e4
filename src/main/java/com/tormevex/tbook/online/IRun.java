package com.tormevex.tbook.online;

import com.tormevex.base.http.ThreadHelper;

/** Work for ThreadHelper.run, written as onRun. */
public interface IRun extends ThreadHelper.BackThreadListener {
    void onRun();

    @Override
    default void background() {
        onRun();
    }
}
