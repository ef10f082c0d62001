package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The public API of an offers session. Native code passes the enums below by their ordinals.
 */
public interface OfferSession {

	enum StoreType {
		GOOGLE_PLAY,
		AMAZON
	}

	enum OffersCorner {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}

	/**
	 * The number of display frames per step of the offers UI's animations.
	 */
	enum OffersFrameInterval {
		FRAME_INTERVAL_1(1),
		FRAME_INTERVAL_2(2),
		FRAME_INTERVAL_3(3),
		FRAME_INTERVAL_4(4);

		public final int frames;

		OffersFrameInterval(int frames) {
			this.frames = frames;
		}
	}

	enum OffersUpdateMethod {
		UPDATE_METHOD_AUTOMATIC,
		UPDATE_METHOD_MANUAL
	}

	void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval interval)
			throws IllegalArgumentException;

	void deactivateUI();

	void onConfigurationChanged(Activity activity, Configuration newConfig);

	void onPause();

	void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

	void onResume();

	void onSaveInstanceState(Activity activity, Bundle outState);

	void closeSession();
}
