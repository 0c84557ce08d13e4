package com.tormevex.base.http;

public class DownloadResponse {
    private final int status;
    private final byte[] body;

    public DownloadResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }
}
