package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

/**
 * Told by the offers UI of what happens to each offer tile, by its zero-based index on screen.
 */
public interface OfferGuiTelemetryHandler {

	void offerWasActivatedWithIndex(Offer offer, Integer index);

	void offerWasClosedWithIndex(Offer offer, Integer index);

	void offerWasDisplayedWithIndex(Offer offer, Integer index);

	void offerWasReleasedWithIndex(Offer offer, Integer index);
}
