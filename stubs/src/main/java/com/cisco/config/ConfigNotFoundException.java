/*
 * Stand-in for the platform's com.cisco.config.ConfigNotFoundException.
 */
package com.cisco.config;

public class ConfigNotFoundException extends ConfigException {

    private static final long serialVersionUID = 1L;

    public ConfigNotFoundException(String message) {
        super(message);
    }
}
