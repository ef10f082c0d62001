/*
 * Holds the two concrete analytics posters and, each time an offer config arrives, chooses which
 * of them the shared proxy forwards events to. afterInject builds the fixed candidate list and
 * gives the proxy an empty one. offerConfigUpdated compares the config's telemetry streams with
 * the last config's. Only when they differ does it ask each candidate whether the config activates
 * it, initialise the activated ones, swap the proxy's list, and log an advertising-id event
 * through the proxy. Both getters return the same proxy, so callers keep one object while the
 * posters behind it change.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

	@RootContext Context rootContext;
	@Bean(GoogleAnalyticsPoster.class) AnalyticsPoster googleAnalyticsPoster;
    @Bean(ConversionControllerImpl.class) ConversionController converstionController;
	@Bean(ConversionAnalyticsPoster.class) AnalyticsPoster conversionAnalyticsPoster;
	@Bean AnalyticsPosterProxy posterProxy;
	
	@Bean UuidUtils uuidUtils;
	
	/**
	 * Fixed candidate order, Google poster first and conversion poster second; the active list
	 * keeps this order, so the proxy calls posters in it.
	 */
	List<AnalyticsPoster> bigPosterList;
	
	OfferConfig currentOfferConfig;
	
	@AfterInject
	void afterInject() {
		bigPosterList = new ArrayList<AnalyticsPoster>(2);
		
		bigPosterList.add(googleAnalyticsPoster);
		bigPosterList.add(conversionAnalyticsPoster);
		
		// Starts with an empty list, so events sent before the first config reach no poster at
		// all. The config is forgotten with it, so the next one sets the posters up again.
		posterProxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));
		currentOfferConfig = null;
	}
	
	public AnalyticsPoster getAnalyticsPoster() {
		return posterProxy;
	}
	
	public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
		return posterProxy;
	}
	
	public void offerConfigUpdated(OfferConfig theOfferConfig) {
		
		// When the streams match, the posters stay as they are and only the newer config is
		// remembered; the Google poster is not initialised again with it. The first config always
		// takes the full path because currentOfferConfig starts null.
		if (currentOfferConfig != null && currentOfferConfig.getTelemetryStreams().equals(theOfferConfig.getTelemetryStreams())) {
			currentOfferConfig = theOfferConfig;
			
			return;
		}
		
		currentOfferConfig = theOfferConfig;

		List<AnalyticsPoster> activePostersList = new ArrayList<AnalyticsPoster>(bigPosterList.size());
		
		OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + theOfferConfig.getTelemetryStreams() + "]");
		
		for (AnalyticsPoster nextPoster : bigPosterList) {
			if (nextPoster.isActivatedByOfferConfig(currentOfferConfig)) {
				activePostersList.add(nextPoster);
				
				if (nextPoster instanceof ConversionAnalyticsPoster) {
					ConversionAnalyticsPoster convPoster = (ConversionAnalyticsPoster)nextPoster;
					
					// The conversion poster is handed the proxy itself, so a conversion it detects
					// is sent back through the proxy to every active poster.
					convPoster.init(converstionController, posterProxy);
				}
				else if (nextPoster instanceof GoogleAnalyticsPoster) {
					GoogleAnalytics ga = GoogleAnalytics.getInstance(rootContext);
					
					((GoogleAnalyticsPoster)nextPoster).init(currentOfferConfig, rootContext, ga);
				}
			}
		}
		
		// A fresh list replaces the old one rather than being edited in place, so the proxy moves
		// from the old set of posters to the new set in one assignment.
		posterProxy.setPosterImpls(activePostersList);
		// Runs after the swap so the event reaches the newly activated posters and not the old
		// ones.
		posterProxy.logAdvertisingIdAvailabilityEvent();
	}
}
