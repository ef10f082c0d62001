/*
 * Robolectric tests of the library's telemetry: conversion-tracker requests for session starts,
 * store opens and conversions, and analytics hits with their custom dimensions for offer,
 * conversion and embed events. Tests read what reached the server through server.requests() and
 * the logged hits through hits(), polling with EngineHost.runUntil wherever the work runs in the
 * background. The telemetry streams string in OfferConfig picks which posters send anything.
 * Failures are produced by sending HTTP through a proxy port with nothing listening, which the
 * next StandInServer.start() undoes.
 */
package com.velteno.liboffers.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.R;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import standin.EngineHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest extends OffersTestSupport {

	/**
	 * The test app's package, used as the bundle id in both conversion URLs and analytics hits.
	 */
	private static final String APP = "com.velteno.liboffers";

	private String advertisingId() throws Exception {
		return AdvertisingIdClient.getAdvertisingIdInfo(app()).getId();
	}

	/**
	 * Matches against the text of the whole request list, so any single recorded request
	 * containing the text is enough.
	 */
	private boolean trackerAsked(String text) {
		return server.requests().toString().contains(text);
	}

	/** Makes the servers unreachable until the next StandInServer.start(), which each test begins with. */
	private static void proxyToClosedPort() throws IOException {
		// Port 0 lets the system pick a free port, and the try block closes the socket at once, so
		// nothing listens on the port given as the proxy.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/**
	 * The account and game name are fixed, so "Game" appears as &cd1 in the hits these configs
	 * produce.
	 */
	private static OfferConfig config(String streams) {
		OfferConfig config = new OfferConfig();
		config.setTelemetryStreams(streams);
		config.setGoogleAccount("UA-1");
		config.setGameName("Game");
		return config;
	}

	@Test
	public void theConfigTurnsThePostersOnAndTheSessionStartIsLogged() throws Exception {
		openSessionWithOffers();

		String id = advertisingId();
		EngineHost.runUntil("the start event", () -> trackerAsked("startEvent?trackingId=" + id + "&targetBundleId=" + APP));
		EngineHost.runUntil("the advertising id hits", () -> hits("/user/availability/advertisingid/true").size() == 2);
	}

	@Test
	public void theUiEventsReachTheTrackerWithTheirDimensions() throws Exception {
		openSessionWithOffers();
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.TOP_LEFT, OfferSession.OffersFrameInterval.FRAME_INTERVAL_1);
		// The corner button, then overlay child 2, then the overlay itself are clicked; the counts
		// below only look at hits carrying &cd8=2, the second tile.
		activity.findViewById(R.id.offers_corner_button).performClick();
		((android.view.ViewGroup) activity.findViewById(R.id.offers_overlay)).getChildAt(2).performClick();
		activity.findViewById(R.id.offers_overlay).performClick();

		// Each of the four events must leave exactly two hits for the second tile: a screenview
		// and an event.
		for (String event : new String[] {"release", "display", "activate", "close"}) {
			int forSecondTile = 0;
			for (String hit : hits("&aid=" + APP + ", &an=Example Game, &cd=/offer/" + event + "/")) {
				if (hit.contains("&cd8=2,")) {
					forSecondTile++;
					assertTrue(hit, hit.matches(".*&cd1=Example Game, &cd10=" + event
							+ ", &cd11=offer, &cd4=offers-2.5-433, &cd7=\\w+\\.png, &cd8=2, &cd9=[\\w ]+, .*"));
					// && binds tighter than ||, so a hit passes if it is a screenview, or if it is
					// an event with this action, category offer and value 2.
					assertTrue(hit, hit.contains("&t=screenview") || hit.contains("&ea=" + event + ", &ec=offer") && hit.contains("&ev=2"));
				}
			}
			assertEquals(event + ": a page view and an event", 2, forSecondTile);
		}
	}

	@Test
	public void openingAStoreOfferPostsAStoreEvent() throws Exception {
		openSessionWithOffers();
		// Activating the first googleplay offer must produce both a conversion-tracker store
		// event, with this app as source and com.example.puzzle as target, and one appstoreopen
		// hit.
		privateSession().activateOfferWithIndex(offerOfType("googleplay"), 0);

		String id = advertisingId();
		EngineHost.runUntil("the store event", () -> trackerAsked("conversionTracker/storeEvent?trackingId=" + id
				+ "&sourceBundleId=" + APP + "&targetBundleId=com.example.puzzle"));
		assertEquals(1, hits("&ea=appstoreopen").size());
	}

	@Test
	public void aStartOfTheTargetAppLogsTheConversion() throws Exception {
		CallbackContainer<String> store = new CallbackContainer<String>();
		// A store event naming this app as target is recorded first, so the session start that
		// follows finds a conversion from com.example.source and logs it.
		ConversionControllerImpl_.getInstance_(app()).postStoreEvent(store, advertisingId(), "com.example.source", APP);
		assertTrue(store.getReason(), store.getSuccess());

		openSessionWithOffers();

		EngineHost.runUntil("the conversion hits", () -> hits("&cd=/offer/conversion/com.example.source/" + APP).size() == 2);
		// Of the two conversion hits, exactly one is the event that carries the source as &cd12.
		assertEquals(1, hits("&cd11=offer, &cd12=com.example.source, &cd4=offers-2.5-433, &ea=conversion").size());
	}

	@Test
	public void conversionAnswersAndFailures() throws Exception {
		ConversionControllerImpl_ conversion = ConversionControllerImpl_.getInstance_(app());
		CallbackContainer<ConversionResponse> start = new CallbackContainer<ConversionResponse>();
		conversion.postStartEvent(start, "tracking", APP);
		// With no store event recorded for the id, the answer is a success with a null result
		// rather than a failure.
		assertTrue("404 is no conversion", start.getSuccess());
		assertNull(start.getResult());

		CallbackContainer<String> store = new CallbackContainer<String>();
		conversion.postStoreEvent(store, "tracking", "com.example.source", APP);
		assertEquals("OK", store.getResult());
		// The same container is reused; after the store event, the start answer names the source.
		conversion.postStartEvent(start, "tracking", APP);
		assertEquals("com.example.source", start.getResult().getSourceId());

		// An empty tracking id is refused at once, on the calling thread.
		assertThrows(IllegalArgumentException.class, () -> conversion.postStartEvent(start, "", APP));

		ConversionRestletServiceController reused = new ConversionRestletServiceController();
		reused.initialiseWithURL(Config.CONVERSION_SERVER);
		reused.storeEvent("again", "com.example.source", APP);
		assertEquals("com.example.source", reused.startEvent("again", APP).getSourceId());
		// The expected URL appends the path directly to Config.CONVERSION_SERVER, so that constant
		// must end with the path separator.
		assertEquals(Config.CONVERSION_SERVER + "conversionTracker/startEvent?trackingId=again&targetBundleId=" + APP,
				server.requests().get(server.requests().size() - 1).toString());

		// From here on, the server cannot be reached: the start fails with a reason, and the store
		// call fails with a null result.
		proxyToClosedPort();
		conversion.postStartEvent(start, "tracking", APP);
		assertFalse(start.getSuccess());
		assertNotNull(start.getReason());
		conversion.postStoreEvent(store, "tracking", "com.example.source", APP);
		assertFalse(store.getSuccess());
		assertNull(store.getResult());
	}

	@Test
	public void aFailedSessionStartIsPostedAgainAtTheNextStartAndThenNoMore() throws Exception {
		AnalyticsPostController_ controller = AnalyticsPostController_.getInstance_(app());
		controller.offerConfigUpdated(config("o"));
		// The "start" flag in this preferences file records whether a session start post has
		// succeeded.
		SharedPreferences prefs = app().getSharedPreferences("ConversionAnalyticsPoster", 0);

		proxyToClosedPort();
		// This first post cannot reach the server; the sleep gives it time to fail before the
		// server is started again, and the flag must still be unset.
		controller.getAnalyticsPoster().logSessionStartEvent();
		Thread.sleep(1000);
		server = StandInServer.start();
		assertFalse(prefs.getBoolean("start", false));

		// The retry succeeds and sets the flag; the third call must send nothing, leaving one
		// request in total.
		controller.getAnalyticsPoster().logSessionStartEvent();
		EngineHost.runUntil("the start to be noted", () -> prefs.getBoolean("start", false));
		controller.getAnalyticsPoster().logSessionStartEvent();
		Thread.sleep(500);
		assertEquals(1, server.requests().size());
	}

	@Test
	public void theTelemetryStreamsChooseThePosters() throws Exception {
		Offer offer = new Offer();
		offer.setName("Offer");
		offer.setTargetBundleId("com.example.target");
		// Each row holds a streams string, the expected number of event hits and the expected
		// number of screenview hits: "e" only sends events, "v" only page views, and "o" and ""
		// send no analytics hits.
		String[][] streams = {{"e", "1", "0"}, {"v", "0", "1"}, {"o", "0", "0"}, {"", "0", "0"}};
		for (String[] stream : streams) {
			AnalyticsPostController_ controller = AnalyticsPostController_.getInstance_(app());
			controller.offerConfigUpdated(config(stream[0]));
			// Offer index 0 appears as position 1 in both the path and &cd8, and index 1 later
			// appears as 2.
			controller.getAnalyticsPoster().logReleaseEventForOffer(offer, 0);
			assertEquals(stream[0], Integer.parseInt(stream[1]), hits("&cd=/offer/release/Offer/unknown/1, &cd1=Game, &cd10=release, &cd11=offer, &cd4=offers-2.5-433, &cd7=unknown, &cd8=1, &cd9=Offer, &ea=release").size());
			assertEquals(stream[0], Integer.parseInt(stream[2]), hits("&cd=/offer/release/Offer/unknown/1, &cd1=Game, &cd10=release, &cd11=offer, &cd4=offers-2.5-433, &cd7=unknown, &cd8=1, &cd9=Offer, &t=screenview").size());
			// Clearing the log keeps one row's hits out of the next row's counts.
			org.robolectric.shadows.ShadowLog.clear();

			// After the loop, exactly one server request, from the "o" row, is expected from all
			// these store-open calls.
			controller.getAnalyticsPoster().logAppstoreOpenEventForOffer(offer, 0);
		}
		AnalyticsPostController_ rebound = AnalyticsPostController_.getInstance_(app());
		rebound.offerConfigUpdated(config("e"));
		// After rebind the config is applied again, and a release event for index 1 must still
		// produce exactly one hit.
		rebound.rebind(app());
		rebound.offerConfigUpdated(config("e"));
		rebound.getAnalyticsPoster().logReleaseEventForOffer(offer, 1);
		assertEquals("after rebind", 1, hits("&cd=/offer/release/Offer/unknown/2, ").size());
		EngineHost.runUntil("the store event of the conversion stream", () -> trackerAsked("targetBundleId=com.example.target"));
		Thread.sleep(300);
		assertEquals("from the conversion stream alone", 1, server.requests().size());
	}

	@Test
	public void embedEventsNeedAPageOpenedFirst() {
		GoogleAnalyticsPoster poster = GoogleAnalyticsPoster_.getInstance_(app());
		poster.init(config("e"), app(), GoogleAnalytics.getInstance(app()));

		// Activation before any page is opened throws IllegalStateException, and an empty URL for
		// open throws IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> poster.logEmbedActivateForTwitter());
		assertThrows(IllegalArgumentException.class, () -> poster.logEmbedOpenForUrl(""));

		poster.logEmbedOpenForUrl("http://embed.example/a b");
		poster.logEmbedActivateForGameId("game 1");
		poster.logEmbedActivateForUrl("http://clicked.example/");
		poster.logEmbedCloseForUrl("http://embed.example/c");
		poster.logEmbedActivateForFacebook();

		// The path form-encodes the page URL (":" to %3A, "/" to %2F, space to +), while &el
		// carries it unchanged.
		assertEquals(1, hits("&cd=/embed/open/http%3A%2F%2Fembed.example%2Fa+b, &cd1=Game, &cd10=open, &cd11=embed, &cd4=offers-2.5-433, &ea=open, &ec=embed, &el=http://embed.example/a b").size());
		assertEquals(1, hits("&cd=/embed/activatestore/game+1/http%3A%2F%2Fembed.example%2Fa+b,").size());
		assertEquals(1, hits("&ea=activatestore, &ec=embed, &el=game 1,").size());
		assertEquals(1, hits("&cd=/embed/activateurl/http%3A%2F%2Fclicked.example%2F/http%3A%2F%2Fembed.example%2Fa+b,").size());
		// The URL from the close call, not the earlier opened page, is appended to the activation
		// that follows it.
		assertEquals(1, hits("&cd=/embed/activatefacebook/http%3A%2F%2Fembed.example%2Fc,").size());
	}
}
