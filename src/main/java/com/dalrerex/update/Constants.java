/*
 * Runs a blocking GET with Apache's DefaultHttpClient and parses the body as a JSON object. Any
 * status other than 200 and any exception become null, so callers must check.
 */
package com.dalrerex.update;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Constants {
    private static final String TAG = "Constants";

    /** The JSON at url; null on any failure. */
    public static JSONObject httpRequest(String url) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            // The body is decoded as UTF-8 whatever charset the server declares. A body that is
            // not a JSON object throws and lands in the catch below.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.d(TAG, "http 请求失败: " + e);
            return null;
        }
    }
}
