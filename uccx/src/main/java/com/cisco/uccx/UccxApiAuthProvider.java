/*
 * Authenticates API requests that arrive as UccxApiAuthToken. The credential is either a bearer
 * token, checked through the IdS client, or a "user:password" pair, checked against the User
 * store. Both paths end in createPrincipal. It loads the User, marks it as SSO or checks its
 * password, maps its capabilities to role names through getRoles and builds a GenericPrincipal.
 * Password principals go into a static PrincipalCache shared by every instance, and that cache is
 * read before any new authentication. authenticate turns the principal's roles into authorities,
 * and getException converts any caught failure into a BadCredentialsException that carries the
 * original request token.
 */
package com.cisco.uccx;

import com.cisco.ccbu.common.ids.client.IdSClientException;
import com.cisco.ccbu.common.ids.client.factory.IdSClientFactory;
import com.cisco.ccbu.common.ids.client.models.TokenInfo;
import com.cisco.user.AdministratorCapability;
import com.cisco.user.AgentCapability;
import com.cisco.user.HistoricalCapability;
import com.cisco.user.SupervisorCapability;
import com.cisco.user.User;
import com.cisco.user.UserException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

public class UccxApiAuthProvider implements AuthenticationProvider {
	
	/** Logger */
	private static final ServiceLogger logger = ServiceLogger.getLogger();
	
	/** Principal Cache */
    private static PrincipalCache principalCache = new PrincipalCache();

	
	/**
	 * Only UccxApiAuthToken and its subclasses are accepted, which is what lets authenticate cast
	 * its argument without a check.
	 */
	@Override
	public boolean supports(Class<?> authentication) {
        return UccxApiAuthToken.class.isAssignableFrom(authentication);
	}

    @Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        String message = "";
        String userId = null;
        // Stays empty on the bearer path, so bearer logins produce a principal and result token
        // with an empty credential.
        String password = "";
        GenericPrincipal principal = null;
        
        UccxApiAuthToken authToken = (UccxApiAuthToken) authentication;
        String type = authToken.getAuthType();
        // Holds either a bearer token or a "user:password" string, depending on type.
        String tokenOrPassword = (String) authToken.getCredentials();

        try {
	        // Support Bearer token
	        if (type.equals("Bearer ")) {
	        	// The match needs the trailing space, so only a type of exactly "Bearer " takes
	        	// this branch and every other value is parsed as user:password.
	        	logger.debug("UccxApiAuthProvider.authenticate: authorization is Bearer");
	        	TokenInfo tokenInfo = validateBearerToken(tokenOrPassword);
	        	userId = (null==tokenInfo) ? null : tokenInfo.getUser_id();
	        	// Bearer principals are never cached, so each bearer request validates its token
	        	// again.
	        	principal = createPrincipal(userId, password, type);
	        } else {
		        String [] authvals = tokenOrPassword.split(":", 2);
		        
		        logger.debug("UccxApiAuthProvider.authenticate: authorization is Basic");

		        // A ':' is required. "alice:secret" gives two parts, and "a:b:c" gives "a" and the
		        // password "b:c", while "alice" is rejected here before any user lookup.
		        if (authvals.length!=2) {
		        	logger.debug("UccxApiAuthProvider.authenticate: BAD Request: authorization is not specified in request.");
		        	throw new BadCredentialsException("UccxApiAuthProvider.authenticate: BAD Request: authorization is not specified in request");
		        } else {
		        	// The UTF-8 round trip leaves well-formed strings unchanged; its only effect
		        	// is the checked UnsupportedEncodingException handled below.
		        	userId = new String(authvals[0].getBytes("UTF-8"),"UTF-8");
		        	password = new String(authvals[1].getBytes("UTF-8"), "UTF-8");
		        	
			        // reuse a cached principal, otherwise authenticate and build a new one
		        	principal = principalCache.get(userId, password);
		        	if (principal == null) {
		        		// On a miss, createPrincipal authenticates the password and also stores
		        		// the new principal in the cache under this login id.
		        		principal = createPrincipal(userId, password, "");
		        	}
		        }
	        }
	
	        // Each role becomes one GrantedAuthority; for example, roles for admin and agent give
	        // two authorities.
	        String[] roles = principal.getRoles();
	
	        Collection<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
	        for (String role : roles) {
	            grantedAuthorities.add(new GrantedAuthorityImpl(role));
	        }
	
	        // The GenericPrincipal itself becomes the principal, so its name is the id resolved in
	        // createPrincipal rather than the login id.
	        return new UsernamePasswordAuthenticationToken(principal, password, grantedAuthorities);
	
        } catch (UserException e) {
            message = "UccxApiAuthProvider.authenticate:: UserException - Username/Password invalid." + e.getMessage();
            logger.debug(message, e);
        } catch (SecurityException e) {
            message = "UccxApiAuthProvider.authenticate:: SecurityException." + e.getMessage();
            logger.debug(message, e);
        } catch (UnsupportedEncodingException e) {
            message = "UccxApiAuthProvider.authenticate:: UnsupportedEncodingException for user." + e.getMessage();
            logger.debug(message, e);
        } catch (IdSClientException e) {
        	message = "UccxApiAuthProvider.authenticate::IdSClientException for user." + e.getMessage();
        	logger.debug(message, e);
        }
        // Reached only after one of the catches above, each of which fills message; the
        // BadCredentialsException for a missing ':' is not a caught type and leaves the method
        // directly.
        throw getException(message, userId, authToken);

    }

    /**
     * returns a pre-configured AuthenticationException 
     * @param message
     * @param userId
     * @param authToken
     * @return
     */
    private AuthenticationException getException(String message, String userId, UccxApiAuthToken authToken) {
    	// Names the failed request token with the attempted user id, so its getName reports that
    	// id instead of falling back to the raw credential.
    	AuthenticationException exception = new BadCredentialsException(message);
    	//userId will be null if no Authorization header in request
    	authToken.setName(userId);
    	exception.setAuthentication(authToken);
    	return exception;
	}

	/**
     * returns the user object for the login user
     * @return
     */
    public static User getUserObjectFromPrincipal(String userId) {
    	// This is the same static cache that createPrincipal fills, and within this class it is
    	// filled only by password logins.
    	return principalCache.getUserObject(userId);
    }

	private TokenInfo validateBearerToken(String token) throws IdSClientException
	{
		TokenInfo tokenInfo  = null;
		try {
			// IdS client failures are logged and rethrown, and authenticate turns them into
			// BadCredentialsException.
			tokenInfo = IdSClientFactory.getIdSClient().validateToken(token);
			if ( (tokenInfo != null) &&  (tokenInfo.getUser_id() != null) ) {
				logger.debug("UccxApiAuthProvider.validateBearerToken: auth successful for user " + tokenInfo.getUser_id());
			}
		} catch (IdSClientException e) {
			logger.debug("UccxApiAuthProvider.validateBearerToken: Failed to validate token", e);
			throw e;
		}
		return tokenInfo;
	}

	private GenericPrincipal createPrincipal(String userId, String password, String type) throws UserException, SecurityException {
		User user = User.getUserById(userId, true);
		// Bearer users skip the password check because their token was already validated, and are
		// marked as SSO instead.
		if (type.equals("Bearer ")) {
			user.setSsoUser();
		} else {
			user.authenticate(password);
		}
        List<String> roleList = getRoles(user);
        // prefer the id held by the User object, which may differ from the login id
        String authUserId = (user.getId() == null) ? userId : user.getId();
        logger.debug(String.format("UccxApiAuthProvider.createPrincipal:Post authentication, login userId: '%s' is changed to '%s'", userId, authUserId));

        // The principal carries the resolved id but is cached under the login id, so later lookups
        // match what the client sends.
        GenericPrincipal principal = new GenericPrincipal(authUserId, password, roleList);
        if (!type.equals("Bearer ")) {
        	principalCache.put(userId, principal, user);
        }
		return principal;
	}
	
	/**
	 * Maps the user's capabilities to role names, one role per capability.
	 */
	static List<String> getRoles(User user) {
        Iterator<?> capabilities = user.getCapabilities();

        List<String> roleList = new ArrayList<String>(Role.SYSTEM_ROLES.size() );
        while ( capabilities.hasNext() ) {
            Object role = capabilities.next();

            // Each capability adds at most one role, and capabilities of other types add none; the
            // else-if order decides the role for an object that matches more than one type.
            if ( role instanceof AdministratorCapability ) {
                roleList.add( Role.ROLE_ADMIN.getRole() );
            }
            else if ( role instanceof SupervisorCapability ) {
                roleList.add( Role.ROLE_SUPERVISOR.getRole() );
            }
            else if ( role instanceof AgentCapability ) {
                roleList.add( Role.ROLE_AGENT.getRole() );
            }
            else if ( role instanceof HistoricalCapability ) {
                roleList.add( Role.ROLE_REPORTING.getRole() );
            }
        }
        return roleList;
	}

	/**
	 * Drops a cached principal by login id, the same key createPrincipal stores it under, and
	 * returns whatever the cache reports.
	 */
	public static boolean clearCache(String user) {
		return principalCache.remove(user);
	}
}
