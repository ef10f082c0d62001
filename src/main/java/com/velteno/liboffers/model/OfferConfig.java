/*
 * Holds the offers configuration read from JSON by Jackson, ignoring unknown properties, together
 * with a 30-minute default cache expiry. Most settings are boxed values returned unchanged, so any
 * setting absent from the JSON reads as null. Two string fields are interpreted on demand.
 * rotationAlgorithm is decoded into the RotationAlgorithm enum, and telemetryStreams is searched
 * for single-letter flags that switch individual telemetry streams on.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 
 * The Offers Configuration.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable
{
    private static final long serialVersionUID = -4659459355130365769L;

	// 30 minutes
	public static Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = 1800000L;

    /**
     * UNKNOWN has no wire value of its own; getDecodedRotationAlgorithm returns it when
     * rotationAlgorithm is null or matches none of the other names.
     */
    public enum RotationAlgorithm
    {
    	UNKNOWN,
        ORDERED_LIST, 		// Strictly adhere to the order list
        ROUND_ROBIN,  		// Rotate through the offers one-by-one (and round robin back to the begining when needed)
        COMPLETELY_RANDOM,	// The next offer will be completely randomly of the offer set
        WEIGHTED_RANDOM 	// The next ofer will factor in the weighted priorities and probabilities 
    }

    /**
     * A null telemetryStreams counts as no streams; otherwise this is a plain substring test, so
     * each flag letter may appear anywhere and in any order.
     */
    private boolean trueIfContains(final String stream)
    {
    	return telemetryStreams != null ? telemetryStreams.contains(stream) : false;
    }

	/**
	 * Adds DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS to the current time; at its initial
	 * 1,800,000 ms (30 × 60 × 1000), a call at 12:00 gives 12:30, an eighth of the four-hour offer
	 * default.
	 */
	public Date defaultExpiryDate()
	{
		final Date expiryDate = new Date();
		final long now;

		now = expiryDate.getTime();
		expiryDate.setTime(now + DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
		return expiryDate;
	}

	// Parameters
	private Double 	bubbleSizeAdjust;
	private Double 	cornerPositionAdjust;    
	private String 	countryCode;
	/**
	 * Boolean and Integer settings stay null when absent, so unboxing a getter such as
	 * getDisableEmbeddedAppStore() into a primitive would throw NullPointerException.
	 */
	private Boolean	disableEmbeddedAppStore;
	private Boolean	enforceOrder;
	private Integer firstOfferWait;
    private String 	gameName;
    private String 	googleAccount;
	private Boolean	greyBackground;
	private Boolean	enableGreyBackgroundAfterAutoRelease;
    private String 	latestVersion;
	private Integer numberOfOffers;
	private Integer numberOfOffersAutoReleased;
	private Integer numberOfOffersCornerTap;
	/**
	 * Kept as the raw JSON string; getDecodedRotationAlgorithm turns it into the enum, while
	 * getRotationAlgorithm returns it undecoded.
	 */
	private String 	rotationAlgorithm;
    /**
     * Flag letters read by the telemetryStreams...Enabled methods: o for conversion, e for Google
     * events and v for Google page views.
     */
    private String 	telemetryStreams;
	private Integer telemetryThrottle;

		
	// ---------------------------------------------------------------------------------
    // Getters and setters
    // ---------------------------------------------------------------------------------

	public Double getBubbleSizeAdjust()
	{
		return bubbleSizeAdjust;
	}
    
	public Double getCornerPositionAdjust()
	{
		return cornerPositionAdjust;
	}
    
    public String getCountryCode()
    {
        return countryCode;
    }
    
    /**
     * Compares with case-sensitive equals against the exact constant names, so "ROUND_ROBIN" gives
     * ROUND_ROBIN while "round_robin" or null gives UNKNOWN.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm()
    {
    	RotationAlgorithm decoded = RotationAlgorithm.UNKNOWN;
    	
    	if (rotationAlgorithm != null)
    	{
	    	if (rotationAlgorithm.equals("ORDERED_LIST"))
	    		decoded = RotationAlgorithm.ORDERED_LIST;
	    	
	    	else if (rotationAlgorithm.equals("ROUND_ROBIN"))
	    		decoded = RotationAlgorithm.ROUND_ROBIN;
	    	
	    	else if (rotationAlgorithm.equals("COMPLETELY_RANDOM"))
	    		decoded = RotationAlgorithm.COMPLETELY_RANDOM;
	    	
	    	else if (rotationAlgorithm.equals("WEIGHTED_RANDOM"))
	    		decoded = RotationAlgorithm.WEIGHTED_RANDOM;
    	}
    	
    	return decoded;
    }

	public Boolean getDisableEmbeddedAppStore()
	{
		return disableEmbeddedAppStore;
	}
    
	public Boolean getEnableGreyBackgroundAfterAutoRelease() 
	{
		return enableGreyBackgroundAfterAutoRelease;
	}

	public Boolean getEnforceOrder()
	{
		return enforceOrder;
	}

	public Integer getFirstOfferWait()
	{
		return firstOfferWait;
	}

	public String getGameName()
	{
		return gameName;
	}

    public String getGoogleAccount()
    {
        return googleAccount;
    }

	public Boolean getGreyBackground()
	{
		return greyBackground;
	}

	public String getLatestVersion()
	{
		return latestVersion;
	}
    
	public Integer getNumberOfOffers()
	{
		return numberOfOffers;
	}

	public Integer getNumberOfOffersAutoReleased()
	{
		return numberOfOffersAutoReleased;
	}

	public Integer getNumberOfOffersCornerTap()
	{
		return numberOfOffersCornerTap;
	}

    public String getRotationAlgorithm()
    {
        return rotationAlgorithm;
    }
	
    public String getTelemetryStreams()
    {
        return telemetryStreams;
    }

	public Integer getTelemetryThrottle()
	{
		return telemetryThrottle;
	}
	
    // ---------------------------------------------------------------------------------
    // Getters and setters
    // ---------------------------------------------------------------------------------

	public void setBubbleSizeAdjust(final Double bubbleSizeAdjust)
	{
		this.bubbleSizeAdjust = bubbleSizeAdjust;
	}
    
	public void setCornerPositionAdjust(final Double cornerPositionAdjust)
	{
		this.cornerPositionAdjust = cornerPositionAdjust;
	}
    
	public void setCountryCode(final String countryCode)
	{
		this.countryCode = countryCode;
	}

	public void setDisableEmbeddedAppStore(final Boolean disableEmbeddedAppStore)
	{
		this.disableEmbeddedAppStore = disableEmbeddedAppStore;
	}
    
	public void setEnableGreyBackgroundAfterAutoRelease(final Boolean enableGreyBackgroundAfterAutoRelease)
	{
		this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
	}

	public void setEnforceOrder(final Boolean enforceOrder)
	{
		this.enforceOrder = enforceOrder;
	}

	public void setFirstOfferWait(final Integer firstOfferWait)
	{
		this.firstOfferWait = firstOfferWait;
	}

	public void setGameName(final String gameName)
	{
		this.gameName = gameName;
	}

    public void setGoogleAccount(final String googleAccount)
    {
        this.googleAccount = googleAccount;
    }

	public void setGreyBackground(final Boolean greyBackground)
	{
		this.greyBackground = greyBackground;
	}

	public void setLatestVersion(final String latestVersion)
	{
		this.latestVersion = latestVersion;
	}
    
	public void setNumberOfOffers(final Integer numberOfOffers)
	{
		this.numberOfOffers = numberOfOffers;
	}

	public void setNumberOfOffersAutoReleased(final Integer numberOfOffersAutoReleased)
	{
		this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
	}

	public void setNumberOfOffersCornerTap(final Integer numberOfOffersCornerTap)
	{
		this.numberOfOffersCornerTap = numberOfOffersCornerTap;
	}

	/**
	 * Accepts any string without checking it; an unrecognised value only shows up later as UNKNOWN
	 * from getDecodedRotationAlgorithm.
	 */
	public void setRotationAlgorithm(final String rotationAlgorithm)
    {
        this.rotationAlgorithm = rotationAlgorithm;
    }
	
	/**
	 * All three telemetryStreams...Enabled checks read this string on each call, so changing it
	 * changes their results at once.
	 */
	public void setTelemetryStreams(final String telemetryStreams)
	{
		this.telemetryStreams = telemetryStreams;
	}
	
	public void setTelemetryThrottle(final Integer telemetryThrottle)
	{
		this.telemetryThrottle = telemetryThrottle;
	}

	/**
	 * With telemetryStreams "oe" this returns true, as does the Google events check, while the
	 * page-views check returns false.
	 */
	public boolean telemetryStreamsConversionEnabled()
	{
		return trueIfContains("o");
	}

	public boolean telemetryStreamsGoogleEventsEnabled()
	{
		return trueIfContains("e");
	}

	public boolean telemetryStreamsGooglePageViewsEnabled()
	{
		return trueIfContains("v");
	}
	
	/**
	 * Prints rotationAlgorithm as the raw string rather than the decoded enum, so an unrecognised
	 * value is visible as written.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("OfferConfig{");
		sb.append("gameName='").append(gameName).append('\'');
		sb.append(", enforceOrder=").append(enforceOrder);
		sb.append(", numberOfOffersAutoReleased=").append(numberOfOffersAutoReleased);
		sb.append(", numberOfOffersCornerTap=").append(numberOfOffersCornerTap);
		sb.append(", numberOfOffers=").append(numberOfOffers);
		sb.append(", countryCode='").append(countryCode).append('\'');
		sb.append(", telemetryStreams='").append(telemetryStreams).append('\'');
		sb.append(", greyBackground=").append(greyBackground);
		sb.append(", enableGreyBackgroundAfterAutoRelease=").append(enableGreyBackgroundAfterAutoRelease);
		sb.append(", latestVersion='").append(latestVersion).append('\'');
		sb.append(", firstOfferWait=").append(firstOfferWait);
		sb.append(", googleAccount='").append(googleAccount).append('\'');
		sb.append(", disableEmbeddedAppStore=").append(disableEmbeddedAppStore);
		sb.append(", bubbleSizeAdjust=").append(bubbleSizeAdjust);
		sb.append(", cornerPositionAdjust=").append(cornerPositionAdjust);
		sb.append(", rotationAlgorithm='").append(rotationAlgorithm).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
