package com.tormevex.base.http;

import com.tormevex.base.util.XiaoYouLog;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends the request an HttpPost describes over HttpURLConnection (which honours the JVM's
 * http.proxyHost / http.proxyPort) on a thread of its own.
 */
public class DownloadRunnableBackTask extends Thread {
    public interface DownloadTaskListener {
        /** result is null when the request fails. */
        void onComplete(String url, DownloadResponse result);
    }

    private final DownloadTaskListener listener;
    private final HttpPost post;

    public DownloadRunnableBackTask(DownloadTaskListener listener, HttpPost post) {
        this.listener = listener;
        this.post = post;
    }

    @Override
    public void run() {
        String url = post.getURI().toString();
        DownloadResponse response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) post.getURI().toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(post.getMethod());
            for (Header header : post.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            if (post.getEntity() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    post.getEntity().writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            response = new DownloadResponse(status, body.toByteArray());
        } catch (Exception e) {
            XiaoYouLog.d("request failed: " + url, e);
        }
        listener.onComplete(url, response);
    }
}
