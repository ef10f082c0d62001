package com.velteno.liboffers;

import android.content.Context;

/**
 * The entry point for Java apps.
 */
public class OfferSessionFactory {

	private OfferSessionFactory() {}

	/**
	 * Creates an offers session, which starts downloading the offers at once.
	 *
	 * @throws IllegalArgumentException on a null listener or a null or empty theme
	 */
	public static OfferSession getInstance(OfferSessionListener listener, String theme,
			OfferSession.StoreType storeType, Context context) throws IllegalArgumentException {
		return new OfferSessionImpl(listener, theme, storeType, context);
	}
}
