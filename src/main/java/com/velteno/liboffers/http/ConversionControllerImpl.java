/*
 * Sends conversion tracking events (an app start and a store event) to the conversion server and
 * reports each outcome through the caller's CallbackContainer instead of a return value. Each post
 * method checks its arguments and throws IllegalArgumentException when one is missing, then builds
 * the REST service, makes one call and catches any Throwable. It then sets success, reason and
 * result on the container. A 404 from the start call counts as success with no result, while any
 * failure of the store call counts as failure.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.restlet.resource.ResourceException;

/**
 * Implementation of {@link ConversionController}
 * 
 */
@EBean
public class ConversionControllerImpl implements ConversionController {

	/**
	 * Null until the first post; each post replaces it with a fresh service from lazyInit.
	 */
	private ConversionRESTService conversionRESTServiceController;

	/**
	 * Simple lazy init
	 */
	private void lazyInit() {

		// Init REST service
		this.conversionRESTServiceController = new ConversionRestletServiceController();
		// Every service built here targets Config.CONVERSION_SERVER.
		this.conversionRESTServiceController.initialiseWithURL(Config.CONVERSION_SERVER);
	}

	/*
	 * @see com.velteno.liboffers.http.ConversionController#postStartEvent
	 * (com.velteno.liboffers.model.CallbackContainer, 
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, 
			String trackingId, String targetBundleId) {
		
		if (callbackContainer == null) {
			throw new IllegalArgumentException("No callbackContainer");
		}

		if (trackingId == null || trackingId.isEmpty()) {
			throw new IllegalArgumentException("No trackingId");
		}

		if (targetBundleId == null || targetBundleId.isEmpty()) {
			throw new IllegalArgumentException("No target bundle ID");
		}

		lazyInit();

		// Stays 0 unless a ResourceException carries an HTTP status, so a network error without a
		// status still takes the failure branch below.
		int eCode = 0;

		ConversionResponse response = null;

		try {

			response = this.conversionRESTServiceController.startEvent(trackingId, targetBundleId);

		} catch (Throwable e) {

			if (e instanceof ResourceException) {
				ResourceException re = (ResourceException)e;
				// For example, a 404 reply gives eCode 404, which then overrides the null response
				// and reports success.
				eCode = re.getStatus().getCode();
			}

			// Return a string describing the error
			callbackContainer.setReason(e.getLocalizedMessage());
		}

		// Check the result   	
		if (eCode == 404) { 
			
			// A 404 (unknown tracking id) is treated as success with no result
			callbackContainer.setSuccess(true);
			// Clears the exception message that the catch block stored, so a 404 success carries
			// no reason.
			callbackContainer.setReason(null);
			callbackContainer.setResult(null);

		} else if (response == null) { 
			
			// Report failure
			callbackContainer.setSuccess(false);
			// The reason set in the catch block, if an exception was thrown, is kept for the
			// caller.
			callbackContainer.setResult(null);

		} else {

			// Great
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(response);
			callbackContainer.setReason(null);
		}

		return;
	}

	/*
	 * @see com.velteno.liboffers.http.ConversionController#postStoreEvent(com.velteno.liboffers.model.CallbackContainer, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void postStoreEvent(CallbackContainer<String> callbackContainer,
			String trackingId, String sourceBundleId, String targetBundleId) {

		if (callbackContainer == null) {
			throw new IllegalArgumentException("No callbackContainer");
		}

		if (trackingId == null || trackingId.isEmpty()) {
			throw new IllegalArgumentException("No trackingId");
		}

		if (targetBundleId == null || targetBundleId.isEmpty()) {
			throw new IllegalArgumentException("No target bundle ID");
		}

		if (sourceBundleId == null || sourceBundleId.isEmpty()) {
			throw new IllegalArgumentException("No source bundle ID");
		}

		lazyInit();

		String response = null;

		try {

			// The argument order is tracking ID, source bundle, then target bundle; any thrown
			// exception leaves response null and reports failure.
			response = this.conversionRESTServiceController.storeEvent(trackingId, sourceBundleId, targetBundleId);

		} catch (Throwable e) {

			// Return a string describing the error
			callbackContainer.setReason(e.getLocalizedMessage());
		}

		// Check the result   	
		if (response == null) { 
			// Report failure
			callbackContainer.setSuccess(false);
			callbackContainer.setResult(null);

		} else {

			// Great
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(response);
			callbackContainer.setReason(null);
		}

		return;
	}
}
