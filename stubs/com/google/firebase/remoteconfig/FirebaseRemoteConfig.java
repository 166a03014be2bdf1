/*
 * Stand-in for Firebase Remote Config, which no reachable registry serves. Defaults come from the
 * app's defaults XML resource. There is no server here, so fetch() fetches nothing; the values a
 * fetch would store are kept in the preferences file FETCHED_PREFS, and activateFetched() makes
 * what is stored there active. A value is read from the active ones, else from the defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String FETCHED_PREFS = "firebase_remote_config_fetched";

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Map<String, String> mDefaults = new HashMap<String, String>();
    private final Map<String, String> mActive = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings mSettings;

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public void setDefaults(int resourceId) {
        XmlResourceParser parser = mApp.getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName()) && key != null) {
                    mDefaults.put(key, parser.nextText());
                    key = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /** Makes the stored fetched values active; true when there were any. */
    public boolean activateFetched() {
        Map<String, ?> fetched = mApp.getApplicationContext()
                .getSharedPreferences(FETCHED_PREFS, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : fetched.entrySet()) {
            mActive.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // This returns true again on every call while the preferences hold values, whereas Remote
        // Config returns false once those values are already activated.
        return !fetched.isEmpty();
    }

    /** No Remote Config server can be reached here: nothing is fetched. */
    public void fetch() {
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && value.trim().matches("(?i)true|1|t|yes|y|on");
    }

    public double getDouble(String key) {
        String value = getValue(key);
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getValue(String key) {
        return mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
    }
}
