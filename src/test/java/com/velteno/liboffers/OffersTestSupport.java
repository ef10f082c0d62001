package com.velteno.liboffers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.session.OfferPrivateSession_;
import com.velteno.liboffers.telemetry.ConversionAnalyticsPoster_;
import com.velteno.liboffers.telemetry.GoogleAnalyticsPoster_;
import com.velteno.liboffers.utils.AnnotationUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.EngineHost;
import standin.StandInServer;

/**
 * A fresh stand-in server, app singletons and Activity for each test; the session a test opens
 * is closed after it.
 */
public abstract class OffersTestSupport {

	protected StandInServer server;
	protected Activity activity;
	protected OfferSession session;
	/** What the session's listener heard, in order. */
	protected final List<String> heard = new CopyOnWriteArrayList<String>();

	protected final OfferSessionListener listener = new OfferSessionListener() {
		@Override public void offersClosed() { heard.add("offersClosed"); }
		@Override public void offersReleased() { heard.add("offersReleased"); }
		@Override public void pauseDrawing() { heard.add("pauseDrawing"); }
		@Override public void restartDrawing() { heard.add("restartDrawing"); }
	};

	@Before
	public void startHost() throws Exception {
		server = StandInServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// The app's singletons outlive a test under Robolectric: each test starts with new ones
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(OfferPrivateSession_.getInstance_(app), OfferPrivateSession_.class);
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(Cache_.getInstance_(app), Cache_.class);
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(GoogleAnalyticsPoster_.getInstance_(app), GoogleAnalyticsPoster_.class);
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(ConversionAnalyticsPoster_.getInstance_(app), ConversionAnalyticsPoster_.class);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void closeSession() {
		if (session != null) {
			session.closeSession();
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The private session that the library's session runs on. */
	protected OfferPrivateSession_ privateSession() {
		return OfferPrivateSession_.getInstance_(app());
	}

	/** Opens a session as a Java app does and waits for its three supported offers. */
	protected void openSessionWithOffers() throws InterruptedException {
		session = OfferSessionFactory.getInstance(listener, "universal", OfferSession.StoreType.GOOGLE_PLAY, app());
		EngineHost.runUntil("the offers", () -> privateSession().remainingNewOffersToDisplay() == 3);
	}

	/** The session's ready offer of the type, or null. */
	protected Offer offerOfType(String type) {
		ArrayList<String> seen = new ArrayList<String>();
		for (Offer offer; (offer = privateSession().nextOfferDataFromListUsingFilter(seen)) != null;) {
			if (offer.getType().equals(type)) {
				return offer;
			}
			seen.add(offer.getId().toString());
		}
		return null;
	}

	/** The messages of the analytics hits sent so far that contain the text. */
	protected static List<String> hits(String containing) {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			if (item.msg.contains(containing)) {
				hits.add(item.msg);
			}
		}
		return hits;
	}
}
