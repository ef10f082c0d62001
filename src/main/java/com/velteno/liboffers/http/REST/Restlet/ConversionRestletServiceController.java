/*
 * Calls a remote conversion-tracking REST service through a single Restlet ClientResource.
 * initialiseWithURL must run first: it changes the process-wide Restlet Engine, then creates the
 * resource and keeps the base URL. startEvent and storeEvent each reset that shared resource to
 * the base URL and append path segments and query parameters. Each then issues a GET, and on a
 * ResourceException it logs its arguments and rethrows.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * Restlet specific conversion model service controller.
 */
public class ConversionRestletServiceController implements ConversionRESTService 
{
    @SuppressWarnings("UnusedDeclaration")
    private static final String LOG_TAG = "ConversionRestletServiceController";
    
    /**
     * Null until initialiseWithURL runs; both event calls rewrite this one object's reference
     * rather than building a new resource.
     */
    private ClientResource restletService;
    private String baseUrl;

    @Override
    public void initialiseWithURL(String restUrl)
    {
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());

        // Jackson lets get(ConversionResponse.class) turn the JSON body into the model object; the
        // Engine lists are global, so these changes reach every Restlet client in the process.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Clearing first leaves HttpClientHelper as the only client connector, so requests use it
        // and no other.
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
        restletService = new ClientResource(restUrl);
        baseUrl = restUrl;

    }
    
    @Override
    public ConversionResponse startEvent(final String tracker, final String callingBundleId)
    {
        try
        {
            // The URL held by restletService is reset to the base URL first, then segments and query
            // parameters give the base URL plus conversionTracker/startEvent?trackingId=...&targetBundleId=....
            restletService.setReference(baseUrl);
            restletService.addSegment("conversionTracker");
            restletService.addSegment("startEvent");

            restletService.addQueryParameter("trackingId", tracker);
            restletService.addQueryParameter("targetBundleId", callingBundleId);

            return restletService.get(ConversionResponse.class);
            
        } catch (ResourceException re)
        {
            OffersLog.e(LOG_TAG, "Failed to start event [" + tracker + "][" + callingBundleId + "]");
            // The exception is rethrown unchanged after logging, so callers must handle
            // ResourceException themselves.
            throw re;
        }
}

    
    @Override
    public String storeEvent(final String tracker, final String callingBundleId, final String actualBundleId)
    {
        try
        {
            // Gives
            // base/conversionTracker/storeEvent?trackingId=...&sourceBundleId=...&targetBundleId=...;
            // without this reset the segments and parameters would be added to the previous call's
            // URL.
            restletService.setReference(baseUrl);
            restletService.addSegment("conversionTracker");
            restletService.addSegment("storeEvent");

            restletService.addQueryParameter("trackingId", tracker);
            restletService.addQueryParameter("sourceBundleId",	callingBundleId);
            restletService.addQueryParameter("targetBundleId",	actualBundleId);

            final String data = restletService.get(String.class);
            // A null result for the body becomes an empty string, so callers never receive null on
            // success.
            return data == null ? "" : data;
            
        } catch (ResourceException re)
        {
            OffersLog.e(LOG_TAG, "Failed to store event [" + tracker + "][" + callingBundleId + "][" + actualBundleId + "]");
            throw re;
        }
    }
}
