package com.tormevex.base.http;

public interface HttpHandleListener {
    void onFail(String url, String failReason);

    void onComplete(String url, DownloadResponse result, String data);
}
