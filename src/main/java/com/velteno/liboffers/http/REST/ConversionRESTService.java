/*
 * Declares the conversion tracker's calls: one that takes the REST base URL, and start and store
 * events that return the tracker's answers.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/**
 * The conversion tracker's REST calls.
 */
public interface ConversionRESTService {

	void initialiseWithURL(String restUrl);

	ConversionResponse startEvent(String tracker, String callingBundleId);

	String storeEvent(String tracker, String callingBundleId, String actualBundleId);
}
