/*
 * Stand-in for the identity service client's IdSClientException (a sign-in service).
 */
package com.cisco.ccbu.common.ids.client;

public class IdSClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdSClientException(String message) {
        super(message);
    }
}
