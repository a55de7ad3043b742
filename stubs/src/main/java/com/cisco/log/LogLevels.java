/*
 * Stand-in for the platform's trace levels (com.cisco.log), syslog-numbered.
 */
package com.cisco.log;

public interface LogLevels {
    int ERROR = 3;
    int DEBUG = 7;
}
