package com.cisco.uccx;

import java.util.List;

/**
 * An interface for updating credential changes. Implemented by clients the need to be notified 
 * of changes to the security credentials of a user. 
 */
public interface ICredentialsUpdateListener 
{
	/**
	 * Updates a client of a change in the security credentials of a user.
	 * @param userId 	the id of the user 
	 * @param password  the password of the user
	 * @param roles		the roles of the user
	 * @return true if the update was successful and otherwise false
	 */
	public boolean update(String userId, String password, List<String> roles);
}
