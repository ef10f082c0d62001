package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;

/**
 * What the offers UI asks of the session: its offers, which of them are ready and which have been
 * displayed, and the activation of a tapped offer. Displayed offers are given by their ids.
 */
public interface OfferGuiSession {

	OfferConfig getOfferConfig();

	void offerWasReleasedWithIndex(Offer offer, Integer index);

	/**
	 * @return whether the next count offers not in displayedOffers, in list order, are ready
	 */
	boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers);

	/**
	 * @return the first ready offer not in displayedOffers, or null
	 */
	Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers);

	boolean offerDataAvailable();

	void activateOfferWithIndex(Offer offer, Integer index) throws IllegalArgumentException;

	int remainingNewOffersToDisplay();

	boolean hasOfferBeenDisplayed(String offerId);
}
