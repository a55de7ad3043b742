/*
 * Stand-in for the user store's HistoricalCapability (com.cisco.user): a user holds it when the
 * stand-in data file lists "Historical" among the user's capabilities.
 */
package com.cisco.user;

public class HistoricalCapability {
}
