package com.tormevex.base.http;

import java.nio.charset.StandardCharsets;

public class HttpResponses {
    public static String asResponseString(DownloadResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }
}
