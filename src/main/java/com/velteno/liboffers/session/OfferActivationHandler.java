package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

/**
 * Opens the offer that the player tapped.
 */
public interface OfferActivationHandler {

	enum DialogType {
		DIALOG_TYPE_NOT_REQUIRED,
		/** Ask before leaving the game for the browser. */
		DIALOG_TYPE_OPEN_URL
	}

	DialogType isDialogRequiredForOffer(Offer offer);

	void setAnalyticsPoster(AnalyticsPoster poster);

	/**
	 * @param activationData holds the offer's tile position under "index"
	 */
	void activateOffer(Offer offer, HashMap<String, Object> activationData);
}
