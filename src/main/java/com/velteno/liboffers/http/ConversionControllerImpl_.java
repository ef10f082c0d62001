/*
 * Builds a new ConversionControllerImpl subclass and keeps the given context; unlike the cache,
 * callers do not share an instance.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;

public final class ConversionControllerImpl_
    extends ConversionControllerImpl
{

    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * The context is kept as given, not as its application context.
     */
    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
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
