package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

/**
 * Posts conversion events to the conversion tracker. Each call blocks until the tracker answers
 * and leaves the outcome in the container.
 */
public interface ConversionController {

	/**
	 * Posts that the target app has started. The result is the tracker's response when the start
	 * is a conversion, else null.
	 */
	void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer,
			String trackingId, String targetBundleId);

	/**
	 * Posts that the source app has opened the store page of the target app.
	 */
	void postStoreEvent(CallbackContainer<String> callbackContainer,
			String trackingId, String sourceBundleId, String targetBundleId);
}
