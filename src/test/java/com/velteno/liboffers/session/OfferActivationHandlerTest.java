/*
 * Checks how OfferActivationHandler opens each type of offer: which types ask with a dialog first,
 * which Intent each starts, and which Google Analytics hits it logs. The activate helper builds an
 * offer of one type, checks its dialog type, activates it with index 2 and returns the Intent the
 * app was asked to start, or null when none was.
 */
package com.velteno.liboffers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OfferActivationHandlerTest extends OffersTestSupport {

	/**
	 * Built over the application context; the weblink check below asserts its Intent carries
	 * FLAG_ACTIVITY_NEW_TASK, which Android needs to start an Activity from outside an Activity.
	 */
	private final OfferActivationHandler handler = OfferActivationHandlerImpl_.getInstance_(app());

	private Intent activate(String type, OfferActivationHandler.DialogType dialog) {
		Offer offer = new Offer();
		offer.setType(type);
		offer.setName(type);
		offer.setHref("http://news.example/");
		offer.setTargetBundleId("com.example.target");
		assertEquals(dialog, handler.isDialogRequiredForOffer(offer));

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("index", 2);
		handler.activateOffer(offer, data);
		// getNextStartedActivity removes the Intent it returns, so each activation is checked
		// against its own Intent alone.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void onlyWeblinksAskFirstAndEachTypeOpensItsOwnPlace() {
		// A config with a telemetry stream and a Google account turns on the analytics poster,
		// which is handed to the handler so that its activations log hits the hits helper can
		// read.
		OfferConfig config = new OfferConfig();
		config.setTelemetryStreams("e");
		config.setGoogleAccount("UA-1");
		AnalyticsPostController_ telemetry = AnalyticsPostController_.getInstance_(app());
		telemetry.offerConfigUpdated(config);
		handler.setAnalyticsPoster(telemetry.getAnalyticsPoster());

		Intent web = activate("weblink", OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://news.example/", web.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The hit path ends in 3 for the offer activated with index 2.
		assertEquals(1, hits("/offer/webpageopen/weblink/unknown/3").size());

		assertEquals("market://details?id=com.example.target",
				activate("googleplay", OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED).getDataString());
		assertEquals(1, hits("/offer/appstoreopen/googleplay/unknown/3").size());
		assertEquals("amzn://apps/android?p=com.example.target",
				activate("amazon", OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED).getDataString());

		// A samsung offer needs no dialog, yet starts no Activity and logs no hit.
		assertNull(activate("samsung", OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED));
		assertEquals(0, hits("/samsung/").size());
	}
}
