/*
 * Fans each telemetry call out to the current list of posters, in list order, after writing a
 * debug line. It serves both as an AnalyticsPoster and as the GUI telemetry handler, and each of
 * the four offerWas...WithIndex handler methods passes its arguments to the matching log method.
 * setPosterImpls replaces the whole list at once; with an empty list, every call only writes its
 * debug line.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {

	/**
	 * Set by logSessionStartEvent only when the poster list is null.
	 */
	boolean pendingSessionStartEvent = false;
	
	List<AnalyticsPoster> posterList;
	
	public AnalyticsPosterProxy() {
		// Starts non-null and empty, so events sent before setPosterImpls only write their debug
		// line and reach no poster.
		posterList = new ArrayList<AnalyticsPoster>(3);
	}
	
	public void flushEvents() {
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.flushEvents();
			}
		}
	}

	/**
	 * The proxy is never a candidate itself; the controller asks only the concrete posters in its
	 * own list, so calling this throws IllegalStateException.
	 */
	public boolean isActivatedByOfferConfig(OfferConfig theOffersConfig) {
		throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
	}
	
	public void logActivateEventForOffer(Offer theOffer, int theTilePosition) {
		// theOffer must be non-null because the debug line dereferences it before any poster runs;
		// the same holds for every method here that logs an offer name.
		OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				// A RuntimeException thrown by a poster ends the loop, so posters later in the
				// list miss the event; this applies to every loop in this class.
				ap.logActivateEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	/**
	 * Called by the controller right after each poster swap, so the posters just activated receive
	 * it first.
	 */
	public void logAdvertisingIdAvailabilityEvent() {
		OffersLog.d("Offers", "PostController - logAdvertisingIdAvailabilityEvent");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logAdvertisingIdAvailabilityEvent();
			}
		}
	}
	
	public void logAppstoreOpenEventForOffer(Offer theOffer, int theTilePosition) {
		OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logAppstoreOpenEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	public void logCloseEventForGUI() {
		OffersLog.d("Offers", "PostController - logCloseEventForGUI");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logCloseEventForGUI();
			}
		}
	}
	
	public void logCloseEventForOffer(Offer theOffer, int theTilePosition) {
		OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logCloseEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	public void logDiplayEventForGUI() {
		OffersLog.d("Offers", "PostController - logDiplayEventForGUI");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logDiplayEventForGUI();
			}
		}
	}
	
	public void logDisplayEventForOffer(Offer theOffer, int theTilePosition) {
		OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logDisplayEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	public void logEmbedActivateForFacebook() {
		OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedActivateForFacebook();
			}
		}
	}
	
	public void logEmbedActivateForGameId(String theGameId) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + theGameId + "]");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedActivateForGameId(theGameId);
			}
		}
	}
	
	public void logEmbedActivateForTwitter() {
		OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedActivateForTwitter();
			}
		}
	}
	
	public void logEmbedActivateForUrl(String theUrl) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + theUrl + "]");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedActivateForUrl(theUrl);
			}
		}
	}
	
	public void logEmbedCloseForUrl(String theUrl) {
		OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + theUrl + "]");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedCloseForUrl(theUrl);
			}
		}
	}
	
	public void logEmbedOpenForUrl(String theUrl) {
		OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + theUrl + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logEmbedOpenForUrl(theUrl);
			}
		}
	}	
	
	/**
	 * Interstitial events carry no tile position, unlike the tile events above.
	 */
	public void logInterstitialClickThruEventForOffer(Offer theOffer) {
		OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logInterstitialClickThruEventForOffer(theOffer);
			}
		}
	}
	
	public void logInterstitialCloseEventForOffer(Offer theOffer) {
		OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + theOffer.getName() + "]");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logInterstitialCloseEventForOffer(theOffer);
			}
		}
	}
	
	public void logInterstitialOpenEventForOffer(Offer theOffer) {
		OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + theOffer.getName() + "]");
		
		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logInterstitialOpenEventForOffer(theOffer);
			}
		}
	}
	
	/**
	 * Reached when the conversion poster finds a conversion in a session start response; it goes
	 * to every active poster, including the conversion poster, which does nothing with it.
	 */
	public void logPurchaseConversionEventWithSourceId(String theSourceId) {
		OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src " + theSourceId + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logPurchaseConversionEventWithSourceId(theSourceId);
			}
		}
	}
	
	public void logReleaseEventForOffer(Offer theOffer, int theTilePosition) {
		OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logReleaseEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	public void logSessionStartEvent() {
		OffersLog.d("Offers", "PostController - logSessionStartEvent");

		// A null list can only come from setPosterImpls(null); the event is then noted in the flag
		// instead of being dropped without a trace.
		if (posterList == null) {
			pendingSessionStartEvent = true;
		}
		else {
			for (AnalyticsPoster ap : posterList) {
				ap.logSessionStartEvent();
			}
		}
	}
	
	public void logWebpageOpenEventForOffer(Offer theOffer, int theTilePosition) {
		OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx " + theTilePosition + "][offer " + theOffer.getName() + "]");

		if (posterList != null) {
			for (AnalyticsPoster ap : posterList) {
				ap.logWebpageOpenEventForOffer(theOffer, theTilePosition);
			}
		}
	}
	
	/**
	 * The Integer index is unboxed on the call, so a null index throws NullPointerException; the
	 * same holds for the three methods below.
	 */
	public void offerWasActivatedWithIndex(Offer theOffer, Integer theIndex) {
		logActivateEventForOffer(theOffer, theIndex);
	}

	public void offerWasClosedWithIndex(Offer theOffer, Integer theIndex) {
		logCloseEventForOffer(theOffer, theIndex);
	}
	
	public void offerWasDisplayedWithIndex(Offer theOffer, Integer theIndex) {
		logDisplayEventForOffer(theOffer, theIndex);
	}
	
	public void offerWasReleasedWithIndex(Offer theOffer, Integer theIndex) {
		logReleaseEventForOffer(theOffer, theIndex);
	}	
	
	/**
	 * Keeps the given list object itself, so later changes a caller makes to that list also change
	 * which posters receive events.
	 */
	public void setPosterImpls(List<AnalyticsPoster> thePosterList) {
		posterList = thePosterList;
	}
}
