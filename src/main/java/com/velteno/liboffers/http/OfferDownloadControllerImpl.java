package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link OfferDownloadController}
 * 
 */

@EBean
public class OfferDownloadControllerImpl implements OfferDataController.OfferDataControllerListener, OfferDownloadController, OfferImageDataClient.OfferImageDataClientResultHandler {

	private static final String TAG							= "Offers";
	/**
	 * Retries after the first failure. 2 means at most three attempts per startDownload, since
	 * retriesTried is reset there.
	 */
	private static final int NUM_RETRIES					= 2;
	private static final String PREFS_NAME 					= "OfferDownloadController";
	private static final String PREFS_KEY_COUNTRY_CODE 		= "countryCode";
	private static final String PREFS_KEY_USERID 		= "UserId";
	/**
	 * Cache key for the whole OfferData. Single offers are cached under their id strings instead.
	 */
	private static final String OFFER_DATA_CACHE_ID			= "offerdata";

	@RootContext
	Context context;

	@Bean
	UuidUtils uuidUtils;

	@Bean(OfferImageDataClientImpl.class)
	OfferImageDataClient offerImageDataClient;

	@Bean
	Cache cache;

	@Bean(OfferDataControllerImpl.class)
	OfferDataController offerDataController;

	/**
	 * Starts as an empty reference so the listener.get() checks hold before startDownload. Being
	 * weak, it does not keep the listener alive, and callbacks are dropped once it is collected.
	 */
	private WeakReference<OfferDownloadController.OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadController.OfferDownloadControllerListener>(null);

	private OfferData offerData;
	String countryCode;
	int retriesTried;
	String baseUrl;
	OfferSession.StoreType storeType;

	/**
	 * Reorders the offers in the given data using the list provider for its rotation algorithm
	 * 
	 * @param offerData the data to shuffle
	 */
	void shuffleOfferDataWithListProvider(OfferData offerData) {

		if (offerData == null) {
			throw new IllegalArgumentException("No offerData provided");
		}

		// Requires a non-null OfferConfig. The provider's order then replaces the offer list.
		OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(
				offerData.getOfferConfig().getDecodedRotationAlgorithm());

		if (provider == null) {
			throw new IllegalStateException("Didn't get a provider");
		}

		provider.initWithOffers(offerData.getOffers());
		offerData.setOffers(provider.getOffers());
	}


	/**
	 * Start the download process.  Offer data is taken from memory or the cache if available,
	 * otherwise it is downloaded.  Failed downloads are retried by the controller.
	 * 
	 * @param baseUrl the base URL of the offers server
	 * @param storeType the store type
	 * @param listener the listener to report to
	 * @throws IllegalArgumentException on a bad baseUrl or null listener
	 */
	@Override
	public void startDownload(String baseUrl,
			OfferSession.StoreType storeType,
			OfferDownloadController.OfferDownloadControllerListener listener) {

		if (baseUrl == null || baseUrl.isEmpty()) {
			throw new IllegalArgumentException("Bad baseUrl");
		}

		if (listener == null) {
			throw new IllegalArgumentException("Null listener");
		}

		// Hold the listener as a weak reference
		this.listener = new WeakReference<OfferDownloadController.OfferDownloadControllerListener>(listener);

		// Reset the number of retries
		this.retriesTried = 0;

		// Kept for retries, which reuse them from offerDataDownloadFailed.
		this.baseUrl = baseUrl;
		this.storeType = storeType;

		// With data already in memory, the new listener is stored but gets no callback here.
		if (this.offerData == null) {

			// No data yet, so try to obtain some from the cache
			OfferData offerData = this.getOfferDataFromCache();

			if (offerData == null) { 

				// Still haven't got data, so download
				OffersLog.d(TAG, "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");

				// Note that this will be an async call returning immediately
				doDownloadOfferData(baseUrl, storeType);

			} else {

				// Got the data from the cache - no need to write back to the cache again..
				OffersLog.d(TAG, "Found the OfferData in the cache [OfferData " + offerData + "]");
				// In the generated subclass this call is posted to the UI thread, so even a cache
				// hit reaches the listener asynchronously.
				this.offerDataDownloaded(offerData, false);
			}

		} else {

			// Already got data
			OffersLog.d(TAG, "Already got data on startDownload() [controller " + this + "]");
		}
	}

	/*
	 * Helper: Used to remove offer types we are not ready to display or handle yet.
	 * 
	 * @param offers
	 */
	void stripOfferListForUnsupportedOfferTypes(List<Offer> offers) {

		if (offers == null || offers.isEmpty()) {
			return;
		}

		Offer anOffer;

		// Edits the caller's list in place. Removal goes through the iterator because
		// offers.remove() inside the loop would throw ConcurrentModificationException.
		for (Iterator<Offer> iter = offers.iterator();
				iter.hasNext();) {

			anOffer = iter.next();

			switch (anOffer.getOfferType()) {
			case OFFER_TYPE_INTERSTITIAL:
			case OFFER_TYPE_UNKNOWN:
			case OFFER_TYPE_SAMSUNG:
				iter.remove();
				break;
			default:
				break;
			}
		}
	}

	/*
	 * 
	 * OfferDataController.OfferDataControllerListener impl
	 * 
	 */

	/** see {@link OfferDataController.OfferDataControllerListener} */
	@UiThread
	@Override
	public void offerDataDownloaded(OfferData offerData, boolean canUseCache) {

		OffersLog.d(TAG, "Download of offer data succeeded - " + offerData);

		// Order matters here. Unsupported types are stripped before the cache write so they are
		// never stored. The list is shuffled before image downloads so those start in the shuffled
		// order.
		this.offerData = offerData;

		// Strip out unsupported offer types
		this.stripOfferListForUnsupportedOfferTypes(this.offerData.getOffers());

		if (canUseCache == true) {  
			cache.replaceCacheItemForId(OFFER_DATA_CACHE_ID, this.offerData, this.offerData.getOfferConfig().defaultExpiryDate());
		}

		// Update the required country prefs
		setCountryCodeInPrefs(this.offerData.getOfferConfig().getCountryCode());

		// Shuffle the list with a provider
		this.shuffleOfferDataWithListProvider(this.offerData);

		// Kick off the download of image data (if any isn't cached)
		this.downloadImageDataForOffersIfNeeded();

		if (listener.get() != null) {
			// Passes the same OfferData just stored, already stripped and shuffled.
			listener.get().OfferDataUpdatedWithConfig(offerData.getOfferConfig());
		}

		return;
	}

	@UiThread
	@Override
	public void offerDataDownloadFailed(String reason) {

		OffersLog.e(TAG, "Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]");

		// The listener hears about every failed attempt, including ones retried below, so it can
		// see up to three failures per startDownload.
		if (listener.get() != null) {

			listener.get().OfferDownloadControllerFailed("Failed to download offer data [reason " + reason + "][tried " + retriesTried + "]");
		}

		if (retriesTried < NUM_RETRIES) {

			retriesTried++;
			OffersLog.d(TAG, "Retrying download...");
			doDownloadOfferData(baseUrl, storeType);
		}

		return;
	}

	/*
	 * 
	 * OfferImageDataClientResultHandler impl
	 * 
	 */

	/** see {@link OfferImageDataClient.OfferImageDataClientResultHandler} */
	@Override
	public void downloadFinished(boolean success, Offer offer, boolean canUseCache) {

		//
		// Update the media data for the offer in the list
		//
		if (offer.getBitmapData() != null) {

			// Success is judged by the bitmap being present; the success flag is not read.
			OffersLog.d(TAG, "Image download finished [URL " + offer.getImage() + "]");

			// canUseCache is false for offers that came from the cache, so they are not written
			// back.
			if (canUseCache == true) {
				cache.replaceCacheItemForId(offer.getId().toString(), offer, offer.defaultExpiryDate());
			}

			if (listener.get() != null) {
				listener.get().OfferDownloaded(offer);
			}

			// Also tell the listener to redraw
			if (listener.get() != null) {
				// A null config asks only for a redraw. Each finished image triggers one.
				listener.get().OfferDataUpdatedWithConfig(null);
			}

		} else {
			OffersLog.e(TAG, "Failed to download image [URL " + offer.getImage() + "]");
		}

		return;
	}

	/** see {@link OfferDownloadController} */
	@Override
	public OfferConfig getCurrentOfferConfig() {
		// Null until the first data arrives.
		return this.offerData == null ? null : this.offerData.getOfferConfig();
	}

	/*
	 * 
	 * Utils
	 * 
	 */

	/** see {@link OfferDownloadController} */
	@Background
	public void  doDownloadOfferData(String baseUrl, OfferSession.StoreType storeType) {

		// Runs on a background thread in the generated subclass.
		String bundle = DeviceUtils.getApplicationName(context);

		OfferDataDownloadParams config = new OfferDataDownloadParams();
		config.baseUrl = baseUrl;
		config.sdk = Config.getCombinedSDKAndAPIString();
		config.screenSize = DeviceUtils.screenBoundsString(context);
		config.bundleId = bundle;
		config.uname = DeviceUtils.deviceUname(context);
		config.userId = this.getUuid();
		config.setStoreType(storeType);
		// May be null on first run, before any downloaded config has stored a country code.
		config.countryCode = this.countryCodeFromPrefs();

		// Don't bother giving the controller anything to talk back to
		offerDataController.initWithConfig(config, null);
		// Results come back through the OfferDataControllerListener methods of this object.
		offerDataController.startDownload(this);
	}

	private void downloadImageDataForOffersIfNeeded() {

		Offer anOffer;
		Offer cachedOffer;

		if (offerData == null) {
			throw new IllegalStateException("No this.offerData");
		}

		if (this.offerData.getOffers() != null) {

			List<Offer> offers = this.offerData.getOffers();

			for (Iterator<Offer> iter = offers.iterator();
					iter.hasNext();) {

				anOffer = iter.next();

				// Looked up by the same id string that downloadFinished writes under.
				cachedOffer = this.getOfferItemFromCache(anOffer.getId().toString());
				if (cachedOffer == null) {

					// Not in the cache, so kick off a process to download the asset data for the offer
					OffersLog.d(TAG, "Starting image data download [URL " + anOffer.getImage() + "]");
					offerImageDataClient.downloadImageDataForOffer(anOffer, this);

				} else {

					// Found the offer in the cache, so report the cached one as downloaded
					OffersLog.d(TAG, "Found the offer in the cache [offer " + anOffer + "]");

					// Reported synchronously, while uncached offers finish later from the image
					// client.
					this.downloadFinished(true, 
							cachedOffer,
							false);
				}
			}
		}

		return;
	}

	/**
	 * <code>getUuid</code> gets the UUID from the cache.  If there is none,
	 * a new one is generated and stored in the cache.
	 * 
	 * @return the uuid
	 */
	private String getUuid(){

		String uuid = null;

		// Get a UUID from the cache if possible
		try {

			// Any cache error, including a ClassCastException from a non-String entry, is
			// swallowed and handled like a miss.
			Object cacheItem = cache.getCacheItemForId(PREFS_KEY_USERID);
			if (cacheItem != null) {
				uuid = (String)cacheItem;
			}

		} catch (Throwable e) {}

		// Obtain a new one if required.  Drop it in the cache if possible
		if (uuid != null) {

			// Used the one from the cache
			OffersLog.d(TAG, "Using UUID from cache: " + uuid);

		} else {

			// Generate a new one
			uuid = uuidUtils.generateUuid();
			if (uuid == null) {
				// The only failure that leaves this method, since cache write errors below are
				// ignored.
				throw new IllegalStateException("Failed to obtain UUID");
			}

			// Push to the cache, ignore errors
			try {
				cache.replaceCacheItemForId(PREFS_KEY_USERID, uuid, uuidUtils.defaultUUIDExpiryDate());
			} catch (Throwable e) {}

			OffersLog.d(TAG, "Using new UUID: " + uuid);
		}

		return uuid;
	}

	/**
	 * The country code is read from the shared preferences the first time it is needed
	 * @return country
	 */
	private String countryCodeFromPrefs() {

		// Memoised only once non-null, so a missing value is looked up in the prefs again on each
		// call.
		if (this.countryCode == null) {

			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(PREFS_KEY_COUNTRY_CODE)) {

				this.countryCode = prefs.getString(PREFS_KEY_COUNTRY_CODE, null);

			} else {

				this.countryCode = null;
			}
		}

		return this.countryCode;
	}

	private void setCountryCodeInPrefs(String countryCode) {

		this.countryCode = countryCode;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A null code removes the key, as SharedPreferences.Editor treats a null value as a
		// removal.
		editor.putString(PREFS_KEY_COUNTRY_CODE, countryCode);
		// commit() writes synchronously on the calling thread, which is the UI thread when reached
		// from offerDataDownloaded.
		editor.commit();

		return;
	}

	/*
	 * Helper: Get the cached offer data
	 * 
	 * @return the cached offer data
	 */
	private OfferData getOfferDataFromCache() {

		OfferData offerData = null;
		Object cacheItem = null;

		// Get the data from the cache - if any
		try {

			cacheItem = cache.getCacheItemForId(OFFER_DATA_CACHE_ID);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Exception occured when trying to retrieve offer data from cache: " + e);
		}

		// Do our best, but ignore exceptions
		if (cacheItem != null) {
			try {

				if (cacheItem instanceof OfferData) {
					offerData = (OfferData)cacheItem;
				}

			} catch (Exception e) {}

			if (offerData != null) {
				// Entries lacking a config or an offer list count as a miss and force a download.
				if ((offerData.getOfferConfig() == null) ||
						(offerData.getOffers() == null)) {

					offerData = null;
				}
			}

		}

		return offerData;
	}

	/*
	 * Helper: Get the cached offer item (with image data)
	 * 
	 * @param offerId The ID for the offer to retrieve
	 * @return the cached offer
	 */
	private Offer getOfferItemFromCache(String offerId) {

		Offer offer = null;
		Object cacheItem = null;

		// Get the data from the cache - if any
		try {

			cacheItem = cache.getCacheItemForId(offerId);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Exception occured when trying to retrieve offer item from cache: " + e);
		}

		// Do our best, but ignore exceptions
		if (cacheItem != null) {
			try {

				// Items of any other type are treated as absent.
				if (cacheItem instanceof Offer) {
					offer = (Offer)cacheItem;
				}

			} catch (Exception e) {}

			if (offer == null) {
				return null;

			} else {
				return offer;
			}
		}

		return offer;
	}
}
