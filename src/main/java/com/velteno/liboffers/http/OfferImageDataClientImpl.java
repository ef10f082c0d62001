/*
 * Fetches an offer's image with a blocking GET and stores the whole body as the offer's bitmap
 * bytes, then reports through downloadFinished. The hop to the UI thread comes from the subclass
 * that overrides downloadFinished. A failure is only logged, and the handler is told of failure as
 * well as success.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implementation of {@link OfferImageDataClient}: GET of the offer's image URL.
 */
@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {

	private static final String TAG = "Offers";

	@Background
	@Override
	public void downloadImageDataForOffer(Offer offer, OfferImageDataClientResultHandler handler) {

		boolean success = false;

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(offer.getImage()).openConnection();
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// A non-200 code becomes an IOException, so it takes the same logged-failure
					// path as a network error.
					throw new IOException("HTTP " + code);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the stream; the
					// whole image is held in memory.
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				offer.setBitmapData(bytes.toByteArray());
				// success turns true only after the bytes are stored, so a failed read leaves the
				// offer's bitmap data untouched.
				success = true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			OffersLog.e(TAG, "Image download failed [URL " + offer.getImage() + "][" + e + "]");
		}

		downloadFinished(handler, success, offer);
	}

	@UiThread
	void downloadFinished(OfferImageDataClientResultHandler handler, boolean success, Offer offer) {
		// Caching is allowed for every outcome, failed downloads included.
		handler.downloadFinished(success, offer, true);
	}
}
