/*
 * Stand-in for Restlet's ClientResource: it builds the address from segments and query
 * parameters, GETs it through the first registered client connector and converts the body
 * through the registered converters.
 */
package org.restlet.resource;

import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ClientResource {

    private String uri;
    private final StringBuilder query = new StringBuilder();

    public ClientResource(String uri) {
        this.uri = uri;
    }

    public void setReference(String uri) {
        this.uri = uri;
        query.setLength(0);
    }

    public void addSegment(String segment) {
        uri = (uri.endsWith("/") ? uri : uri + "/") + encode(segment);
    }

    public void addQueryParameter(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
    }

    public <T> T get(Class<T> resultClass) throws ResourceException {
        // The first registered client, and below the first registered converter, serve any URI and
        // target class, while Restlet picks a connector by protocol and a converter by score.
        String body = Engine.getInstance().getRegisteredClients().get(0).get(uri + query);
        if (resultClass == String.class) {
            return resultClass.cast(body);
        }
        for (JacksonConverter converter : Engine.getInstance().getRegisteredConverters()) {
            return converter.toObject(body, resultClass);
        }
        throw new IllegalStateException("No converter registered for " + resultClass.getName());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
