/*
 * Wires the session as a lazily created singleton: the first getInstance_ call builds it with the
 * application context, and init_ fills the four bean fields from each bean's own singleton getter.
 * Two overrides move work between threads. displayActivationDialog runs the superclass body on
 * BackgroundExecutor, and doDisplayActivationDialog posts the superclass body to a Handler, so
 * runtime exceptions in either are logged and not thrown back to the caller.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.HashMap;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    /**
     * Once set, the context passed to later getInstance_ calls is ignored.
     */
    private static OfferPrivateSession_ instance_;
    private Context context_;
    /**
     * Created during construction, so it posts to the looper of the thread that first calls
     * getInstance_.
     */
    private Handler handler_ = new Handler();

    private OfferPrivateSession_(Context context) {
        super( context);
        context_ = context;
        init_();
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        if (instance_ == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // caller's Activity.
            instance_ = new OfferPrivateSession_(context.getApplicationContext());
        }
        return instance_;
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // Beans are looked up in the constructor, so they are in place before the superclass init
        // uses them.
        cache = Cache_.getInstance_(context_);
        offerDownloadController = OfferDownloadControllerImpl_.getInstance_(context_);
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        offerActivationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
    }

    public void rebind(Context context) {
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((Cache_) cache).afterSetContentView_();
            ((OfferDownloadControllerImpl_) offerDownloadController).afterSetContentView_();
            ((AnalyticsPostController_) analyticsPostController).afterSetContentView_();
            ((OfferActivationHandlerImpl_) offerActivationHandler).afterSetContentView_();
        }
    }

    public View findViewById( int id) {
        return (((Activity) context_).findViewById(id));
    }

    @Override
    public void displayActivationDialog( final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> inDictionary) {
        // Returns at once; the superclass body runs later on the executor's thread.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog( dialogType, offer, inDictionary);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void doDisplayActivationDialog( final Activity activityForDialog, final OfferActivationHandler.DialogType dialogType, final Offer originalOffer, final HashMap<String, Object> activationData) {
        // A RuntimeException from the superclass checks, such as no saved activity or an
        // unsupported dialog type, ends here as a log entry.
        handler_.post(new Runnable() {
            public void run() {
                try {
                    OfferPrivateSession_.super.doDisplayActivationDialog( activityForDialog, dialogType, originalOffer, activationData);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
