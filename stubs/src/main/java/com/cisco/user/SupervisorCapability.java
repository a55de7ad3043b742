/*
 * Stand-in for the user store's SupervisorCapability (com.cisco.user): a user holds it when the
 * stand-in data file lists "Supervisor" among the user's capabilities.
 */
package com.cisco.user;

public class SupervisorCapability {
}
