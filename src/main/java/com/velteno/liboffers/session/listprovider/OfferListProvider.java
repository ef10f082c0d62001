package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

/**
 * Orders a list of offers by a rotation algorithm.
 */
public interface OfferListProvider {

	void initWithOffers(List<Offer> offers);

	/**
	 * @return the offers in their new order, in a new list; null if given null
	 */
	List<Offer> getOffers();
}
