/*
 * Builds a new UuidUtils on every getInstance_ call, and init_ copies the given context into the
 * context field that advertisingIdentifier hands to Google Play services.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;

public final class UuidUtils_
    extends UuidUtils
{

    private Context context_;

    private UuidUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static UuidUtils_ getInstance_(Context context) {
        return new UuidUtils_(context);
    }

    private void init_() {
        context = context_;
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

}
