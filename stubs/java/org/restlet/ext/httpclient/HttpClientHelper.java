/*
 * Stand-in for Restlet's HTTP client connector: it makes real HTTP GETs through java.net, so the
 * JVM's proxy settings apply.
 */
package org.restlet.ext.httpclient;

import org.restlet.resource.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientHelper {

    /** Restlet's status for a connector that could not communicate. */
    static final int CONNECTOR_ERROR_COMMUNICATION = 1001;

    /**
     * @param client the Restlet client to serve; not used by this stand-in
     */
    public HttpClientHelper(Object client) {
    }

    /**
     * @return the body of a 2xx answer
     * @throws ResourceException with the HTTP status of any other answer, or 1001 when there was
     *         none
     */
    public String get(String url) throws ResourceException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new ResourceException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (IOException e) {
            throw new ResourceException(CONNECTOR_ERROR_COMMUNICATION, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
