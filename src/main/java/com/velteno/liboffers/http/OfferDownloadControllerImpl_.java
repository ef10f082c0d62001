/*
 * Wires the collaborators of OfferDownloadControllerImpl and moves its download work and result
 * handling onto other threads. init_ gives every injected bean an instance built from the same
 * context. doDownloadOfferData runs on BackgroundExecutor, so callers return at once. Both
 * download results are posted to handler_, so they run on the thread that built this object. A
 * RuntimeException inside these runnables is logged and dropped. Because the failure handler
 * retries by calling doDownloadOfferData, each retry also goes back to the background.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_
    extends OfferDownloadControllerImpl
{

    /**
     * Created with the object, so it binds to the Looper of the constructing thread; building this
     * object on a thread without a Looper throws.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call, each with its own beans and its own cached offer data.
     */
    public final static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
        // Fills the inherited context field, which preferences and device lookups in the
        // superclass read.
        this.context = context_;
        uuidUtils = UuidUtils_.getInstance_(context_);
        offerImageDataClient = OfferImageDataClientImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        offerDataController = OfferDataControllerImpl_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        // The call is forwarded to the beans only when the context is an Activity.
        if (context_ instanceof Activity) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
            ((OfferImageDataClientImpl_) offerImageDataClient).afterSetContentView_();
            ((Cache_) cache).afterSetContentView_();
            ((OfferDataControllerImpl_) offerDataController).afterSetContentView_();
        }
    }

    /**
     * Runs the offer data download on a background thread
     */
    @Override
    public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // The super call runs the parent's body rather than this override, so it does
                    // not recurse.
                    OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public View findViewById(int id) {
        // Throws ClassCastException when the bound context is not an Activity.
        return ((Activity) context_).findViewById(id) ;
    }

    /**
     * Posts the failure handling to the UI thread
     */
    @Override
    public void offerDataDownloadFailed(final String reason) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloadFailed(reason);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Posts the downloaded data handling to the UI thread
     */
    @Override
    public void offerDataDownloaded(final OfferData offerData, final boolean canUseCache) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // Caching, preference updates, shuffling, starting image downloads and
                    // listener callbacks all happen on the handler thread.
                    OfferDownloadControllerImpl_.super.offerDataDownloaded(offerData, canUseCache);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /*
     * 
     * Rebinds to a new context and re-initialises the injected beans
     * 
     */
    public void rebind(Context context) {
        // All beans are replaced with fresh ones for the new context, but state held in this
        // object, such as offerData and countryCode, is kept.
        this.context_ = context;
        init_();
    }

}
