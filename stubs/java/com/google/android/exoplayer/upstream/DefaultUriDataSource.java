// Stand-in for ExoPlayer 1.x's default URI reader (not served by any registry here): opens the
// URI with java.net (HttpURLConnection for http, which honours http.proxyHost/http.proxyPort),
// sending the user agent; a non-2xx HTTP answer is an IOException.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DefaultUriDataSource implements UriDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        // All URIs go to java.net here; the real source reads asset and content URIs.
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", userAgent);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                http.disconnect();
                throw new IOException("HTTP " + code + " from " + uri);
            }
        }
        return connection.getInputStream();
    }
}
