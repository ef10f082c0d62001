package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 * Obtains the offer data and the offers' images, from the cache or the offers server.
 */
public interface OfferDownloadController {

	/**
	 * Told on the UI thread of what the download brings.
	 */
	interface OfferDownloadControllerListener {

		/** A new config, or null when only a redraw is asked for. */
		void OfferDataUpdatedWithConfig(OfferConfig config);

		/** An offer whose image is ready. */
		void OfferDownloaded(Offer offer);

		void OfferDownloadControllerFailed(String reason);
	}

	void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);

	/**
	 * @return the config of the current offer data, null until some arrives
	 */
	OfferConfig getCurrentOfferConfig();
}
