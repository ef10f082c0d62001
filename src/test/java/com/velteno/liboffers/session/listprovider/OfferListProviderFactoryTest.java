/*
 * Checks the order in which each provider from OfferListProviderFactory hands back the shared four
 * offers, reading each order as a string of offer digits. A fresh provider is made and given
 * OFFERS on every call to order. The ordered and unknown algorithms must keep the list's order,
 * and round robin must start one place later on each new provider. The random algorithms must
 * return permutations of the whole list, and weighted random must favour the heaviest offer and
 * put the zero-weight one last.
 */
package com.velteno.liboffers.session.listprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig.RotationAlgorithm;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfferListProviderFactoryTest {

	/**
	 * Weights 0, 1, 1000 and 1: offer2 holds 1000 of the 1002 total weight and offer0 holds none,
	 * which the weighted assertions rely on.
	 */
	private static final List<Offer> OFFERS = new ArrayList<Offer>();

	static {
		double[] weights = {0, 1, 1000, 1};
		for (int i = 0; i < weights.length; i++) {
			Offer offer = new Offer();
			offer.setName("offer" + i);
			offer.setWeightedPriority(weights[i]);
			OFFERS.add(offer);
		}
	}

	private static String order(RotationAlgorithm algorithm) {
		OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(algorithm);
		provider.initWithOffers(OFFERS);
		StringBuilder names = new StringBuilder();
		for (Offer offer : provider.getOffers()) {
			// The name "offerN" minus its first five characters leaves the digit N, so the list's
			// own order reads "0123".
			names.append(offer.getName().substring(5));
		}
		return names.toString();
	}

	@Test
	public void orderedAndUnknownKeepTheOrderAndRoundRobinStartsOneLaterEachTime() {
		assertEquals("0123", order(RotationAlgorithm.ORDERED_LIST));
		assertEquals("0123", order(RotationAlgorithm.UNKNOWN));

		String first = order(RotationAlgorithm.ROUND_ROBIN);
		String second = order(RotationAlgorithm.ROUND_ROBIN);
		// Searching the order in the list repeated four times gives its starting offset, e.g. a
		// first order "1230" is found at 1, so the second must be "2301", found at 2.
		assertEquals("0123012301230123".indexOf(first) + 1, "0123012301230123".indexOf(second));
		// Only the first element is checked, which is enough to show that the rotation was not
		// applied to OFFERS in place.
		assertEquals("the given list is left as it was", "offer0", OFFERS.get(0).getName());

		OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(RotationAlgorithm.ROUND_ROBIN);
		provider.initWithOffers(null);
		assertNull(provider.getOffers());
	}

	@Test
	public void randomOrdersAreDrawsOfTheWholeList() {
		Set<String> shuffles = new HashSet<String>();
		int heavyFirst = 0;
		for (int i = 0; i < 200; i++) {
			shuffles.add(order(RotationAlgorithm.COMPLETELY_RANDOM));
			String weighted = order(RotationAlgorithm.WEIGHTED_RANDOM);
			// Offer0 has weight 0, so every weighted draw must place it last.
			assertTrue(weighted, weighted.endsWith("0"));
			heavyFirst += weighted.startsWith("2") ? 1 : 0;
		}
		for (String shuffle : shuffles) {
			// split("") yields one string per character, so four distinct characters mean a draw
			// holds all four offers, each once.
			assertEquals(4, new HashSet<String>(Arrays.asList(shuffle.split(""))).size());
		}
		// More than 10 of the 24 possible orders must appear in 200 draws, which rules out a fixed
		// or barely varying shuffle.
		assertTrue("shuffles: " + shuffles, shuffles.size() > 10);
		assertTrue("heaviest first " + heavyFirst + " times", heavyFirst > 180);
	}
}
