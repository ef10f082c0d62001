/*
 * Stand-in for Restlet's Jackson converter: it turns a JSON body into an object through Jackson 1.
 */
package org.restlet.ext.jackson;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;

public class JacksonConverter {

    private final ObjectMapper mapper = new ObjectMapper();

    public <T> T toObject(String json, Class<T> target) {
        try {
            return mapper.readValue(json, target);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert to " + target.getName() + ": " + e, e);
        }
    }
}
