/*
 * Servlet filter that authenticates web-service requests from the Authorization header before
 * passing them down the chain. doFilter first checks the rebuilt request URL against a pattern of
 * open resources, and those requests pass straight through. Other requests go to
 * attemptAuthentication, which takes a Bearer token or a Base64-decoded Basic value and wraps it
 * in a UccxApiAuthToken for the authentication manager. On success the result is stored in the
 * SecurityContextHolder. Any failure goes through the base class's unsuccessfulAuthentication, and
 * the chain is not continued.
 */
package com.cisco.uccx;

import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * 
 * this is our filter that authenticates api requests, except the
 * authenticate, contact, cuicserviceurl and chat resources
 */
public class UccxApiAuthFilter extends AbstractAuthenticationProcessingFilter
{
	/**
	 * Both prefixes include the trailing space, so a bare "Bearer" or a lowercase "bearer x"
	 * matches neither and authentication fails.
	 */
	public static final String BASIC = "Basic ";
	 public static final String BEARER = "Bearer ";
	 public static final String HEADER_AUTH="Authorization";
	 private static final ServiceLogger logger = ServiceLogger.getLogger();
	 
	 
	    /**
	     * Processes any URL.
	     */
	    public UccxApiAuthFilter()
	    {
	        super("/**");
	   
	    }
	 
	    
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		logger.debug("UccxApiAuthFilter.doFilter:In SecurityFilter: doFilter()"); 
		Authentication authResult = null;
		HttpServletRequest httpReq = (HttpServletRequest)req;
		HttpServletResponse httpRes = (HttpServletResponse)resp;
		boolean authenticationNeeded = needsAuthentication(httpReq);
		if(authenticationNeeded) {
			logger.debug("UccxApiAuthFilter.doFilter:Request needs to be authenticated"); 
			// On failure this hands the exception to the base class's failure path and returns
			// null.
			authResult = attemptAuthentication(httpReq, httpRes);
		}
		// Continues only for open URLs or a non-null result; a failed request ends here with
		// whatever response the failure path produced.
		if(!authenticationNeeded || (isSuccessfulAuthentication(authResult)))
			chain.doFilter(req, resp);
	}

	private boolean isSuccessfulAuthentication(Authentication authResult) {
		return (null != authResult);
	}

	/* (non-Javadoc)
	 * @see org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter#requiresAuthentication(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean requiresAuthentication(HttpServletRequest request,
											 HttpServletResponse response) {
		return true;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter#successfulAuthentication(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.springframework.security.core.Authentication)
	 */
	@Override
	protected void successfulAuthentication(HttpServletRequest request,
											HttpServletResponse response, Authentication authResult)
	throws IOException, ServletException {
		// Overrides the base handling so only the security context is set; doFilter then lets the
		// request continue to its resource.
		SecurityContextHolder.getContext().setAuthentication(authResult);
	}

	/* (non-Javadoc)
	 * @see org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter#attemptAuthentication(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public Authentication attemptAuthentication(HttpServletRequest request,
												HttpServletResponse response) throws AuthenticationException, IOException,
		ServletException {
		Authentication authentication = null;
		String authHeader = request.getHeader(HEADER_AUTH);
		String message = "";
		String authToken = null;
        // BEARER only when the header starts with "Bearer "; a missing header counts as BASIC and
        // yields a null value below.
        String type = ParserUtil.getAuthType(authHeader);
        try {
        	// Example: "Bearer abc " gives "abc"; "Basic " followed by Base64 text gives the
        	// decoded text; any other header gives null.
        	authToken = (type.equals(BEARER)) ? getTokenFromAuthHeader(authHeader) : getAuthorizationValue(authHeader);
            if (authToken != null) {
                // The token carries the scheme alongside the value, plus the request details.
                authentication = getAuthenticationManager().authenticate(new UccxApiAuthToken(type,
                        authToken,new WebAuthenticationDetails(request)));
                // Called directly rather than through the base doFilter, this puts the result into
                // the security context.
                successfulAuthentication(request, response, authentication);
            } else {
            	// A null value means the header is missing or has neither prefix.
            	handleAuthenticationFailure(request, response, authToken);
            }
        } catch (UnsupportedEncodingException e) {
            message = String.format("UccxApiAuthFilter.attemptAuthentication: BAD Request: UnsupportedEncodingException in authorization header");
            logger.debug(message,e);
            handleAuthenticationFailure(request, response, authToken);
        } catch (AuthenticationException e) {
            // A rejection from the authentication manager is logged at debug level and replaced by
            // the generic failure below.
            message = String.format("UccxApiAuthFilter.attemptAuthentication: BAD Request: Invalid authorization details");
            logger.debug(message,e);
            handleAuthenticationFailure(request, response, authToken);
        }
	// null on every failure path, which doFilter reads as failed.
	return authentication;
	}

	/**
	 * Builds one BadCredentialsException for every failure cause, attaches a token with the
	 * scheme, the raw value (possibly null) and the request details, and passes it to
	 * unsuccessfulAuthentication.
	 */
	private void handleAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String authToken) throws IOException, ServletException
	{
		logger.debug("UccxApiAuthFilter.attemptAuthentication:Authorization is Basic. Auth Parameters are missing!");
		AuthenticationException exception = new BadCredentialsException(
				"Authentication is required to access this resource");
		exception.setAuthentication(new UccxApiAuthToken(ParserUtil.getAuthType(request.getHeader(UccxApiAuthFilter.HEADER_AUTH)), authToken,
								new WebAuthenticationDetails(request)));
		unsuccessfulAuthentication(request, response, exception);
	}
	
    private String getTokenFromAuthHeader(String authHeader) {
        // Trimming drops the spaces around the token, so "Bearer   xyz" yields "xyz".
        return (authHeader != null && authHeader.startsWith(BEARER)) ? authHeader.substring(BEARER.length()).trim() : null;
    }
	
    private String getAuthorizationValue(String authHeader) throws UnsupportedEncodingException {
        // The decoded Basic value, or null when the header is absent or lacks the "Basic " prefix.
        return (authHeader != null && authHeader.startsWith(BASIC)) ? getDecodedValue(authHeader.substring(BASIC.length()).trim()) : null;
    }

    private String getDecodedValue(String auth) throws UnsupportedEncodingException
    {
	byte[] res = Base64.decode(auth);

	// The decoded bytes are read as UTF-8, so non-ASCII user names and passwords are kept intact.
	return new String(res, "UTF-8");
    }
 
	 // Here we are identifying requests other than
	  // /uccx-webservices/authenticate,/uccx-webservices/contact,/uccx-webservices/cuicserviceurl,/uccx-webservices/chat
	  // If the request URL matches one of these, return false.
	  private boolean needsAuthentication(HttpServletRequest httpReq) {
		  // A null servlet path or path info would otherwise print as "null" in the rebuilt URL
		  // and break the match.
		  String servletPath = httpReq.getServletPath() == null ? "" : httpReq.getServletPath();
		  String pathInfo = httpReq.getPathInfo() == null ? "" : httpReq.getPathInfo();
		  // The port is always appended, and the optional port group in the pattern accepts it.
		  String requestURL = httpReq.getScheme() + "://" + httpReq.getServerName() + ":" + httpReq.getServerPort()
				  + httpReq.getContextPath() + servletPath + pathInfo;
		  logger.debug("Request Url: "+ requestURL);
		  String[] regExps = 			 			 
		  			 {"^https://(\\d+\\.\\d+\\.\\d+\\.\\d+|[^/]+)(:\\d+)?/uccx-webservices/(authenticate|contact|cuicserviceurl|chat)(/.*)?"};
		    	 	 
		  for(String regExp : regExps){
				Pattern p = Pattern.compile(regExp);
				Matcher m =p.matcher(requestURL);
				if(m.matches()) {
					logger.debug("Match Found for  "+ requestURL);
					return false;
				}
			}		
		return true;
	  }
}
