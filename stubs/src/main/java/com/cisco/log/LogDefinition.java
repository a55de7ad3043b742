/*
 * Stand-in for the platform's log message definitions (com.cisco.log).
 */
package com.cisco.log;

/**
 * One message of a catalog: its key, severity, texts and parameters.
 */
public class LogDefinition {

    private final String key;
    private final int severity;
    private final String description;
    private final String recommendedAction;
    private final String explanation;
    private final LogParameter[] parameters;

    public LogDefinition(String key, int severity, String description, String recommendedAction,
            String explanation, LogParameter... parameters) {
        this.key = key;
        this.severity = severity;
        this.description = description;
        this.recommendedAction = recommendedAction;
        this.explanation = explanation;
        this.parameters = parameters;
    }
}
