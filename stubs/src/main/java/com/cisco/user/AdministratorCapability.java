/*
 * Stand-in for the user store's AdministratorCapability (com.cisco.user): a user holds it when the
 * stand-in data file lists "Administrator" among the user's capabilities.
 */
package com.cisco.user;

public class AdministratorCapability {
}
