/*
 * Reports two events to the conversion service and ignores every other telemetry call: a session
 * start that is sent until one succeeds, and app-store opens. init must run before either event,
 * since it supplies the controller, the app name and the poster that receives a detected
 * conversion. Both event methods are marked to run in the background, and each drops its event
 * when no advertising id is available. After a successful session start, a flag in private shared
 * preferences makes later session starts return early.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

@EBean(scope=Scope.Singleton)
public class ConversionAnalyticsPoster implements AnalyticsPoster {

	/**
	 * Preferences file and key behind the session start flag; renaming either would make an
	 * install send the start event again.
	 */
	private static final String PREFS_NAME = "ConversionAnalyticsPoster";
	private static final String PREFS_KEY_START = "start";
	
	/**
	 * Receives purchase conversions found in a session start response; the controller passes the
	 * proxy here.
	 */
	AnalyticsPoster analyticsPoster;
	String appName;
	String appVersion;
	@RootContext Context context;
	ConversionController conversionController;
	
	@Bean
	UuidUtils uuidUtils;
	
	public ConversionAnalyticsPoster() {
	}
	
	/**
	 * Both arguments must be non-null or IllegalArgumentException is thrown before any field
	 * changes. A missing app name or version becomes "Unknown".
	 */
	public void init(ConversionController theConversionController, AnalyticsPoster theAnalyticsPoster) {
		if (theConversionController == null) {
			throw new IllegalArgumentException("Conversion controller not supplied");
		}
		
		if (theAnalyticsPoster == null) {
			throw new IllegalArgumentException("No analytics poster supplied");
		}
		
		appName = DeviceUtils.getApplicationName(context);
		
		if (appName == null) {
			appName = "Unknown";
		}
		
		appVersion = DeviceUtils.getApplicationVersion(context);
		
		if (appVersion == null) {
			appVersion = "Unknown";
		}
		
		this.analyticsPoster = theAnalyticsPoster;
		conversionController = theConversionController;
	}
	
	public boolean isActivatedByOfferConfig(OfferConfig theOffersConfig) {
		
		// Only the conversion stream flag matters; the other streams in the config have no effect
		// here.
		return theOffersConfig.telemetryStreamsConversionEnabled();
	}
	
	@Override
	public void flushEvents() {
	}
	
	public void logActivateEventForOffer(Offer theOffer, int theTilePosition) {
		// not used for conversion
	}
	
	public void logAdvertisingIdAvailabilityEvent() {
		// not used for conversion
	}
	
	@Background
	public void logAppstoreOpenEventForOffer(Offer theOffer, int theTilePosition) {
		
		// The advertising id lookup happens inside the background method, off the calling thread.
		String advertisingId = uuidUtils.advertisingIdentifier();
		
		if (advertisingId == null) {
			OffersLog.w("Offers", "Advertising id unavailable for conversion");
			
			return;
		}
		
		OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + theOffer.getName() + "][target " + theOffer.getTargetBundleId() + "][id " + advertisingId + "][appName " + appName + "]");
		
		// The debug line above has already printed the bundle id; a null or empty one stops the
		// post here.
		if (theOffer.getTargetBundleId() == null || theOffer.getTargetBundleId().isEmpty()) {
			OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + theOffer + "]");
			
			return;
		}
		
		CallbackContainer<String> container = new CallbackContainer<String>();
		
		// The container is read as soon as this call returns, so the code relies on postStoreEvent
		// filling it in before it returns.
		conversionController.postStoreEvent(container, advertisingId, appName, theOffer.getTargetBundleId());
		
		if (container.getSuccess()) {
			OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
		}
		else {
			OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + container.getReason() + "]");
		}
	}
	
	public void logCloseEventForGUI() {
		// not used for conversion
	}	
	
	public void logCloseEventForOffer(Offer theOffer, int theTilePosition) {
		// not used for conversion
	}
	
	public void logDiplayEventForGUI() {
		// not used for conversion
	}
	
	public void logDisplayEventForOffer(Offer theOffer, int theTilePosition) {
		// not used for conversion
	}
	
	public void logEmbedActivateForFacebook() {
		// not used for conversion
	}
	
	public void logEmbedActivateForGameId(String theGameId) {
		// not used for conversion
	}
	
	public void logEmbedActivateForTwitter() {
		// not used for conversion
	}
	
	public void logEmbedActivateForUrl(String theUrl) {
		// not used for conversion
	}

	public void logEmbedCloseForUrl(String theUrl) {
		// not used for conversion
	}

	public void logEmbedOpenForUrl(String theUrl) {
		// not used for conversion
	}
	
	public void logInterstitialClickThruEventForOffer(Offer theOffer) {
		// not used for conversion
	}
	
	public void logInterstitialCloseEventForOffer(Offer theOffer) {
		// not used for conversion
	}
	
	public void logInterstitialOpenEventForOffer(Offer theOffer) {
		// not used for conversion
	}
	
	public void logPurchaseConversionEventWithSourceId(String theSourceId) {
		// not used for conversion
	}
	
	public void logReleaseEventForOffer(Offer theOffer, int theTilePosition) {
		// not used for conversion
	}
	
	@Background
	public void logSessionStartEvent() {
		
		String advertisingId = uuidUtils.advertisingIdentifier();
		
		if (advertisingId == null) {
			OffersLog.w("Offers", "Advertising id unavailable for conversion");
			
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to false, so a missing preferences file or key means the start event has not
		// been sent yet.
		boolean addedStartEvent = prefs.getBoolean(PREFS_KEY_START, false);
		
		if (addedStartEvent) {
			// don't do it again
			return;
		}
		
		OffersLog.d("Offers", "Conversion - posting session start event [app " + appName + "]");

		CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();
		
		conversionController.postStartEvent(container, advertisingId, appName);
		
		// On failure no flag is written, so the next session start tries again.
		if (!container.getSuccess()) {
			OffersLog.e("Offers", "Conversion - failed to post session start [err " + container.getReason() + "]");
		}
		else {
			
			OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + (container.getResult() != null) + "]");
			
			// all good, note it for next time
			setPrefsOnUiThread(PREFS_KEY_START, true);
			
			// A non-null result marks a conversion. Its source id goes out through
			// analyticsPoster, which here is the proxy, so every active poster sees it.
			if (container.getResult() != null) {
				analyticsPoster.logPurchaseConversionEventWithSourceId(container.getResult().getSourceId());
			}
		}
	}
	
	public void logWebpageOpenEventForOffer(Offer theOffer, int theTilePosition) {
		// not used for conversion
	}
	
	/**
	 * Writes on the calling thread, which for logSessionStartEvent is the background thread.
	 * commit blocks until the value is stored, and its boolean result is not checked.
	 */
	public void setPrefsOnUiThread(String name, boolean theVal) {
		
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(name, theVal);
		editor.commit();
	
		OffersLog.d("Offers", "Conversion - Saved prefs [" + name + " / " + theVal + "]");
	}
}
