package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.R;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The offers UI over the game's activity: a button in one corner that releases offers as tiles
 * beside it, automatically some time after activation and on a tap of the button. A tap on a tile
 * activates its offer; a tap outside the tiles closes them. Runs on the UI thread.
 */
public class OfferGUIController {

	private static final String TAG = "Offers";

	private static final String STATE_UI_WAS_ACTIVE = "offerUIWasActive";
	private static final String STATE_CORNER = "offerUICorner";
	private static final String BROADCAST_BACKGROUND_LAYER = "offerBackgroundLayerActive";

	private static final int BUTTON_SIZE_DP = 64;
	private static final int TILE_SIZE_DP = 96;
	private static final int TILE_GAP_DP = 8;
	private static final int ANIMATION_STEPS = 8;
	private static final int GREY_BACKGROUND = 0x99404040;

	/**
	 * An offer on screen, at its index from the corner.
	 */
	private static class Tile {
		final Offer offer;
		final int index;
		final ImageView view;
		/** How far it has come in, from 0 to ANIMATION_STEPS. */
		int step = 0;

		Tile(Offer offer, int index, ImageView view) {
			this.offer = offer;
			this.index = index;
			this.view = view;
		}
	}

	private final OfferGUIControllerDelegate delegate;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OfferSession.OffersFrameInterval frameInterval = OfferSession.OffersFrameInterval.FRAME_INTERVAL_1;

	private Activity activity;
	private OfferConfig config;
	private String theme;
	private OfferSession.OffersCorner corner;
	private OfferGuiSession guiSession;
	private OfferGuiTelemetryHandler telemetry;

	private boolean active = false;
	private boolean paused = false;
	private boolean autoReleasePending = false;

	private FrameLayout overlay;
	private ImageButton button;
	/** The overlay of a deactivated UI, removed once its tiles have animated out. */
	private FrameLayout closingOverlay;

	/** Ids of the offers released so far in this session. */
	private final ArrayList<String> releasedOfferIds = new ArrayList<String>();
	private final List<Tile> tiles = new ArrayList<Tile>();
	private final List<Tile> leavingTiles = new ArrayList<Tile>();

	private int frameCount = 0;
	private boolean framePosted = false;

	private final Runnable autoRelease = new Runnable() {
		@Override
		public void run() {
			autoReleasePending = false;
			releaseOffers(intValue(config.getNumberOfOffersAutoReleased()),
					Boolean.TRUE.equals(config.getEnableGreyBackgroundAfterAutoRelease()));
		}
	};

	private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
		@Override
		public void doFrame(long frameTimeNanos) {
			framePosted = false;
			if (++frameCount % frameInterval.frames == 0) {
				stepAnimations();
			} else {
				postFrame();
			}
		}
	};

	public OfferGUIController(OfferGUIControllerDelegate delegate) {
		this.delegate = delegate;
	}

	public void setFrameInterval(OfferSession.OffersFrameInterval interval) {
		this.frameInterval = (interval != null) ? interval : OfferSession.OffersFrameInterval.FRAME_INTERVAL_1;
	}

	/**
	 * Shows the corner button over the activity, and starts the wait for the automatic release.
	 *
	 * @param config the current config, or null until one arrives through offerDataUpdatedWithConfig
	 */
	public void activateUIOverActivity(Activity activity, OfferConfig config, String theme,
			OfferSession.OffersCorner corner, OfferGuiSession guiSession, OfferGuiTelemetryHandler telemetry) {

		this.activity = activity;
		this.config = config;
		this.theme = theme;
		this.corner = corner;
		this.guiSession = guiSession;
		this.telemetry = telemetry;

		overlay = new FrameLayout(activity);
		overlay.setId(R.id.offers_overlay);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeTiles(true);
			}
		});
		overlay.setClickable(false);

		button = new ImageButton(activity);
		button.setId(R.id.offers_corner_button);
		int art = activity.getResources().getIdentifier("offers_" + theme + "_button", "drawable", activity.getPackageName());
		button.setBackgroundResource(art != 0 ? art : R.drawable.offers_universal_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				releaseOffers(intValue(OfferGUIController.this.config.getNumberOfOffersCornerTap()),
						Boolean.TRUE.equals(OfferGUIController.this.config.getGreyBackground()));
			}
		});
		overlay.addView(button);

		activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		active = true;
		autoReleasePending = true;
		layOut();
		updateButton();
		scheduleAutoRelease();
	}

	/**
	 * Closes any tiles and removes the UI: at once, or once the tiles have animated out. The
	 * delegate is told before any animation.
	 */
	public void deactivateUI(boolean animated) {

		if (!active) {
			return;
		}

		handler.removeCallbacks(autoRelease);
		closeTiles(animated);
		active = false;
		button.setVisibility(View.GONE);

		if (animated && !leavingTiles.isEmpty()) {
			closingOverlay = overlay;
		} else {
			Choreographer.getInstance().removeFrameCallback(frameCallback);
			framePosted = false;
			leavingTiles.clear();
			detach(overlay);
			if (closingOverlay != null) {
				detach(closingOverlay);
				closingOverlay = null;
			}
		}
		overlay = null;
		button = null;
	}

	public boolean isUIActive() {
		return active;
	}

	/**
	 * @param config a new config, or null when offers have changed and only a redraw is needed
	 */
	public void offerDataUpdatedWithConfig(OfferConfig config) {

		if (config != null) {
			this.config = config;
		}

		if (active) {
			layOut();
			updateButton();
			scheduleAutoRelease();
		}
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		if (active) {
			layOut();
		}
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		if (active) {
			outState.putBoolean(STATE_UI_WAS_ACTIVE, true);
			outState.putInt(STATE_CORNER, corner.ordinal());
		}
	}

	/**
	 * Activates the UI again over the (new) activity, as it was when its state was saved.
	 */
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

		if (!savedInstanceState.getBoolean(STATE_UI_WAS_ACTIVE) || guiSession == null) {
			OffersLog.w(TAG, "No offers UI to restore");
			return;
		}

		deactivateUI(false);
		activateUIOverActivity(activity, config, theme,
				OfferSession.OffersCorner.values()[savedInstanceState.getInt(STATE_CORNER)], guiSession, telemetry);
	}

	public void onPause() {
		paused = true;
		handler.removeCallbacks(autoRelease);
	}

	public void onResume() {
		paused = false;
		scheduleAutoRelease();
	}

	/*
	 * Helpers
	 */

	private void scheduleAutoRelease() {
		handler.removeCallbacks(autoRelease);
		if (active && autoReleasePending && !paused && config != null) {
			handler.postDelayed(autoRelease, intValue(config.getFirstOfferWait()) * 1000L);
		}
	}

	/**
	 * Releases up to count offers, never more than numberOfOffers on screen. With enforceOrder,
	 * none unless the next ones in the list are ready in order.
	 */
	private void releaseOffers(int count, boolean greyBackground) {

		if (!active || config == null) {
			return;
		}

		count = Math.min(count, intValue(config.getNumberOfOffers()) - tiles.size());

		if (count <= 0) {
			return;
		}

		if (Boolean.TRUE.equals(config.getEnforceOrder())
				&& !guiSession.areOffersWithCountReadyInOrder(count, releasedOfferIds)) {
			OffersLog.d(TAG, "Offers not ready in order [count " + count + "]");
			return;
		}

		boolean takingOverScreen = tiles.isEmpty();
		int released = 0;

		for (; released < count; released++) {

			final Offer offer = guiSession.nextOfferDataFromListUsingFilter(releasedOfferIds);
			if (offer == null) {
				break;
			}
			releasedOfferIds.add(offer.getId().toString());

			final Tile tile = new Tile(offer, tiles.size(), new ImageView(activity));
			tile.view.setImageBitmap(offer.getPurgableBitmap());
			tile.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tile.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					guiSession.activateOfferWithIndex(tile.offer, tile.index);
					telemetry.offerWasActivatedWithIndex(tile.offer, tile.index);
				}
			});
			showStep(tile);
			overlay.addView(tile.view);
			tiles.add(tile);

			guiSession.offerWasReleasedWithIndex(offer, tile.index);
			telemetry.offerWasReleasedWithIndex(offer, tile.index);
			telemetry.offerWasDisplayedWithIndex(offer, tile.index);
		}

		if (released == 0) {
			return;
		}

		if (greyBackground) {
			overlay.setBackgroundColor(GREY_BACKGROUND);
		}
		overlay.setClickable(true);
		layOut();
		updateButton();
		postFrame();

		if (takingOverScreen) {
			sendBackgroundLayerBroadcast(true);
			delegate.guiControllerWillTakeOverScreen();
		}
	}

	/**
	 * Takes the tiles off the screen, animated out or left for the overlay's removal.
	 */
	private void closeTiles(boolean animated) {

		if (tiles.isEmpty()) {
			return;
		}

		for (Tile tile : tiles) {
			telemetry.offerWasClosedWithIndex(tile.offer, tile.index);
		}
		leavingTiles.addAll(tiles);
		tiles.clear();

		overlay.setBackgroundColor(Color.TRANSPARENT);
		overlay.setClickable(false);
		updateButton();

		sendBackgroundLayerBroadcast(false);
		delegate.guiControllerWillResignScreen();

		if (animated) {
			postFrame();
		}
	}

	private void sendBackgroundLayerBroadcast(boolean backgroundActive) {
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
				new Intent(BROADCAST_BACKGROUND_LAYER).putExtra("active", backgroundActive));
	}

	private void updateButton() {
		if (active) {
			boolean show = guiSession.offerDataAvailable() && guiSession.remainingNewOffersToDisplay() > 0;
			button.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sizes and places the button and the tiles for the corner, the config and the screen.
	 */
	private void layOut() {

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float density = metrics.density;
		double sizeAdjust = (config != null && config.getBubbleSizeAdjust() != null) ? config.getBubbleSizeAdjust() : 1.0;
		double insetAdjust = (config != null && config.getCornerPositionAdjust() != null) ? config.getCornerPositionAdjust() : 0.0;

		int size = (int) (BUTTON_SIZE_DP * density * sizeAdjust);
		int inset = (int) (size * insetAdjust);
		int gap = (int) (TILE_GAP_DP * density);
		// The tiles stand in a row from the button, as large as the screen's width lets them be
		int maxTiles = (config != null) ? Math.max(1, intValue(config.getNumberOfOffers())) : 1;
		int tileSize = Math.min((int) (TILE_SIZE_DP * density), (metrics.widthPixels - inset - size) / maxTiles - gap);

		boolean top = corner == OfferSession.OffersCorner.TOP_LEFT || corner == OfferSession.OffersCorner.TOP_RIGHT;
		boolean left = corner == OfferSession.OffersCorner.TOP_LEFT || corner == OfferSession.OffersCorner.BOTTOM_LEFT;
		int gravity = (top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT);

		place(button, size, inset, inset, gravity);
		for (Tile tile : tiles) {
			place(tile.view, tileSize, inset + size + gap + tile.index * (tileSize + gap), inset, gravity);
		}
	}

	/**
	 * Places a square view at the given distances from the gravity's corner.
	 */
	private static void place(View view, int size, int fromSide, int fromEdge, int gravity) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
		params.setMargins(fromSide, fromEdge, fromSide, fromEdge);
		view.setLayoutParams(params);
	}

	private void postFrame() {
		if (!framePosted) {
			framePosted = true;
			Choreographer.getInstance().postFrameCallback(frameCallback);
		}
	}

	/**
	 * Moves each arriving tile one step in and each leaving tile one step out.
	 */
	private void stepAnimations() {

		boolean more = false;

		for (Tile tile : tiles) {
			if (tile.step < ANIMATION_STEPS) {
				tile.step++;
				showStep(tile);
				more |= tile.step < ANIMATION_STEPS;
			}
		}

		for (Iterator<Tile> iter = leavingTiles.iterator(); iter.hasNext();) {
			Tile tile = iter.next();
			tile.step--;
			showStep(tile);
			if (tile.step <= 0) {
				detach(tile.view);
				iter.remove();
			} else {
				more = true;
			}
		}

		if (leavingTiles.isEmpty() && closingOverlay != null) {
			detach(closingOverlay);
			closingOverlay = null;
		}

		if (more) {
			postFrame();
		}
	}

	private static void showStep(Tile tile) {
		float shown = tile.step / (float) ANIMATION_STEPS;
		tile.view.setAlpha(shown);
		tile.view.setScaleX(shown);
		tile.view.setScaleY(shown);
	}

	private static void detach(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	private static int intValue(Integer value) {
		return (value != null) ? value : 0;
	}
}
