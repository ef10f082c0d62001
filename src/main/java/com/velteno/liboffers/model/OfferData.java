/*
 * Holds the offers server's JSON answer as Jackson fills it through the setters, skipping unknown
 * fields. It is Serializable so it can be written with Java serialization. A field absent from the
 * JSON, such as the offers list, stays null.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The offers server's answer: the config and the offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable
{
	/**
	 * A fixed value lets serialized copies still be read after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private OfferConfig offerConfig;
	private List<Offer> offers;

	public OfferConfig getOfferConfig()
	{
		return offerConfig;
	}

	public List<Offer> getOffers()
	{
		return offers;
	}

	public void setOfferConfig(final OfferConfig offerConfig)
	{
		this.offerConfig = offerConfig;
	}

	public void setOffers(final List<Offer> offers)
	{
		this.offers = offers;
	}

	@Override
	public String toString()
	{
		return "OfferData{offerConfig=" + offerConfig + ", offers=" + offers + '}';
	}
}
