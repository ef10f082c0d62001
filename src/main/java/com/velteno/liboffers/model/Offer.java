/*
 * Holds one offer as read from JSON by Jackson, which skips unknown properties, plus raw image
 * bytes set at runtime. The string type field is mapped on demand to the OfferType enum. The
 * stored bytes are decoded into a Bitmap each time one is requested, and readyToDisplay reports
 * whether those bytes have been set. defaultExpiryDate gives a cache expiry a fixed interval from
 * now.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 *
 * This class encapsulates an offer, its parameters and metadata.
 *
 * Each offer can be one of the following (types defined in OfferType):
 *
 * OFFER_TYPE_HREF
 * OFFER_TYPE_INTERSTITIAL
 * OFFER_TYPE_GOOGLEPLAY
 * OFFER_TYPE_AMAZON
 * OFFER_TYPE_SAMSUNG

 */
@SuppressWarnings("UnusedDeclaration")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable
{

	// 4 hours
	public static Long DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS = 14400000L;

	/**
	 * Adds DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS to the current time; at its initial
	 * 14,400,000 ms (4 × 60 × 60 × 1000), a call at 12:00 gives 16:00. The field is static, so
	 * changing it affects every later call on every offer.
	 */
	public Date defaultExpiryDate()
	{
		final Date expiryDate = new Date();
		final long now;

		now = expiryDate.getTime();
		expiryDate.setTime(now + DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS);
		return expiryDate;
	}

	private static final long serialVersionUID = -3656838681570812185L;

	// Offer types
	private static final String OFFER_TYPE_AMAZON 			= "amazon";
	/**
	 * Wire values of the type field; getOfferType compares against them with case-sensitive
	 * equals, so "GooglePlay" does not match "googleplay".
	 */
	private static final String OFFER_TYPE_GOOGLEPLAY 		= "googleplay";
	private static final String OFFER_TYPE_HREF 			= "weblink";
	private static final String OFFER_TYPE_INTERSTITIAL 	= "interstitial";
	private static final String OFFER_TYPE_SAMSUNG 			= "samsung";

	// The public offer type enumeration
	public enum OfferType
	{
		/**
		 * Returned by getOfferType for any non-empty type string that matches none of the wire
		 * values.
		 */
		OFFER_TYPE_UNKNOWN,
		OFFER_TYPE_HREF,
		OFFER_TYPE_INTERSTITIAL,
		OFFER_TYPE_GOOGLEPLAY,
		OFFER_TYPE_AMAZON,
    OFFER_TYPE_SAMSUNG
	}

	// From the JSON:
	private String	href;
	private Long	id;
	private Double	weightedPriority;
	private String	image;
	private String	imageName;
	private String	name;
	private String	type;
	private String 	targetBundleId;
	private String	htmlPackage;
	private Boolean	embeddedWebView;
	
	// Runtime calculated values
	private byte[] bitmapData;

    
    /**
     * A null or empty type throws IllegalStateException instead of mapping to OFFER_TYPE_UNKNOWN;
     * for example "samsung" gives OFFER_TYPE_SAMSUNG and "video" gives OFFER_TYPE_UNKNOWN.
     */
    public OfferType getOfferType()
    {
    	if (type == null || type.isEmpty())
    		throw new IllegalStateException("No offer type set");

    	OfferType realType = OfferType.OFFER_TYPE_UNKNOWN;
    	
    	if (type.equals(OFFER_TYPE_HREF))
    		realType = OfferType.OFFER_TYPE_HREF;
    	
    	else if (type.equals(OFFER_TYPE_INTERSTITIAL))
        			realType = OfferType.OFFER_TYPE_INTERSTITIAL;
    	
    	else if (type.equals(OFFER_TYPE_GOOGLEPLAY))
        			realType = OfferType.OFFER_TYPE_GOOGLEPLAY;
    	
    	else if (type.equals(OFFER_TYPE_AMAZON))
        			realType = OfferType.OFFER_TYPE_AMAZON;
    	
    	else if (type.equals(OFFER_TYPE_SAMSUNG))
        			realType = OfferType.OFFER_TYPE_SAMSUNG;

   		return realType;
    }
    
    /**
     * Decodes bitmapData on every call, so each call returns a new Bitmap; returns null when no
     * bytes are set or when BitmapFactory cannot decode them.
     */
    public Bitmap getPurgableBitmap()
    {
    	Bitmap bitmap = null;
    	
    	if (bitmapData != null)
    	{
    		final BitmapFactory.Options options = new BitmapFactory.Options();
    		
    		// Purgeable pixels may be freed by the system and re-decoded from the input bytes when
    		// needed, and input-shareable lets the bitmap keep a reference to bitmapData instead
    		// of copying it.
    		options.inPurgeable = true;
    		options.inInputShareable = true;
    		
    		bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
    	}
    	
    	return bitmap;
    }

    /**
     * True as soon as any byte array is set, even one that would not decode.
     */
    public boolean readyToDisplay()
    {
    	return(bitmapData != null);
    }
    
    // ---------------------------------------------------------------------------------
    // Getters and setters
    // ---------------------------------------------------------------------------------

	public byte[] getBitmapData()
	{
		return bitmapData;
	}

	public Boolean getEmbeddedWebView()
	{
		return embeddedWebView;
	}
    
	public String getHref()
	{
		return href;
	}

	public String getHtmlPackage()
	{
		return htmlPackage;
	}

	public Long getId()
	{
		return id;
	}

	public String getImage()
	{
		return image;
	}

	public String getImageName()
	{
		return imageName;
	}

	public String getName()
	{
		return name;
	}

	public String getTargetBundleId()
	{
		return targetBundleId;
	}

	public String getType()
	{
		return type;
	}
    
	public Double getWeightedPriority()
	{
		return weightedPriority;
	}
	
	/**
	 * Stores the array reference as given, so later changes to the caller's array show up in
	 * getPurgableBitmap; being non-transient, it is part of the Java serialized form.
	 */
	public void setBitmapData(final byte[] bitmapData)
	{
		this.bitmapData = bitmapData;
	}

	public void setEmbeddedWebView(final Boolean embeddedWebView)
	{
		this.embeddedWebView = embeddedWebView;
	}
    
	public void setHref(final String href)
	{
		this.href = href;
	}

	public void setHtmlPackage(final String htmlPackage)
	{
		this.htmlPackage = htmlPackage;
	}

	public void setId(final Long id)
	{
		this.id = id;
	}

	public void setImage(final String image)
	{
		this.image = image;
	}

	public void setImageName(final String imageName)
	{
		this.imageName = imageName;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setTargetBundleId(final String targetBundleId)
	{
		this.targetBundleId = targetBundleId;
	}
	
	public void setType(final String type)
	{
		this.type = type;
	}

	public void setWeightedPriority(final Double weightedPriority)
	{
		this.weightedPriority = weightedPriority;
	}
	
	/**
	 * Lists the JSON-backed fields only; bitmapData is left out.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("Offer{");
		sb.append("name='").append(name).append('\'');
		sb.append(", id=").append(id);
		sb.append(", targetBundleId='").append(targetBundleId).append('\'');
		sb.append(", href='").append(href).append('\'');
		sb.append(", imageName='").append(imageName).append('\'');
		sb.append(", image='").append(image).append('\'');
		sb.append(", type='").append(type).append('\'');
		sb.append(", htmlPackage='").append(htmlPackage).append('\'');
		sb.append(", embeddedWebView=").append(embeddedWebView);
		sb.append(", weightedPriority=").append(weightedPriority);
		sb.append('}');
		return sb.toString();
	}
}
