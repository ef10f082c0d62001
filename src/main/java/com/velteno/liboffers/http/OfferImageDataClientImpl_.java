/*
 * Moves the image client's work between threads. downloadImageDataForOffer queues the inherited
 * blocking download on the background executor and returns at once. downloadFinished posts the
 * handler call to the main looper, so the result handler runs on the UI thread. Each getInstance_
 * call builds a new instance with its own main-thread handler.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferImageDataClientImpl_
    extends OfferImageDataClientImpl
{

    /**
     * Because this handler is bound to the main looper, its posts run on the UI thread whatever
     * thread creates the object.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private Context context_;

    private OfferImageDataClientImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        return new OfferImageDataClientImpl_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    @Override
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler handler) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // A RuntimeException here is logged and swallowed. If it is thrown before the
                    // inherited method reaches downloadFinished, the result handler is never
                    // called.
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, handler);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    void downloadFinished(final OfferImageDataClientResultHandler handler, final boolean success, final Offer offer) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // Runs on the UI thread in a later message, after the background task has
                    // returned; an exception from the result handler is logged, not rethrown.
                    OfferImageDataClientImpl_.super.downloadFinished(handler, success, offer);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
