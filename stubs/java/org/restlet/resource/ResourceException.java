/*
 * Stand-in for Restlet's ResourceException: a failed call with its Status.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

    private final Status status;

    public ResourceException(int code, String description) {
        super(description + " (" + code + ")");
        this.status = new Status(code);
    }

    public Status getStatus() {
        return status;
    }
}
