/*
 * Stand-in for Google Play services' AdvertisingIdClient (an ad service, not rebuilt here). It
 * gives one id per device: a random UUID made on first use and kept in the app's preferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS_NAME = "AdvertisingIdClient";
    private static final String PREFS_KEY_ID = "id";

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_KEY_ID, id).commit();
        }
        return new Info(id);
    }
}
