/*
 * Stand-in for the platform's com.cisco.app.ApplicationException: a plain checked exception.
 */
package com.cisco.app;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
