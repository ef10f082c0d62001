/*
 * Exercises OfferGUIController first through a real session and then through RuleSession, a
 * session whose readiness answers the test sets. The tests cover the corner button's placement,
 * timed and tapped releases of offer tiles, closing, the dialog before a web link opens,
 * deactivation, pause and resume, moving the UI to a recreated Activity, configuration changes,
 * the release counts, cap and order, and the frame-paced fade of a tile. The helpers find the
 * overlay by id and count its children after the first as tiles.
 */
package com.velteno.liboffers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.R;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import standin.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class OfferGUIControllerTest extends OffersTestSupport {

	private ViewGroup overlay(Activity activity) {
		// null once the UI has been removed from that Activity, as after deactivateUI or a restore
		// into another Activity.
		return activity.findViewById(R.id.offers_overlay);
	}

	private int tiles(Activity activity) {
		// The overlay's first child is not a tile, so tiles are its children minus one, and 0 when
		// there is no overlay.
		return overlay(activity) == null ? 0 : overlay(activity).getChildCount() - 1;
	}

	/**
	 * The overlay turns grey after a corner-button tap but not after a timed release; a
	 * ColorDrawable of colour 0 counts as clear.
	 */
	private static boolean grey(View overlay) {
		return overlay.getBackground() instanceof ColorDrawable && ((ColorDrawable) overlay.getBackground()).getColor() != 0;
	}

	/** The started activity's data, or null. */
	private static String started() {
		// getNextStartedActivity removes what it returns, so each call yields the next started
		// Activity's data.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	/**
	 * Runs 100 ms of looper time after activation so the corner button is laid out, and returns
	 * that button.
	 */
	private View activateWithOffers() throws InterruptedException {
		openSessionWithOffers();
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.TOP_LEFT, OfferSession.OffersFrameInterval.FRAME_INTERVAL_1);
		EngineHost.runFor(100);
		return activity.findViewById(R.id.offers_corner_button);
	}

	@Test
	public void theCornerButtonShowsInTheCornerOnceOffersAreThere() throws Exception {
		session = OfferSessionFactory.getInstance(listener, "universal", OfferSession.StoreType.GOOGLE_PLAY, app());
		// The UI is activated before any offers have arrived, so the button starts out GONE.
		session.activateUIOverActivity(activity, OfferSession.OffersCorner.BOTTOM_RIGHT, OfferSession.OffersFrameInterval.FRAME_INTERVAL_2);
		View button = activity.findViewById(R.id.offers_corner_button);
		assertEquals(View.GONE, button.getVisibility());

		EngineHost.runUntil("the offers", () -> button.getVisibility() == View.VISIBLE);
		EngineHost.runFor(100);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
		// The button sits a quarter of its own width in from both edges of its corner: a 96-pixel
		// button, for one, ends 24 pixels short of the overlay's right and bottom.
		int inset = (int) (params.width * 0.25);
		assertEquals(overlay(activity).getWidth() - inset, button.getRight());
		assertEquals(overlay(activity).getHeight() - inset, button.getBottom());
		assertNotNull(button.getBackground());
	}

	@Test
	public void offersAreReleasedAfterTheWaitAsTilesOfTheirImages() throws Exception {
		activateWithOffers();
		// With the 100 ms already run by activateWithOffers, no tile is released 1.9 s after
		// activation, and one is by 2.2 s.
		EngineHost.runFor(1800);
		assertEquals(0, tiles(activity));

		EngineHost.runFor(300);
		assertEquals(1, tiles(activity));
		ImageView tile = (ImageView) overlay(activity).getChildAt(1);
		assertTrue(((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() > 0);
		assertFalse(grey(overlay(activity)));
		// A timed release tells the listener offersReleased and then pauseDrawing.
		assertEquals("[offersReleased, pauseDrawing]", heard.toString());
	}

	@Test
	public void aTapOnTheButtonReleasesMoreAndATapOutsideClosesThem() throws Exception {
		View button = activateWithOffers();
		// A tap on the corner button releases two tiles at once and greys the overlay.
		button.performClick();
		EngineHost.runFor(100);
		assertEquals(2, tiles(activity));
		assertTrue(grey(overlay(activity)));

		// A tap on the overlay outside the tiles closes them, and the listener hears offersClosed
		// and restartDrawing at once, before the tiles finish animating out.
		overlay(activity).performClick();
		assertEquals("[offersReleased, pauseDrawing, offersClosed, restartDrawing]", heard.toString());
		EngineHost.runFor(500);
		assertEquals("animated out", 0, tiles(activity));
		assertFalse(grey(overlay(activity)));
		// Two of the three offers have been shown, so one remains and the button stays visible.
		assertEquals("one offer left", View.VISIBLE, button.getVisibility());
	}

	@Test
	public void aWeblinkTileAsksFirstAndAStoreTileOpensTheStore() throws Exception {
		activateWithOffers().performClick();
		// The tap releases two tiles and the timed release 2.1 s later adds the third.
		EngineHost.runFor(2100);
		assertEquals(3, tiles(activity));

		List<String> opened = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			// Tiles are overlay children 1 to 3 in an order set by the rotation, so a dialog is
			// handled whenever one appears and the opened pages are compared as a set.
			overlay(activity).getChildAt(i).performClick();
			EngineHost.runUntil("the offer to open", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				assertEquals("Open Web Page", shadowOf(dialog).getTitle());
				// The weblink opens nothing until the dialog's OK is pressed.
				assertNull("nothing opened before OK", started());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// reset clears the latest dialog so that the next tile's wait does not see this
				// one.
				ShadowAlertDialog.reset();
				EngineHost.runUntil("the browser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			}
			opened.add(started());
		}
		assertTrue(opened.toString(), opened.containsAll(List.of("http://news.example/",
				"market://details?id=com.example.puzzle", "amzn://apps/android?p=com.example.racing")));
	}

	@Test
	public void deactivateRemovesTheUiAtOnce() throws Exception {
		activateWithOffers().performClick();
		// deactivateUI removes the overlay, closes the released tiles and marks the UI inactive
		// before it returns, with no looper time run.
		session.deactivateUI();

		assertNull(activity.findViewById(R.id.offers_overlay));
		assertEquals("[offersReleased, pauseDrawing, offersClosed, restartDrawing]", heard.toString());
		assertFalse(privateSession().isUIActive());
	}

	@Test
	public void pauseResumeStateAndConfigurationChangesKeepTheUi() throws Exception {
		activateWithOffers();
		session.onPause();
		// While paused no timed release happens, even over 3 s.
		EngineHost.runFor(3000);
		assertEquals("no release while paused", 0, tiles(activity));
		session.onResume();
		EngineHost.runFor(2100);
		assertEquals(1, tiles(activity));

		Bundle state = new Bundle();
		// Saving state from one Activity and restoring it into another moves the UI: the first
		// Activity loses its overlay and the recreated one gets the corner button.
		session.onSaveInstanceState(activity, state);
		Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
		session.onRestoreInstanceState(recreated, state);
		assertNull(activity.findViewById(R.id.offers_overlay));
		assertNotNull(recreated.findViewById(R.id.offers_corner_button));
		// An activation after the restore must ask over the recreated Activity; the dialog's
		// context wraps that Activity, so its base context is compared.
		privateSession().activateOfferWithIndex(offerOfType("weblink"), 0);
		EngineHost.runUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertSame("asked over the recreated activity", recreated,
				((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());

		recreated.findViewById(R.id.offers_corner_button).performClick();
		EngineHost.runFor(100);
		// The first tile's width in portrait, compared after the switch to landscape below.
		int portraitTile = overlay(recreated).getChildAt(1).getLayoutParams().width;
		RuntimeEnvironment.setQualifiers("+land");
		// onConfigurationChanged lays the tiles out again for the landscape screen, which gives
		// them a greater width.
		session.onConfigurationChanged(recreated, recreated.getResources().getConfiguration());
		assertTrue(overlay(recreated).getChildAt(1).getLayoutParams().width > portraitTile);
	}

	/*
	 * The release rules, over a session that decides which offers are ready in order
	 */

	private static class RuleSession implements OfferGuiSession {
		final List<Offer> offers = new ArrayList<Offer>();
		final List<String> released = new ArrayList<String>();
		/**
		 * What areOffersWithCountReadyInOrder answers; the test flips it to block or allow
		 * releases while enforceOrder is on.
		 */
		boolean readyInOrder = true;

		RuleSession(int count) {
			// The offers get ids 1 to count, in that order.
			for (long id = 1; id <= count; id++) {
				Offer offer = new Offer();
				offer.setId(id);
				offers.add(offer);
			}
		}

		@Override public OfferConfig getOfferConfig() { return null; }
		/**
		 * Records each release as id@index: offer 3 released into slot 0 gives "3@0".
		 */
		@Override public void offerWasReleasedWithIndex(Offer offer, Integer index) { released.add(offer.getId() + "@" + index); }
		@Override public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayed) { return readyInOrder; }
		@Override public boolean offerDataAvailable() { return true; }
		@Override public void activateOfferWithIndex(Offer offer, Integer index) {}
		/**
		 * Falls by one with each release, so once every offer has been released the controller
		 * sees none remaining.
		 */
		@Override public int remainingNewOffersToDisplay() { return offers.size() - released.size(); }
		@Override public boolean hasOfferBeenDisplayed(String id) { return false; }

		@Override
		public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayed) {
			for (Offer offer : offers) {
				if (!displayed.contains(offer.getId().toString())) {
					return offer;
				}
			}
			return null;
		}
	}

	/**
	 * Telemetry and delegate that ignore every call, so the tests observe only the release
	 * decisions recorded by RuleSession.
	 */
	private static final OfferGuiTelemetryHandler NO_TELEMETRY = new OfferGuiTelemetryHandler() {
		@Override public void offerWasActivatedWithIndex(Offer offer, Integer index) {}
		@Override public void offerWasClosedWithIndex(Offer offer, Integer index) {}
		@Override public void offerWasDisplayedWithIndex(Offer offer, Integer index) {}
		@Override public void offerWasReleasedWithIndex(Offer offer, Integer index) {}
	};

	private static final OfferGUIControllerDelegate NO_DELEGATE = new OfferGUIControllerDelegate() {
		@Override public void guiControllerWillResignScreen() {}
		@Override public void guiControllerWillTakeOverScreen() {}
	};

	/**
	 * Builds a controller without an OfferSession and draws it over the current activity field;
	 * the frame interval is set before activateUIOverActivity.
	 */
	private OfferGUIController controller(RuleSession rules, OfferConfig config, OfferSession.OffersFrameInterval interval) {
		OfferGUIController controller = new OfferGUIController(NO_DELEGATE);
		controller.setFrameInterval(interval);
		controller.activateUIOverActivity(activity, config, "universal", OfferSession.OffersCorner.TOP_LEFT, rules, NO_TELEMETRY);
		return controller;
	}

	@Test
	public void releasesKeepToTheCountsTheCapAndTheOrder() {
		OfferConfig config = new OfferConfig();
		// One offer per timed release, three per corner tap, at most two on screen, and releases
		// only while offers are ready in order.
		config.setFirstOfferWait(1);
		config.setNumberOfOffersAutoReleased(1);
		config.setNumberOfOffersCornerTap(3);
		config.setNumberOfOffers(2);
		config.setEnforceOrder(true);
		RuleSession rules = new RuleSession(4);
		rules.readyInOrder = false;
		controller(rules, config, OfferSession.OffersFrameInterval.FRAME_INTERVAL_1);
		View button = activity.findViewById(R.id.offers_corner_button);

		EngineHost.runFor(1100);
		// With order enforced and the session answering not ready, nothing is released, even after
		// the first wait.
		assertEquals("not ready in order", "[]", rules.released.toString());

		rules.readyInOrder = true;
		button.performClick();
		button.performClick();
		// Each tap asks for three, but the cap of two on screen stops the two taps at offers 1 and
		// 2 in slots 0 and 1.
		assertEquals("two at most on screen", "[1@0, 2@1]", rules.released.toString());

		config.setEnforceOrder(false);
		rules.readyInOrder = false;
		// With enforceOrder off, the not-ready answer no longer blocks; the overlay tap closes
		// both tiles, freeing slots 0 and 1 for offers 3 and 4.
		overlay(activity).performClick();
		button.performClick();
		assertEquals("[1@0, 2@1, 3@0, 4@1]", rules.released.toString());
		// remainingNewOffersToDisplay is 4 - 4 = 0, so the button hides.
		assertEquals("none left to release", View.GONE, button.getVisibility());
	}

	/** Runs the main looper through display frames, one at a time. */
	private static void runFrames(int count) {
		for (int i = 0; i < count; i++) {
			// Each step advances the looper by one choreographer frame delay, so count steps give
			// count frames.
			EngineHost.runFor(ShadowChoreographer.getFrameDelay().toMillis());
		}
	}

	@Test
	public void tilesComeInOneStepEveryFrameInterval() {
		OfferConfig config = new OfferConfig();
		config.setNumberOfOffersCornerTap(1);
		config.setNumberOfOffers(1);
		// With the choreographer paused, frames come only from the looper time that runFrames
		// advances.
		ShadowChoreographer.setPaused(true);

		controller(new RuleSession(1), config, OfferSession.OffersFrameInterval.FRAME_INTERVAL_1);
		activity.findViewById(R.id.offers_corner_button).performClick();
		runFrames(10);
		// With FRAME_INTERVAL_1 the tile is fully shown within 10 frames.
		assertEquals(1f, overlay(activity).getChildAt(1).getAlpha(), 0f);

		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// controller draws over the activity field, so it is pointed at a fresh Activity for the
		// second controller.
		activity = other;
		controller(new RuleSession(1), config, OfferSession.OffersFrameInterval.FRAME_INTERVAL_4);
		other.findViewById(R.id.offers_corner_button).performClick();
		runFrames(10);
		float alpha = overlay(other).getChildAt(1).getAlpha();
		// At one step every fourth frame, 10 frames give 2 steps, so the tile is still under half
		// shown; 30 more frames bring the total to 10 steps, as many as interval 1 had in its 10
		// frames.
		assertTrue("alpha " + alpha, alpha > 0f && alpha < 0.5f);
		runFrames(30);
		assertEquals(1f, overlay(other).getChildAt(1).getAlpha(), 0f);
	}
}
