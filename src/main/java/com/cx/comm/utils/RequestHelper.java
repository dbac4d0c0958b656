/*
 * Fire-and-forget form POST. post starts a new thread per call, and doPost builds and sends a
 * URL-encoded body, then reads the whole response as UTF-8. The text, or null, is posted back to
 * the main looper. Every failure, including a non-200 status, surfaces only as null, so callers
 * cannot tell errors apart.
 */
package com.cx.comm.utils;

import android.os.Handler;
import android.os.Looper;

import com.cx.zylib.helper.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestHelper {

    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Sends params form-encoded on a background thread. The body, or null on any failure, reaches
     * the callback on the main looper.
     */
    public static void post(final String url, final Map<String, String> params, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doPost(url, params);
                // Without a callback the request is still sent and its result dropped, which is
                // how StatReporter uses it.
                if (callback == null) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static String doPost(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with & in the map's iteration order; a null params map throws here
            // and ends as null through the catch.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // A null value is sent as an empty field, e.g. channel mapped to null becomes
                // channel= in the body; URLEncoder turns spaces into +.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The response is read only after the body is written; any status but 200 returns null
            // without reading the response.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            LogHelper.error("RequestHelper", "post " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
