/*
 * Makes blocking HTTP GET or JSON POST calls and returns the body as UTF-8 text, turning every
 * error into null. Both public methods share request, where a null json means GET and any other
 * value means POST.
 */
package com.my.osplugin.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebClient {
    /**
     * Used for both connecting and reading, so a silent server can block the caller about 15
     * seconds in each phase.
     */
    static final int TIMEOUT_MS = 15000;

    /**
     * GETs url and returns the body, or null on any failure or an answer other than 200.
     */
    public static String getHttpContent(String url) {
        return request(url, null);
    }

    /**
     * POSTs json to url and returns the body, or null on any failure or an answer other than 200.
     */
    public static String httpPost(String url, String json) {
        return request(url, json);
    }

    static String request(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // The method and output flag must be set before getOutputStream, which starts the
            // request; an empty string still POSTs a zero-length body.
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(json.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // Any other status, including other 2xx codes, gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads 4096-byte chunks until end of stream, so the whole body is held in memory
                // before decoding.
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, the early null returns included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
