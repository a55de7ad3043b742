/*
 * Stand-in for the platform's log message definitions (com.cisco.log): the type that catalogs
 * list; nothing here reads the messages.
 */
package com.cisco.log;

public class LogDefinition {

    public LogDefinition(String key, int severity, String description, String recommendedAction,
            String explanation, LogParameter... parameters) {
    }
}
