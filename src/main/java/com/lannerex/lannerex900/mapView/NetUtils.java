/*
 * Blocking HTTP helper: get and post both go through request, which sends an optional UTF-8 JSON
 * body and returns the UTF-8 response body. Any status other than 200, and any exception such as a
 * bad URL, a refused connection or a timeout, gives null. Because it blocks, Android requires it
 * to run off the main thread.
 */
package com.lannerex.lannerex900.mapView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求工具: 返回响应内容, 请求失败时返回 null
 */
public class NetUtils {

    public static String get(String url) {
        return request(url, "GET", null);
    }

    public static String post(String url, String json) {
        return request(url, "POST", json);
    }

    private static String request(String url, String method, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Each limit applies on its own: a stalled call can wait 10 s to connect and then up
            // to 10 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Null only for get; post always writes a body, even for an empty string.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // A 201 or 204 also returns null, and the body is never read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
            in.close();
            return bout.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status and the catch.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
