package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;

/**
 * What an offer data download asks the offers server with.
 */
public class OfferDataDownloadParams {

	public String baseUrl;
	public String sdk;
	public String screenSize;
	public String bundleId;
	public String uname;
	public String userId;
	/** Null when no country is known yet. */
	public String countryCode;
	/** The StoreType's name. */
	public String store;

	public void setStoreType(OfferSession.StoreType storeType) {
		this.store = storeType.name();
	}
}
