/*
 * Does the field wiring for AnalyticsPostController by hand. Each getInstance_ call builds a new
 * controller, fetches every collaborator from its own factory with the same context, and then runs
 * afterInject, so the proxy always starts empty. The conversion poster's factory returns one
 * shared instance, so separate controllers share that poster.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // rootContext must be set before any config arrives, because offerConfigUpdated passes it
        // to GoogleAnalytics.getInstance and to the Google poster.
        rootContext = context_;
        googleAnalyticsPoster = GoogleAnalyticsPoster_.getInstance_(context_);
        converstionController = ConversionControllerImpl_.getInstance_(context_);
        conversionAnalyticsPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        // afterInject runs last because it reads both poster fields and the proxy assigned just
        // above.
        afterInject();
    }

    /**
     * Forwards only when the context is an Activity; for any other context it does nothing.
     */
    public void afterSetContentView_() {
        if (((context_) instanceof Activity)) {
            ((GoogleAnalyticsPoster_) googleAnalyticsPoster).afterSetContentView_();
            ((ConversionControllerImpl_) converstionController).afterSetContentView_();
            ((ConversionAnalyticsPoster_) conversionAnalyticsPoster).afterSetContentView_();
            ((UuidUtils_) uuidUtils).afterSetContentView_();
            ((AnalyticsPosterProxy_) posterProxy).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        // Casts the stored context to Activity, so a non-Activity context makes this throw
        // ClassCastException.
        return ((Activity) context_ ).findViewById(id);
    }

    /**
     * Repeats the full wiring with the new context. afterInject then gives the proxy an empty
     * poster list until the next config arrives, which sets the posters up again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
