/*
 * Stand-in for the part of Restlet's Engine that ConversionRestletServiceController uses: the
 * process-wide lists of registered converters and client connectors, which ClientResource reads.
 */
package org.restlet.engine;

import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine {

    private static final Engine instance = new Engine();

    private final List<JacksonConverter> registeredConverters = new CopyOnWriteArrayList<JacksonConverter>();
    private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<HttpClientHelper>();

    public static Engine getInstance() {
        return instance;
    }

    public List<JacksonConverter> getRegisteredConverters() {
        return registeredConverters;
    }

    public List<HttpClientHelper> getRegisteredClients() {
        return registeredClients;
    }
}
