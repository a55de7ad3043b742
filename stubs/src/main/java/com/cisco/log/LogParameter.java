/*
 * Stand-in for the platform's log parameters (com.cisco.log).
 */
package com.cisco.log;

public final class LogParameter {

    public static final LogParameter EXCEPTION_REASON = new LogParameter();

    private LogParameter() {
    }
}
