/*
 * Stand-in for the user store's UserException (com.cisco.user).
 */
package com.cisco.user;

public class UserException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserException(String message) {
        super(message);
    }
}
