/*
 * Stand-in for Restlet's Status: the code of an HTTP answer, or Restlet's own code (1000 and up)
 * for a connector failure.
 */
package org.restlet.data;

public class Status {

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
