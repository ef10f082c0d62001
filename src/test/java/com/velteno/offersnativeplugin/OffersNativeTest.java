/*
 * Tests OffersNative, the bridge an engine's native code calls, over a Robolectric activity. A
 * subclass records the four native callbacks into heard so their order can be checked. The tests
 * cover the offers request made on initialise, a new session after close, and a tap sent through
 * the pointer-data calls opening the overlay. After each test a session close runs so the next one
 * starts without an open session.
 */
package com.velteno.offersnativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.R;
import com.velteno.liboffers.session.OfferPrivateSession_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import standin.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class OffersNativeTest extends OffersTestSupport {

	/** The engine's side: records the native callbacks. */
	class RecordingOffersNative extends OffersNative {
		/**
		 * An inner class, so that the overrides can add to heard.
		 */
		RecordingOffersNative(Activity activity) {
			super(activity);
		}

		@Override public void offersClosedCallback() { heard.add("offersClosed"); }
		@Override public void offersPauseDrawingCallback() { heard.add("pauseDrawing"); }
		@Override public void offersReleasedCallback() { heard.add("offersReleased"); }
		@Override public void offersRestartDrawingCallback() { heard.add("restartDrawing"); }
	}

	@After
	public void closeNativeSession() {
		// A new instance is used, so this relies on closeOffersSession acting on the session
		// rather than on the instance that opened it.
		new OffersNative(activity).closeOffersSession();
	}

	@Test
	public void initialiseOverAnActivityAsksTheServerForOffers() throws Exception {
		// The store type crosses the bridge as an enum ordinal and must come back as store=AMAZON
		// in the query.
		new RecordingOffersNative(activity).initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.AMAZON.ordinal());

		EngineHost.runUntil("the offers request", () -> !server.requests().isEmpty());
		URI request = server.requests().get(0);
		assertEquals("offers-server.example", request.getHost());
		assertEquals("/offers", request.getPath());
		// The userId must be 36 characters of hex digits and dashes, the form of a UUID string.
		assertTrue(request.getQuery(), request.getQuery().matches(
				"sdk=offers-2.5-433,offersapi-1.5&screenSize=\\d+x\\d+&bundleId=com.velteno.liboffers&uname=.+&userId=[-0-9a-f]{36}&store=AMAZON"));
	}

	@Test
	public void closeReleasesTheSessionSoThatANewOneIsMade() throws Exception {
		RecordingOffersNative offers = new RecordingOffersNative(activity);
		offers.initialiseOffersSessionOnUIThread("universal", 0);
		OfferPrivateSession_ first = privateSession();

		offers.closeOffersSessionOnUIThread();
		offers.initialiseOffersSessionOnUIThread("universal", 0);

		// Close must have released the first private session, so initialising again yields a
		// different object.
		assertNotSame(first, privateSession());
		EngineHost.runUntil("the second session's offers", () -> privateSession().remainingNewOffersToDisplay() == 3);
	}

	@Test
	public void aTapFromNativeCodeReachesTheCornerButton() throws Exception {
		RecordingOffersNative offers = new RecordingOffersNative(activity);
		offers.initialiseOffersSessionOnUIThread("universal", 0);
		// Corner and frame interval are passed as ints, here BOTTOM_RIGHT's ordinal and 3.
		offers.activateOffersUIOnUIThread(OfferSession.OffersCorner.BOTTOM_RIGHT.ordinal(), 3);
		View button = activity.findViewById(R.id.offers_corner_button);
		EngineHost.runUntil("the corner button", () -> button.getVisibility() == View.VISIBLE);
		// Moving the looper clock on lets layout finish, so the button has a size and position for
		// the tap at its centre.
		EngineHost.runFor(100);

		assertTrue(EngineHost.tapThroughNative(offers, button));
		EngineHost.runFor(500);

		ViewGroup overlay = activity.findViewById(R.id.offers_overlay);
		assertEquals("button and two tiles", 3, overlay.getChildCount());
		// The tap must report offersReleased and then pauseDrawing, in that order, and no close.
		assertEquals("[offersReleased, pauseDrawing]", heard.toString());
	}
}
