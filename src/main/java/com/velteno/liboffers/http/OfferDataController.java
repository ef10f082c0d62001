package com.velteno.liboffers.http;

import com.velteno.liboffers.model.OfferData;

/**
 * Downloads the offer data from the offers server.
 */
public interface OfferDataController {

	interface OfferDataControllerListener {

		/**
		 * @param canUseCache whether the data may be written to the cache
		 */
		void offerDataDownloaded(OfferData offerData, boolean canUseCache);

		void offerDataDownloadFailed(String reason);
	}

	/**
	 * @param listener told of the outcome unless startDownload is given another; may be null
	 */
	void initWithConfig(OfferDataDownloadParams params, OfferDataControllerListener listener);

	/**
	 * Downloads in the background and tells the listener of the outcome.
	 */
	void startDownload(OfferDataControllerListener listener);
}
