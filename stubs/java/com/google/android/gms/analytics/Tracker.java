/*
 * Stand-in for Google Analytics' Tracker: it keeps its fields under their Measurement Protocol
 * keys and logs each hit, with those fields, under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    static final String LOG_TAG = "GoogleAnalytics";

    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        set("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppId(String appId) {
        set("&aid", appId);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setSampleRate(double sampleRate) {
        set("&sf", String.valueOf(sampleRate));
    }

    /**
     * Merges the tracker's fields with the hit (hit keys win) and only logs the result, while
     * Google Analytics queues the hit to send to its servers.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields);
        sent.putAll(hit);
        Log.i(LOG_TAG, "hit " + sent);
    }
}
