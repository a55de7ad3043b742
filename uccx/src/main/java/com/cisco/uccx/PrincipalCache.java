package com.cisco.uccx;

import com.cisco.user.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.realm.GenericPrincipal;

/**
 * A map of user ID keys to Principal objects which serves as a cache for 
 * user principals. This class is thread safe. This class implements 
 * ICredentialsUpdateListener. 
 */
public class PrincipalCache implements ICredentialsUpdateListener
{	
	private static final ServiceLogger logger= ServiceLogger.getLogger();
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long LIFE_TIME_MILLS = 30L*60*1000; 	// LIFE TIME IN MILLI SECONDS 
																//that means the principal refresh 
																//interval is 30 minutes
	
	private transient Map<String, PrincipalWithTimeout> cache;


	/**
	 * A map of user id   to authenticated uccx principal instance 
	 * contains the value and the time stamp 
	 */
	private static final class PrincipalWithTimeout  
	{
		private GenericPrincipal principal = null;
		/**
		 * Set once at construction, so every put restarts an entry's lifetime.
		 */
		private final long timeStamp;
		private User userObject;
		
		
		public PrincipalWithTimeout(GenericPrincipal principal, User user)
		{
			this.principal = principal; 
			timeStamp = System.currentTimeMillis();
			userObject = user; 
		}


		public GenericPrincipal getPrincipal()
		{
			return principal;
		}


		public long getTimeStamp()
		{
			return timeStamp;
		}


		public User getUserObject()
		{
			return userObject;
		} 
		
	}
	
	/**
	 * Constructs an instance of PrincipalCache. 	
	 */
	public PrincipalCache()
	{
		// ConcurrentHashMap rejects null keys, so every userId passed to this class must be
		// non-null.
		cache = new ConcurrentHashMap<String, PrincipalWithTimeout>();
	}
	
	
	/**
	 * remove the user principal cache for the user  
	 * @param userId
	 * @return true if a cached principal was removed
	 */
	public boolean remove (String userId) 
	{
	return cache.remove(userId) != null; 
		
	}
	

	/**
	 * Credential updates are not handled here, so returning false
	 */
	@Override
	public boolean update(String userId, String password, List<String> roles)
	{
		return false;
	}
	
	
	/**
	 * Retrieves the Principal cache instance for the specified user from the local cache if exists
	 * @param userId	the user ID
	 * @returns		a Principal instance if all the credentials for the corresponding user are in the 
	 * cache, otherwise returns null
	 */
	public GenericPrincipal get(String userId, String password)
	{
		logger.debug(String.format("Trying to retrieve principal with user id %s",userId));
		// Runs before the lookup so an expired entry is never returned.
		removeOld(userId);
		PrincipalWithTimeout principalWithTimeout = cache.get(userId);
		GenericPrincipal uccxPrincipal = null;
		if (principalWithTimeout != null) 
		{
			// Exact, case-sensitive password comparison. A mismatch returns null but leaves the
			// entry cached.
			uccxPrincipal = principalWithTimeout.getPrincipal();
			// check if the password match
			return uccxPrincipal.getPassword().equals(password)? uccxPrincipal: null; 
			
		}  		
		return null;
	}
	
	
	/** 
	 * Puts an authenticated principal corresponding to the specified user into the local cache.
	 * @param userId	the user ID of a user 
	 * @param  principal An authenticated user UCCX principal instance 
	 */	
	public void put(String userId, GenericPrincipal principal, User user)
	{
		// A null principal is ignored and any existing entry stays.
		if (principal != null)
		{
			logger.debug("Update the cache with principal for user: " + userId);
			// Replaces any entry for this user and restarts its 30-minute lifetime.
			cache.put(userId, new PrincipalWithTimeout(principal, user));
		}
	}
	
	
	/** 
	 * Removes older value from the cache
	 * @param userId	the user ID of a user 
	 */ 
	private void removeOld(String userId)
	{
		PrincipalWithTimeout principalWithTimeout = cache.get(userId);
		if (principalWithTimeout != null) 
		{
			long timeStamp = principalWithTimeout.getTimeStamp();
			// Strictly greater: an entry exactly 1,800,000 ms old is still served. Expiry is only
			// checked from get(), so entries for users never looked up again stay in the map.
			if (System.currentTimeMillis() - timeStamp > LIFE_TIME_MILLS)
			{
				logger.debug(String.format("Removing old principal with user id %s",userId));
				
				//remove the old version of the PrincipalWithTimeout;
				cache.remove(userId); 
			} 
		}   
	}

	
	/**
	 * Retrieves the User Object instance for the specified user from the local cache if exists
	 * @param userId	the user ID
	 * @returns		a User instance if the user is in the cache, otherwise returns null
	 */
	public User getUserObject(String userId)
	{
		// No age check here; an expired entry that get() has not yet removed still yields its
		// User.
		PrincipalWithTimeout principal = cache.get(userId);
		return principal == null? null: principal.getUserObject(); 
	}
	
	
}
