/*
 * Downloads the offer data with a blocking GET built from the params that initWithConfig stores;
 * initWithConfig must be called first, because startDownload reads the params with no check. The
 * outcome goes to the latest non-null listener, on whichever thread runs startDownload. A non-200
 * code or an IOException, which includes JSON that Jackson cannot parse, ends in
 * offerDataDownloadFailed. A parsed body ends in offerDataDownloaded with caching allowed.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Implementation of {@link OfferDataController}: GET &lt;baseUrl&gt;/offers with the download
 * params as the query, and the JSON body read into an {@link OfferData}.
 */
@EBean
public class OfferDataControllerImpl implements OfferDataController {

	private static final String TAG = "Offers";

	private OfferDataDownloadParams params;
	private OfferDataControllerListener listener;

	@Override
	public void initWithConfig(OfferDataDownloadParams params, OfferDataControllerListener listener) {
		this.params = params;
		this.listener = listener;
	}

	@Background
	@Override
	public void startDownload(OfferDataControllerListener listener) {

		// A null argument keeps the listener given to initWithConfig.
		if (listener != null) {
			this.listener = listener;
		}

		OfferData offerData;

		try {
			URL url = new URL(params.baseUrl + "/offers?" + query());
			OffersLog.d(TAG, "Downloading offer data [URL " + url + "]");

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				int code = connection.getResponseCode();
				// Any code other than 200 is reported as "HTTP <code>", and the body is not read.
				if (code != HttpURLConnection.HTTP_OK) {
					this.listener.offerDataDownloadFailed("HTTP " + code);
					return;
				}
				InputStream in = connection.getInputStream();
				try {
					offerData = new ObjectMapper().readValue(in, OfferData.class);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			this.listener.offerDataDownloadFailed(e.toString());
			return;
		}

		// This line is reached only with a parsed body. It runs outside the try, so an exception
		// thrown by the listener is not reported as a download failure.
		this.listener.offerDataDownloaded(offerData, true);
	}

	/**
	 * Joins the non-null name=value pairs with '&' in the fixed order below, and URL-encodes each
	 * value in the default charset. For example, sdk "1.0" and store "AMAZON" with every other
	 * value null give "sdk=1.0&store=AMAZON". With every value null the result is empty.
	 */
	private String query() throws IOException {
		String[][] pairs = {
				{"sdk", params.sdk},
				{"screenSize", params.screenSize},
				{"bundleId", params.bundleId},
				{"uname", params.uname},
				{"userId", params.userId},
				{"store", params.store},
				{"countryCode", params.countryCode}};

		StringBuilder query = new StringBuilder();
		for (String[] pair : pairs) {
			// Parameters without a value, such as an unknown country, are left out
			if (pair[1] != null) {
				query.append(query.length() == 0 ? "" : "&").append(pair[0]).append('=')
						.append(URLEncoder.encode(pair[1], Config.DEFAULT_CHARSET));
			}
		}
		return query.toString();
	}
}
