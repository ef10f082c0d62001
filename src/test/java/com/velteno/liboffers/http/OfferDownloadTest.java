/*
 * Drives the offer download path against the test server: a session's first download, a later
 * session's reuse of cached data, images and user id, retries of failed requests, and the Cache's
 * expiry rules across a rebuild of its single instance. The helpers pick the offers server's
 * requests out of the server's log by host and path, and read one query parameter from a request.
 */
package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.AnnotationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class OfferDownloadTest extends OffersTestSupport {

	private static final long HOUR = 3600000L;

	@Test
	public void theSessionGetsTheSupportedOffersWithTheirImages() throws Exception {
		// openSessionWithOffers returns only once three offers remain to display, so the loop
		// below walks the full list.
		openSessionWithOffers();

		TreeSet<String> types = new TreeSet<String>();
		ArrayList<String> seen = new ArrayList<String>();
		// Passing the ids already seen makes nextOfferDataFromListUsingFilter return an offer not
		// yet seen each time, until it returns null and the loop ends.
		for (Offer offer; (offer = privateSession().nextOfferDataFromListUsingFilter(seen)) != null;) {
			seen.add(offer.getId().toString());
			types.add(offer.getType());
			assertTrue(offer.getPurgableBitmap().getWidth() > 0);
		}
		// The TreeSet sorts the types, so the string does not depend on the rotation order; no
		// samsung offer is listed, and its image was never asked for.
		assertEquals("[amazon, googleplay, weblink]", types.toString());
		assertEquals("GB", privateSession().getOfferConfig().getCountryCode());
		// The country code from the download is also kept in the OfferDownloadController
		// preferences file.
		assertEquals("GB", app().getSharedPreferences("OfferDownloadController", 0).getString("countryCode", null));
		assertFalse(server.requests().toString().contains("samsung.png"));
	}

	@Test
	public void aLaterSessionTakesDataImagesAndUserIdFromTheCache() throws Exception {
		openSessionWithOffers();
		// The first logged request carries the user id, kept here to compare with the download
		// made after the data expires.
		String userId = query(server.requests().get(0), "userId");
		session.closeSession();
		// A new server starts with an empty request log, so the checks below count only the next
		// session's requests.
		server = standin.StandInServer.start();

		openSessionWithOffers();
		assertTrue("nothing asked of the offers server: " + server.requests(), offersServerRequests("/").isEmpty());
		session.closeSession();

		// Once the offer data (kept 30 minutes) has expired, it is downloaded again, with the
		// same user id; the offers' images (kept 4 hours) still come from the cache
		Cache_.getInstance_(app()).clearCacheOfAllItemsExpiringBefore(new Date(System.currentTimeMillis() + HOUR));
		openSessionWithOffers();
		assertEquals("the offers alone: " + offersServerRequests("/"), 1, offersServerRequests("/").size());
		assertEquals(userId, query(offersServerRequests("/").get(0), "userId"));
		assertEquals("GB", query(offersServerRequests("/").get(0), "countryCode"));
	}

	@Test
	public void failedDownloadsAreReportedAndTriedTwiceMore() throws Exception {
		final List<String> failures = new CopyOnWriteArrayList<String>();
		final List<OfferConfig> configs = new CopyOnWriteArrayList<OfferConfig>();
		OfferDownloadController.OfferDownloadControllerListener downloadListener = new OfferDownloadController.OfferDownloadControllerListener() {
			@Override public void OfferDataUpdatedWithConfig(OfferConfig config) { if (config != null) configs.add(config); }
			@Override public void OfferDownloaded(Offer offer) {}
			@Override public void OfferDownloadControllerFailed(String reason) { failures.add(reason); }
		};

		// The first two offers requests answer HTTP 500; each failure is reported to the listener
		// and the third try delivers the one config.
		server.failOffersRequests(2);
		OfferDownloadControllerImpl_.getInstance_(app()).startDownload("http://offers-server.example", OfferSession.StoreType.GOOGLE_PLAY, downloadListener);
		EngineHost.runUntil("the third try's data", () -> !configs.isEmpty());
		assertEquals(2, failures.size());
		assertTrue(failures.get(0), failures.get(0).contains("HTTP 500"));

		failures.clear();
		// Clearing items that expire within the hour drops the cached offer data, so the next
		// startDownload must ask the server again.
		Cache_.getInstance_(app()).clearCacheOfAllItemsExpiringBefore(new Date(System.currentTimeMillis() + HOUR));
		server = standin.StandInServer.start();
		// Four failing answers are more than the three tries, so three failures are reported and
		// no config arrives.
		server.failOffersRequests(4);
		OfferDownloadControllerImpl_.getInstance_(app()).startDownload("http://offers-server.example", OfferSession.StoreType.GOOGLE_PLAY, downloadListener);
		EngineHost.runUntil("three failures", () -> failures.size() == 3);
		// Waiting in real time and then running the looper gives a delayed fourth try time to
		// appear before the requests are counted.
		Thread.sleep(300);
		EngineHost.runFor(100);
		assertEquals("no fourth try", 3, offersServerRequests("/offers").size());
		assertEquals("only the first download's config", 1, configs.size());
	}

	@Test
	public void cachedItemsLastUntilTheyExpireAcrossARestart() {
		Cache cache = Cache_.getInstance_(app());
		cache.replaceCacheItemForId("kept", "first", new Date(System.currentTimeMillis() + HOUR));
		// Replacing under the same id overwrites, so "kept" now holds "second".
		cache.replaceCacheItemForId("kept", "second", new Date(System.currentTimeMillis() + HOUR));
		// An item whose expiry has already passed reads as null, as does an id never stored.
		cache.replaceCacheItemForId("expired", "old", new Date(System.currentTimeMillis() - 1));
		assertNull(cache.getCacheItemForId("expired"));
		assertNull(cache.getCacheItemForId("absent"));

		// Nulling Cache_'s static instance makes getInstance_ build a new Cache, which still
		// returns "second": stored items outlive the object that stored them.
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(cache, Cache_.class);
		Cache restarted = Cache_.getInstance_(app());
		assertEquals("second", restarted.getCacheItemForId("kept"));

		// "kept" expires one hour after it was stored: clearing what expires before half an hour
		// keeps it, and clearing what expires before two hours removes it.
		restarted.clearCacheOfAllItemsExpiringBefore(new Date(System.currentTimeMillis() + HOUR / 2));
		assertNotNull(restarted.getCacheItemForId("kept"));
		restarted.clearCacheOfAllItemsExpiringBefore(new Date(System.currentTimeMillis() + 2 * HOUR));
		assertNull(restarted.getCacheItemForId("kept"));
	}

	/**
	 * Requests to the offers server whose path starts with pathStart; "/" matches all of them and
	 * "/offers" only the offers data requests.
	 */
	private List<URI> offersServerRequests(String pathStart) {
		List<URI> requests = new ArrayList<URI>();
		for (URI request : server.requests()) {
			if (request.getHost().equals("offers-server.example") && request.getPath().startsWith(pathStart)) {
				requests.add(request);
			}
		}
		return requests;
	}

	private static String query(URI request, String name) {
		// Returns the text after "name=" in the first pair that starts with it, from the decoded
		// query split on "&", or null when no pair matches.
		for (String pair : request.getQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}
}
