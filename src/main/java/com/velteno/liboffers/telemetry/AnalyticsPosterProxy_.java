/*
 * Builds AnalyticsPosterProxy objects bound to a Context; getInstance_ returns a new object on
 * every call, and the constructor stores the context before init_ runs.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;

public final class AnalyticsPosterProxy_
    extends AnalyticsPosterProxy
{

    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

}
