package com.tormevex.base.http;

public interface HttpModuleHandleListener {
    void onFail(Object input, String failReason);

    void onComplete(Object input, Object output);
}
