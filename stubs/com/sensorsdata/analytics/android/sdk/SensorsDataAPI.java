// Stand-in for the analytics SDK's SensorsDataAPI (an analytics service that can't be had here). It keeps
// its options, super properties and login id, and writes each event that it would send to its server as
// one JSON line to android.util.Log under its tag.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SensorsDataAPI {
    public static final String TAG = "SensorsData-Stub";
    private static SensorsDataAPI instance;

    private final SAConfigOptions options;
    private final JSONObject superProperties = new JSONObject();
    private String loginId;

    public static final class AutoTrackEventType {
        public static final int APP_START = 1;
        public static final int APP_END = 1 << 1;
        public static final int APP_CLICK = 1 << 2;
        public static final int APP_VIEW_SCREEN = 1 << 3;
    }

    private SensorsDataAPI(SAConfigOptions options) {
        this.options = options;
    }

    public static synchronized void startWithConfigOptions(Context context, SAConfigOptions options) {
        instance = new SensorsDataAPI(options);
    }

    public static synchronized SensorsDataAPI sharedInstance() {
        // Gives null before startWithConfigOptions, while the SDK hands back a do-nothing
        // instance.
        return instance;
    }

    public void registerSuperProperties(JSONObject properties) {
        merge(properties, superProperties);
    }

    public void login(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Logs an event on every call, while the SDK tracks an installation only once per install.
     */
    public void trackInstallation(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        merge(superProperties, merged);
        merge(properties, merged);
        try {
            JSONObject event = new JSONObject()
                    .put("server_url", options.serverUrl)
                    .put("auto_track_type", options.autoTrackEventType)
                    .put("event", eventName)
                    .putOpt("login_id", loginId)
                    .put("properties", merged);
            Log.i(TAG, event.toString());
        } catch (JSONException e) {
            Log.e(TAG, "event not written", e);
        }
    }

    private static void merge(JSONObject from, JSONObject into) {
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "properties not kept", e);
        }
    }
}
