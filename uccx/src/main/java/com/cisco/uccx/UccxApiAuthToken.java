/*
 * Carries an API request's authorization type, raw credential and web request details into
 * UccxApiAuthProvider. It always reports itself as unauthenticated and has no principal or
 * authorities. After a failure the provider sets name, so getName shows the attempted user id
 * rather than the credential.
 */
package com.cisco.uccx;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class UccxApiAuthToken implements Authentication {

	private static final long serialVersionUID = 1L;
	/* This is the token sent by client in the Authorization header */
	private String token;
	
	/* The the authorization type for the request */
	private String authType;
	
	/* name - will be set by AuthProvider */
	private String name;
    
	/* The request details */
    private WebAuthenticationDetails details;

    public UccxApiAuthToken(String authType, String token, WebAuthenticationDetails details) {

        this.authType = authType;
        this.token = token;
        this.details = details;
    }

    public Object getPrincipal() {
        return null;
    }

    public Object getCredentials() {
    	return this.token;
    }

    public String getName() {
        // Falls back to the token while name is still null.
        return (null != name) ? name : token;
    }

    public Collection<GrantedAuthority> getAuthorities() {

        return null;
    }

    public Object getDetails() {

        return this.details;
    }

    /**
     * Always false, and setAuthenticated ignores its argument, so a successful login is
     * represented by the separate token the provider returns.
     */
    public boolean isAuthenticated() {

        return false;
    }

    public void setAuthenticated(boolean authenticated) throws IllegalArgumentException {
    }

    public String getAuthType() {
    	return this.authType;
    }
    public void setAuthType(String authType) {
    	this.authType = authType;
    }
    
    public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setName(String userId) {
		this.name = userId;
	}
}
