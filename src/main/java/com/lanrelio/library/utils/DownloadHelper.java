/*
 * Every request goes through open(), which sets the timeouts, method and headers on a fresh
 * HttpURLConnection. The public methods then either hand back the raw body stream for the caller
 * to close, or read the body fully and close it themselves. The response cache is process-wide, so
 * only the first instance installs it and later ones share it whatever cache size they pass.
 */
package com.lanrelio.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads over HTTP(S) with the given timeouts, through an HTTP response cache of the given size
 * in the application's cache folder.
 */
public class DownloadHelper {

    private static final String LOG_TAG = "DownloadHelper";
    /**
     * Takes the value after charset=, with or without an opening quote, up to whitespace, a
     * semicolon or a quote; e.g. text/html; charset="ISO-8859-1" gives ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final int connectTimeout;
    private final int readTimeout;

    public DownloadHelper(Context ctx, long cacheSize, int connectTimeout, int readTimeout) {
        this.context = ctx;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // If creating the folder or the cache fails, the failure is only logged and downloads run
        // uncached.
        if (HttpResponseCache.getInstalled() == null) {
            try {
                HttpResponseCache.install(new File(ctx.getCacheDir(), "http"), cacheSize);
            } catch (Exception e) {
                Log.w(LOG_TAG, "HTTP response cache is not installed: " + e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Opens a GET request; the caller closes the stream.
     */
    public InputStream downloadURL(String strUrl, Map<String, String> headers) throws IllegalStateException, IOException {
        // getInputStream connects, and throws IOException when the response has an HTTP error
        // status such as 404.
        return open(strUrl, "GET", headers).getInputStream();
    }

    public String downloadWebContent(String strUrl, Map<String, String> headers) throws IllegalStateException, IOException {
        return downloadWebContent(strUrl, "GET", headers);
    }

    /**
     * @return the response body, decoded with the charset that the response names (UTF-8 if none).
     */
    public String downloadWebContent(String strUrl, String method, Map<String, String> headers) throws IllegalStateException, IOException {
        HttpURLConnection conn = open(strUrl, method, headers);
        // Example: application/json with no charset keeps UTF-8, while an unknown charset name
        // makes toString throw UnsupportedEncodingException.
        String charset = "UTF-8";
        String contentType = conn.getContentType();
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find()) {
                charset = matcher.group(1);
            }
        }
        InputStream is = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered before decoding, so a multi-byte character split across
            // two reads still decodes correctly.
            copy(is, out);
            return out.toString(charset);
        } finally {
            is.close();
        }
    }

    public InputStream downloadImage(String strUrl, Map<String, String> headers) throws IllegalStateException, IOException {
        return downloadURL(strUrl, headers);
    }

    /**
     * @return the decoded image, or null when the data is not an image.
     */
    public Bitmap downloadBitmap(String strUrl, Map<String, String> headers) throws IllegalStateException, IOException {
        InputStream is = downloadImage(strUrl, headers);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * Writes the image into the file and returns it.
     */
    public File downloadBitmap(String strUrl, File file, Map<String, String> headers) throws IllegalStateException, IOException {
        InputStream is = downloadImage(strUrl, headers);
        try {
            // An existing file is overwritten, and if copying throws, the file keeps whatever was
            // written so far while both streams still get closed.
            OutputStream out = new FileOutputStream(file);
            try {
                copy(is, out);
            } finally {
                out.close();
            }
        } finally {
            is.close();
        }
        return file;
    }

    private HttpURLConnection open(String strUrl, String method, Map<String, String> headers) throws IOException {
        // openConnection does not connect yet; the request is sent when the response or its body
        // is first read.
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        // A null map sends no extra headers, and setRequestProperty replaces any earlier value of
        // the same key.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream and closes neither stream, since callers own
        // both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
