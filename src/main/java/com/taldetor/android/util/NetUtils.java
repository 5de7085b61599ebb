package com.taldetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taldetor.android.L;
import com.taldetor.android.net.HttpMultipartRequest;
import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain HTTP helpers (HttpURLConnection) and the Intents that open addresses and the market.
 */
public class NetUtils {

    private static final String TAG = "NetUtils - ";

    /** Where install sends its referrer, as ViewHelper's remove-ads button does. */
    private static final String REFERRER_URL = "http://ads.example/partner/referrer.php";

    private static final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();

    /**
     * GETs url and parses the reply as a JSON object. Any failure (network, HTTP error status, a
     * reply that is no JSON object) gives an empty JSONObject, so a caller's getXxx on it throws
     * JSONException.
     */
    public static JSONObject getToJson(String url) {
        try {
            return new JSONObject(get(url));
        } catch (Exception e) {
            L.w(TAG + "getToJson failed: " + url + " ", e);
            return new JSONObject();
        }
    }

    /**
     * GETs url and parses the reply as a JSON array; null on any failure.
     */
    public static JSONArray getToJsonArray(String url) {
        try {
            return new JSONArray(get(url));
        } catch (Exception e) {
            L.w(TAG + "getToJsonArray failed: " + url + " ", e);
            return null;
        }
    }

    /**
     * POSTs params form-encoded to url and parses the reply as a JSON object. Any failure gives an
     * empty JSONObject, as for getToJson.
     */
    public static JSONObject postToJson(String url, Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return new JSONObject(readAll(conn.getInputStream()));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            L.w(TAG + "postToJson failed: " + url + " ", e);
            return new JSONObject();
        }
    }

    /**
     * GETs url on a background thread. The observer hears onSuccess with the reply as a JSON
     * object, or onError(null, e), on the main thread.
     */
    public static void getToJsonAsync(final String url, final RequestObserver observer) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    final JSONObject response = new JSONObject(get(url));
                    handler.post(new Runnable() {
                        public void run() {
                            observer.onSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    L.w(TAG + "getToJsonAsync failed: " + url + " ", e);
                    handler.post(new Runnable() {
                        public void run() {
                            observer.onError(null, e);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Uploads the stream as multipart/form-data to url and returns the reply text. params is a
     * query-style string ("a=1&b=2") of URL-encoded values, each pair sent as a form field with its
     * value decoded; the stream goes in the field "uploadedfile" with the name "upload" + ext.
     */
    public static String doUpload(InputStream is, String url, String params, String ext) throws IOException {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                fields.put(pair, "");
            } else {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String type = ext.startsWith(".") ? ext.substring(1) : ext;
        return new HttpMultipartRequest().doUpload(is, url, fields, "uploadedfile", "upload" + ext, "image/" + type).toString();
    }

    /**
     * True when there is an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the market on the package's page, or, when appPackage is null, on a search for
     * marketQuery. A referrer is first sent as-is to the referrer address (the reply is ignored),
     * then passed on as the market's referrer parameter.
     */
    public static void install(Context context, String appPackage, String marketQuery, String message, String referrer, String appType, String appUid) {
        L.d(TAG + "install ", appPackage, " query:", marketQuery, " type:", appType, " uid:", appUid, " message:", message);
        if (referrer != null) {
            getToJsonAsync(REFERRER_URL + "?" + referrer, new RequestObserver() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(JSONObject response, Exception e) {
                }
            });
        }
        String url;
        if (appPackage != null) {
            url = "market://details?id=" + appPackage;
        } else {
            url = "market://search?q=" + marketQuery;
        }
        if (referrer != null) {
            url += "&referrer=" + URLEncoder.encode(referrer);
        }
        openUrl(context, url);
    }

    /**
     * Starts an ACTION_VIEW Intent for url.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Fetches an image into a Drawable; null when it cannot be fetched or decoded. With useCache a
     * Drawable fetched before for the same url is returned without a new request.
     */
    public static Drawable downloadImage(String url, boolean useCache) {
        if (useCache) {
            synchronized (imageCache) {
                Drawable cached = imageCache.get(url);
                if (cached != null) return cached;
            }
        }
        Drawable image = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = conn.getInputStream();
                try {
                    image = Drawable.createFromStream(in, url);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            L.w(TAG + "downloadImage failed: " + url + " ", e);
        }
        if (useCache && image != null) {
            synchronized (imageCache) {
                imageCache.put(url, image);
            }
        }
        return image;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
