package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OfferListProviderFactory {

	private static final Random random = new Random();

	/** Where the next round robin list starts; one offer later on each download. */
	private static int roundRobinStart = 0;

	private OfferListProviderFactory() {}

	/**
	 * ORDERED_LIST and UNKNOWN keep the order; ROUND_ROBIN starts one offer later on each use;
	 * COMPLETELY_RANDOM shuffles; WEIGHTED_RANDOM orders by a draw weighted by each offer's
	 * weightedPriority (an offer without a positive weight comes last).
	 */
	public static OfferListProvider providerForRotationAlgorithm(final OfferConfig.RotationAlgorithm algorithm) {

		return new OfferListProvider() {

			private List<Offer> offers;

			@Override
			public void initWithOffers(List<Offer> theOffers) {
				if (theOffers == null) {
					offers = null;
					return;
				}
				offers = new ArrayList<Offer>(theOffers);

				switch (algorithm) {
				case ROUND_ROBIN:
					if (!offers.isEmpty()) {
						Collections.rotate(offers, -(nextRoundRobinStart() % offers.size()));
					}
					break;
				case COMPLETELY_RANDOM:
					Collections.shuffle(offers, random);
					break;
				case WEIGHTED_RANDOM:
					// Each offer draws a key u^(1/weight); ordering by the keys, highest first, is a
					// draw without replacement weighted by the weights.
					final Map<Offer, Double> keys = new HashMap<Offer, Double>();
					for (Offer offer : offers) {
						Double weight = offer.getWeightedPriority();
						keys.put(offer, (weight == null || weight <= 0) ? -1 : Math.pow(random.nextDouble(), 1 / weight));
					}
					Collections.sort(offers, new Comparator<Offer>() {
						@Override
						public int compare(Offer a, Offer b) {
							return Double.compare(keys.get(b), keys.get(a));
						}
					});
					break;
				default:
					break;
				}
			}

			@Override
			public List<Offer> getOffers() {
				return offers;
			}
		};
	}

	private static synchronized int nextRoundRobinStart() {
		return roundRobinStart++;
	}
}
