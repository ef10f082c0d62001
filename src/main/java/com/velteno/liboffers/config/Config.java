package com.velteno.liboffers.config;

public class Config {

	/**
	 * Constants only; not instantiable.
	 */
	private Config() {}

	public static final String DEFAULT_CHARSET = "UTF-8";

	public static final String SDK_VERSION = "2.5";
	public static final String SDK_BUILD_NUMBER = "433";

	public static final String OFFERS_API_VERSION = "1.5";
	public static final String OFFERS_API_NAME = "offersapi";
	public static final String TARGET_NAME = "offers";

	/**
	 * Stored percent-encoded, with ':' and '/' escaped. The fallback holds the same address
	 * unencoded.
	 */
	public static final String OFFERS_SERVER = "http%3A%2F%2Foffers-server.example";
	public static final String OFFERS_SERVER_FALLBACK = "http://offers-server.example";

	public static final String CONVERSION_SERVER = "http://tracker.example:8080/ConversionTracker/";



	/**
	 * Returns the SDK & API version strings, comma separated and in lower case i.e.
	 * "offers-&lt;version&gt;-&lt;build&gt;,offersapi-&lt;api version&gt;"
	 * 
	 * @return SDK name and version
	 */

	public static String getCombinedSDKAndAPIString(){

		String SDKString = getSDKString();
		String targetString = getOffersAPIString();

		// With the values above this gives "offers-2.5-433,offersapi-1.5". Lowercasing only
		// matters if a constant gains upper-case letters.
		return SDKString.toLowerCase() + "," + targetString.toLowerCase();
	}

	/**
	 * Returns the offers API version i.e offersapi-&lt;api version&gt;
	 * 
	 * @return API version
	 */
	public static String getOffersAPIString(){
		return Config.OFFERS_API_NAME + "-" + Config.OFFERS_API_VERSION;
	}

	/**
	 * Returns the SDK version i.e offers-&lt;version&gt;-&lt;build&gt;
	 * 
	 * @return SDK version
	 */
	public static String getSDKString(){
		return TARGET_NAME + "-" + Config.SDK_VERSION + "-" + Config.SDK_BUILD_NUMBER;
	}
}
