/*
 * Stand-in for the platform's com.cisco.config.ConfigException.
 */
package com.cisco.config;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
