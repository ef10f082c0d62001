/*
 * Declares the events one telemetry stream records: session start, advertising id availability,
 * the offers GUI and its tiles being displayed, activated, released and closed, app store and web
 * page openings, interstitials, embeds and purchase conversions. A caller first asks
 * isActivatedByOfferConfig whether the downloaded config turns the stream on, then logs events to
 * it, and flushEvents is the one call that carries no event of its own.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 * A telemetry stream. Tile positions are zero-based.
 */
public interface AnalyticsPoster {

	void flushEvents();

	/**
	 * @return whether the config's telemetry streams turn this poster on
	 */
	boolean isActivatedByOfferConfig(OfferConfig config);

	/**
	 * The Google Analytics hits checked in OfferActivationHandlerTest show an activation with
	 * index 2 reported as 3 in the hit path.
	 */
	void logActivateEventForOffer(Offer offer, int tilePosition);

	void logAdvertisingIdAvailabilityEvent();

	void logAppstoreOpenEventForOffer(Offer offer, int tilePosition);

	void logCloseEventForGUI();

	void logCloseEventForOffer(Offer offer, int tilePosition);

	void logDiplayEventForGUI();

	void logDisplayEventForOffer(Offer offer, int tilePosition);

	void logEmbedActivateForFacebook();

	void logEmbedActivateForGameId(String gameId);

	void logEmbedActivateForTwitter();

	void logEmbedActivateForUrl(String url);

	void logEmbedCloseForUrl(String url);

	void logEmbedOpenForUrl(String url);

	void logInterstitialClickThruEventForOffer(Offer offer);

	void logInterstitialCloseEventForOffer(Offer offer);

	void logInterstitialOpenEventForOffer(Offer offer);

	void logPurchaseConversionEventWithSourceId(String sourceId);

	void logReleaseEventForOffer(Offer offer, int tilePosition);

	void logSessionStartEvent();

	void logWebpageOpenEventForOffer(Offer offer, int tilePosition);
}
