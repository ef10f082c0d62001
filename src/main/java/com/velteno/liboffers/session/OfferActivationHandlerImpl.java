/*
 * Opens a tapped offer. The offer type chooses the URI, and a view intent starts it in a new task
 * from the root context. After that, when a poster has been set, the open is logged as a webpage
 * or store event with the tile index. Only weblinks ask for a confirmation dialog first.
 */
package com.velteno.liboffers.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

/**
 * Implementation of {@link OfferActivationHandler}: a weblink opens in the browser, a store offer
 * in its store's app page.
 */
@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

	private static final String TAG = "Offers";

	@RootContext
	Context context;

	private AnalyticsPoster analyticsPoster;

	@Override
	public DialogType isDialogRequiredForOffer(Offer offer) {
		return offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF
				? DialogType.DIALOG_TYPE_OPEN_URL : DialogType.DIALOG_TYPE_NOT_REQUIRED;
	}

	@Override
	public void setAnalyticsPoster(AnalyticsPoster poster) {
		this.analyticsPoster = poster;
	}

	@Override
	public void activateOffer(Offer offer, HashMap<String, Object> activationData) {

		// "index" must hold an Integer; if it is missing, unboxing null throws before anything
		// opens.
		int index = (Integer) activationData.get("index");
		String uri;

		switch (offer.getOfferType()) {
		case OFFER_TYPE_HREF:
			uri = offer.getHref();
			break;
		case OFFER_TYPE_GOOGLEPLAY:
			uri = "market://details?id=" + offer.getTargetBundleId();
			break;
		case OFFER_TYPE_AMAZON:
			uri = "amzn://apps/android?p=" + offer.getTargetBundleId();
			break;
		// Any other type is logged, and nothing is opened or posted.
		default:
			OffersLog.e(TAG, "Unable to activate offer [offer " + offer + "]");
			return;
		}

		OffersLog.d(TAG, "Opening offer [URI " + uri + "]");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// The context may not be an activity, and starting an activity from a non-activity context
		// needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		// Logging comes after startActivity, so a start that throws (no app for the URI) posts no
		// event.
		if (analyticsPoster != null) {
			if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF) {
				analyticsPoster.logWebpageOpenEventForOffer(offer, index);
			} else {
				analyticsPoster.logAppstoreOpenEventForOffer(offer, index);
			}
		}
	}
}
