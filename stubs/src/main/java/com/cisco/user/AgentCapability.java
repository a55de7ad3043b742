/*
 * Stand-in for the user store's AgentCapability (com.cisco.user): a user holds it when the
 * stand-in data file lists "Agent" among the user's capabilities.
 */
package com.cisco.user;

public class AgentCapability {
}
