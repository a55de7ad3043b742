package com.cisco.uccx;

import java.util.Arrays;
import java.util.Collection;

/**
 * Enumeration of UCCX application level roles 
 */
public enum Role 
{
	/**
	 * Role for Admin Privileges.
	 */
	ROLE_ADMIN("ROLE_ADMIN"),
	/**
	 * Role for Supervisor Privileges.
	 */
	ROLE_SUPERVISOR("ROLE_SUPERVISOR"),
	/**
	 * Role for Agent Privileges.
	 */
	ROLE_AGENT("ROLE_AGENT"),
	/**
	 * Role for Reporting Privileges.
	 */
	ROLE_REPORTING("ROLE_REPORTING");

	/**
	 * For every constant this string equals the constant's name, so getRole() and name() agree.
	 */
	private final String role;
	
	/**
	 * An enumeration of all system roles internally used for authorization 
	 * of users. 	 
	 */	
	public static final Collection<Role> SYSTEM_ROLES = Arrays.asList(ROLE_ADMIN, ROLE_SUPERVISOR, ROLE_AGENT, ROLE_REPORTING);
	
	Role(String role) {
		this.role = role;
	}
	
	/**
	 * Returns the role as a string.
	 * @return string representing the role enum
	 */
	public String getRole() {
		return role;
	}	
}
