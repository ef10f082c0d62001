package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;

/**
 * Downloads offers' images.
 */
public interface OfferImageDataClient {

	interface OfferImageDataClientResultHandler {

		/**
		 * Called on the UI thread. On success the offer holds the image's bytes.
		 *
		 * @param canUseCache whether the offer may be written to the cache
		 */
		void downloadFinished(boolean success, Offer offer, boolean canUseCache);
	}

	/**
	 * Downloads the offer's image in the background into its bitmap data.
	 */
	void downloadImageDataForOffer(Offer offer, OfferImageDataClientResultHandler handler);
}
