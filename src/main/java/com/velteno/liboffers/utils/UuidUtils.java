package com.velteno.liboffers.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.Date;
import java.util.UUID;

/**
 * The ids that the library sends: its own user id and the Google advertising id.
 */
@EBean
public class UuidUtils {

	// 10 years
	private static final long UUID_EXPIRATION_TIME_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000;

	@RootContext
	Context context;

	/**
	 * @return a new random UUID string
	 */
	public String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @return the date until which a generated user id is kept
	 */
	public Date defaultUUIDExpiryDate() {
		return new Date(System.currentTimeMillis() + UUID_EXPIRATION_TIME_MILLIS);
	}

	/**
	 * Blocks while it asks Google Play services, so it must not be called on the UI thread.
	 *
	 * @return the advertising id, or null when it can't be had
	 */
	public String advertisingIdentifier() {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			OffersLog.w("Offers", "Advertising id unavailable: " + e);
			return null;
		}
	}
}
