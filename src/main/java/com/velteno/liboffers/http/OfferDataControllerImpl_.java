/*
 * Runs startDownload off the caller's thread: each call queues the inherited blocking download on
 * the shared background executor and returns at once. The listener's callbacks therefore arrive on
 * that background thread, and each getInstance_ call builds a fresh instance.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDataControllerImpl_
    extends OfferDataControllerImpl
{

    private Context context_;

    private OfferDataControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferDataControllerImpl_ getInstance_(Context context) {
        return new OfferDataControllerImpl_(context);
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
    public void startDownload(final OfferDataControllerListener listener) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // A RuntimeException from the download or from the listener is logged and
                    // dropped here, so the listener is not told of it.
                    OfferDataControllerImpl_.super.startDownload(listener);
                } catch (RuntimeException e) {
                    Log.e("OfferDataControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
