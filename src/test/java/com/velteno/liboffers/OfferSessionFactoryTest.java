/*
 * Checks that OfferSessionFactory.getInstance refuses a null listener, an empty theme and a null
 * theme with IllegalArgumentException.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferSessionFactoryTest extends OffersTestSupport {

	@Test
	public void aNullListenerOrAnEmptyThemeIsRefused() {
		assertThrows(IllegalArgumentException.class, () ->
				OfferSessionFactory.getInstance(null, "universal", OfferSession.StoreType.GOOGLE_PLAY, app()));
		assertThrows(IllegalArgumentException.class, () ->
				OfferSessionFactory.getInstance(listener, "", OfferSession.StoreType.GOOGLE_PLAY, app()));
		assertThrows(IllegalArgumentException.class, () ->
				OfferSessionFactory.getInstance(listener, null, OfferSession.StoreType.GOOGLE_PLAY, app()));
		// The server's request log is empty, so each refusal came before the library asked for any
		// offers.
		assertTrue("nothing was downloaded", server.requests().isEmpty());
	}
}
