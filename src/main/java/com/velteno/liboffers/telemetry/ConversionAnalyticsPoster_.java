/*
 * Wires the context and UuidUtils into ConversionAnalyticsPoster, keeps a single shared instance,
 * and hands both event methods to BackgroundExecutor. Each wrapped call returns at once, and the
 * parent's body runs later on the executor. A RuntimeException it throws there is logged and goes
 * no further, so a caller such as the proxy's loop never sees it.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
{

    /**
     * One instance per process, created by the first getInstance_ call and returned to every later
     * one.
     */
    private static ConversionAnalyticsPoster_ instance_;
    private Context context_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is stored, not the caller's context, so the shared instance
            // never holds an Activity; only the first caller's context is used.
            instance_ = new ConversionAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // Only the context and uuidUtils are wired here; the controller, app name and poster stay
        // null until init is called.
        context = context_;
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        if (((context_) instanceof Activity)) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_ ).findViewById(id);
    }

    @Override
    public void logAppstoreOpenEventForOffer(final Offer offer, final int index) {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    // Runs the parent's body on the executor thread, where the advertising id
                    // lookup and the post take place.
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, index);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void logSessionStartEvent() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.logSessionStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Does nothing; the shared instance keeps the application context it was created with.
     */
    public void rebind(Context context) {
        ;
    }

}
