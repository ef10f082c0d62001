/*
 * Supplies one GoogleAnalyticsPoster for the whole app: getInstance_ builds it on the first call,
 * bound to the application context rather than the caller's, and init_ gives it a UuidUtils
 * through UuidUtils_. logAdvertisingIdAvailabilityEvent is moved off the calling thread onto
 * BackgroundExecutor, and a RuntimeException thrown there is logged and not passed on.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private static GoogleAnalyticsPoster_ instance_;
    private Context context_;

    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Later calls return the same object whatever context they pass; tests set instance_ back to
     * null through AnnotationUtils so that the next call builds a new poster.
     */
    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new GoogleAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        // This call returns at once and the parent's method runs later on a BackgroundExecutor
        // thread, so its effects are not yet seen when the caller continues.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    GoogleAnalyticsPoster_.super.logAdvertisingIdAvailabilityEvent();
                } catch (RuntimeException e) {
                    Log.e("GoogleAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
