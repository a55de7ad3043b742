/*
 * Stand-in for the platform's log mnemonics (com.cisco.log): the severity names that catalogs use
 * unqualified.
 */
package com.cisco.log;

public interface LogMnemonics {
    int ERROR = LogLevels.ERROR;
}
