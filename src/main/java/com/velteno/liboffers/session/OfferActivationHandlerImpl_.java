/*
 * Builds a new handler on each getInstance_ call and sets the inherited context field to the given
 * context, kept as given; activateOffer starts activities from that context.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;

public final class OfferActivationHandlerImpl_
    extends OfferActivationHandlerImpl
{

    private Context context_;

    private OfferActivationHandlerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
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
