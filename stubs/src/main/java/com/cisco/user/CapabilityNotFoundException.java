/*
 * Stand-in for the user store's CapabilityNotFoundException (com.cisco.user).
 */
package com.cisco.user;

public class CapabilityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CapabilityNotFoundException(String message) {
        super(message);
    }
}
