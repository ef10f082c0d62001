/*
 * Supplies the one shared Cache: the first getInstance_ call builds it and sets the context field
 * that Cache reads its cache folder from, and every later call returns that same instance and
 * ignores its argument.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;

public final class Cache_
    extends Cache
{

    private static Cache_ instance_;
    private Context context_;

    private Cache_(Context context) {
        context_ = context;
        init_();
    }

    public static Cache_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold on to an activity.
            instance_ = new Cache_(context.getApplicationContext());
        }
        return instance_;
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
        context = context_;
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

}
