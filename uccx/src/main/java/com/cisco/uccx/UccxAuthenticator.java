package com.cisco.uccx;

import com.cisco.cluster.Cluster;
import com.cisco.cluster.License;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;
import com.cisco.crs.cluster.config.AppAdminSetupConfig;
import com.cisco.crs.cluster.config.NodeConfig;
import com.cisco.user.AdministratorCapability;
import com.cisco.user.CapabilityNotFoundException;
import com.cisco.user.User;
import com.cisco.user.UserException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxAuthenticator extends FormAuthenticator {

	private static final Logger log = LoggerFactory.getLogger(UccxAuthenticator.class);

	public static final String APPADMIN_URI = "/appadmin";

	public static final String APPUSER_URI = "/appuser";

	public static final String APPSUPERVISOR_URI = "/appsupervisor";

	public static final String AGENTDESKTOP_URI = "/agentdesktop";

	public static final String SUPERVISORDESKTOP_URI = "/agentdesktop/supervisor";

	public static final String UCCXWEBSERVICES_URI = "/uccx-webservices";

	/**
	 * Session attribute holding the logged-in User. doAuthenticate, authorize and
	 * reAuthenticateUser treat its presence as a completed login, and every failed login sets it
	 * to null.
	 */
	public static final String APP_AUTH_USER = "appadmin.authenticatedUser";
	/**
	 * Name of a servlet-context attribute, so all requests share it. initializeUccxRealm
	 * overwrites it with each request's decoded URI.
	 */
	public static final String REQUESTED_URI = "requested_uri";

	private static final String APP_ERR_MSG = "appadmin.authenticatedErrorMsg";

	private static final String CTX_PATH = "ctx_path";

	/**
	 * Only this setup state allows normal redirects after login. Any other state, including null
	 * from a failed lookup, sends the user to APPADMIN_MAIN_URI.
	 */
	private static final String DONE = "DONE";

	//used to identify request from uccxservice java applications.
	public static final String UCCXSERVICE_URI = "/uccxservice";

	public static final String CCMSERVICE_URI = "/ccmservice";

	public static final String TEAMADMIN_URI = "/teamadmin";

	public static final String APPADMIN_MAIN_URI = "/appadmin/main";

	public static final String SSO_RECOVERY_URI = "/recovery_login.htm";

	public static final String APPADMIN_SSO_RECOVERY_URI = "/appadmin/recovery_login.htm";

	public static final String UCCXSERVICE_SSO_RECOVERY_URI = "/uccxservice/recovery_login.htm";

	/** Attribute key to the authenticated user in non-sso current page */
	private static final String LOCAL_AUTHENTICATION = "appadmin.localauthenticatedUse";

	public static final String LICENSE_MODE_URI = "/smartlicense/config.do";

	/**
	 * This is read once when the class loads, so a changed file takes effect only after a reload.
	 * The limit applies per user id and is checked against UCCXSessionCache.
	 */
	private static int maxSessions = getMaxConcurrentSessions();

	public UccxAuthenticator() {
		// With caching off, the base class does not restore the principal from the session. This
		// class relies on the APP_AUTH_USER attribute instead.
		setCache(false);
	}

	/**
	 * Returns the node's setup state, or null when the node or its setup config cannot be read.
	 * Callers treat null like any state other than DONE.
	 */
	private String getSetupStatus() {
		String setupStatusFlag = null;
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			// The node is looked up by the first label of the local host name, so a host name
			// a.b.c uses "a".
			int nodeId = NodeConfig.getNodeConfig(hostname.split("\\.")[0]).getNodeId();
			AppAdminSetupConfig nodeSetup = AppAdminSetupConfig.getAppAdminSetupConfig(nodeId);

			// checking weather the SetupState is DONE or not if it is DONE we
			// are going to
			// validate the credentials else we are directly doing the
			// autentication
			setupStatusFlag = nodeSetup.getSetupState();
		} catch (ConfigNotFoundException e1) {
			log("MainMenuController.checkSetupStatus()-ConfigNotFoundException - AppAdminSetupConfig Not found creating the new config for cluster setup"
					+ e1.getMessage());
			setupStatusFlag = null;
		} catch (ConfigException e) {
			log("MainMenuController.checkSetupStatus()-ConfigException - AppAdminSetupConfig Not found creating the new config for cluster setup"
					+ e.getMessage());
			setupStatusFlag = null;
		} catch (IOException e) {
			log("MainMenuController.checkSetupStatus()-IOException - AppAdminSetupConfig Not found creating the new config for cluster setup"
					+ e.getMessage());
			setupStatusFlag = null;
		} catch (ClassNotFoundException e) {
			log("MainMenuController.checkSetupStatus()-ClassNotFoundException - AppAdminSetupConfig Not found creating the new config for cluster setup"
					+ e.getMessage());
			setupStatusFlag = null;
		}
		return setupStatusFlag;
	}


	private void log(String logMsg) {
		log.info(logMsg);

	}

    /**
     * This methos is used to authenticate the User and Display the Landing page
     * or error page based on Redirect requestURI.
     *
     * 5) If the request comes for the first time form calling SSOValve class
     * from super class of Authenticator authenticate() method.
     *
     * 1) If the user is clicked on login button in the Index.jsp page then
     * request comes to the authenticate() in the Super class and called this
     * doAuthenticate() method.
     *
     * 2) If the user trying to request(clicking the link or typing the ulr)
     * application with out session then he will forwarded to the Index.jsp, Now
     * user with clicking the login button after entering the UserName or
     * Password we will authenticate him otherwise we will display the error
     * page but with the ulr given by a user.
     *
     * 3) If the user is invalidating the session then also on the next request
     * the autoentication will be done.
     *
     * 4) If the request comes from the index.jsp page for the second time(after
     * the invalid user credintials are entered)
     *
     * @param request
     * @param response
     * @return boolean - true if an already authenticated user is authorized,
     *         otherwise false.
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
	public boolean doAuthenticate(Request request,
	                                 HttpServletResponse response) throws IOException {

        LoginConfig config = request.getContext().getLoginConfig();
        boolean retVal = false;
        GenericPrincipal userPrincipal = null;
        // getting from session
        User loginUser = null;

        userPrincipal = (GenericPrincipal) request.getUserPrincipal();

        log("UccxAuthenticator.authenticate::Principal::" + userPrincipal);

        //getting loginUser from session
        if (userPrincipal != null) {
            loginUser = getLoginUserFromSession(request);
        }

        // An existing principal plus a session user means the login is already complete, so only
        // authorize() runs. This is the only path that can return true.
        if ((userPrincipal != null) && (loginUser != null)) {
        	GenericPrincipal authorizedPrincipal = authorize(userPrincipal, request,
        			response);
        	retVal = (authorizedPrincipal != null);
        	return retVal;
        } else {
            boolean isFormActionUri = isFormLoginAction(request);
            // retVal is never set on this path, so doAuthenticate returns false whatever
            // authenticateUser did.
            GenericPrincipal authenticatedPrincipal = authenticateUser(
                    request, response, config, null);
            if (authenticatedPrincipal != null) {              
                // This is a first login on this request, or a login-form submit. The principal and
                // the submitted credentials go under the notes FormAuthenticator itself reads, and
                // the realm's login user is kept for later requests.
                if (userPrincipal == null || isFormActionUri) {                  
                    log("UccxAuthenticator.authenticate:: Authentication done on New request");
                    Session session = request.getSessionInternal();
                    session.setNote(
                            Constants.FORM_PRINCIPAL_NOTE,
                            authenticatedPrincipal);
                    session.setNote(
                            Constants.SESS_USERNAME_NOTE,
                            request.getParameter(Constants.FORM_USERNAME));
                    session.setNote(
                            Constants.SESS_PASSWORD_NOTE,
                            request.getParameter(Constants.FORM_PASSWORD));

                    session.getSession().setAttribute(
                            APP_AUTH_USER,
                            ((UccxRealm) context.getRealm()).getLoginUser());
                    session.getSession().setAttribute(CTX_PATH,
                            request.getContextPath());

                    request.setAuthType(config.getAuthMethod());
                } else {
                    log("UccxAuthenticator.authenticate:: Existing Authentication User::"
                            + ((UccxRealm) context.getRealm()).getLoginUser());
                    Session session = request.getSessionInternal();
                    // Only the value "true", in any case, changes the redirect. A missing
                    // attribute counts as not changed.
                    String hasCallManagerChanged = (String) context.getServletContext().getAttribute("callManagerChanged");
                    request.getSessionInternal().setNote(
                            Constants.FORM_PRINCIPAL_NOTE,
                            authenticatedPrincipal);
                    request.getSessionInternal().getSession().setAttribute(APP_AUTH_USER,
                            ((UccxRealm) context.getRealm()).getLoginUser());
                    // Check for the request url and forward it to that page for
                    // every
                    // sub request
                    String uri = savedRequestURL(session);
                    

                    String setupStatus = getSetupStatus();
                    log("UccxAuthenticator.authenticate::Redirecting to original ::"
                            + uri);
                    // This holds only when the setup state is DONE and callManagerChanged is not
                    // "true", and getRedirectUrl then picks the target. A null or unfinished setup
                    // state, or a changed call manager, sends the user to APPADMIN_MAIN_URI
                    // instead.
                    if (DONE.equals(setupStatus) && (!setupStatus.equals(DONE) || !"true".equalsIgnoreCase(hasCallManagerChanged))) {
                        if (setupStatus.equals(DONE) && (hasCallManagerChanged != null && "true".equalsIgnoreCase(hasCallManagerChanged))) {
                            // keep the saved URI when the call manager has changed
                        } else {
                            // redirect to the license page when the license is
                            // not valid
                            uri = getRedirectUrl(session, uri);

                        }
                    } else {
                        log("UccxAuthenticator.authenticate:: redirecting to initial page of initial setup sicne the setup flag is FRESH_INSTALL");
                        uri = APPADMIN_MAIN_URI;
                        log("UccxAuthenticator.authenticate:: - URI set to /appadmin/main");
                    }
                    if ( uri == null ) {
						// fall back to the context root
						uri = request.getContextPath();
					}
                    // encodeRedirectURL adds the session id to the URL when the client does not
                    // use cookies.
                    response.sendRedirect(response.encodeRedirectURL(uri));
                    log("UccxAuthenticator.authenticate:: - after redirecting  "
                            + uri);
                }               
            }
            log("UccxAuthenticator.authenticate:: returning false from authenticate method for authorization:");
            return retVal;
        }
    }

    /**
     * Tomcat 9 calls doAuthenticateExtended, and FormAuthenticator's own version of it would
     * bypass doAuthenticate above, so this hands the request to doAuthenticate.
     */
    @Override
    protected AuthenticationResult doAuthenticateExtended(Request request,
                                                          HttpServletResponse response) throws IOException {
        return doAuthenticate(request, response) ? AuthenticationResult.PASSED : AuthenticationResult.FAILED;
    }

    /**
     * Returns requestUri unchanged while the license is valid. Otherwise an administrator, or a
     * session with no user at all, is sent to APPADMIN_URI + LICENSE_MODE_URI, which is
     * "/appadmin/smartlicense/config.do". Anyone else keeps requestUri, which may be null.
     */
    public String getRedirectUrl(Session session, String requestUri) {
    	log("UccxAuthenticator.getRedirectUrl() - start");

    	/*
    	 * Check whether the license of UCCX is valid:
    	 * - If the license is not valid, then Administrator is redirected to Smart License Manager page.
    	 * - If the license is not valid, then non-Administrator keeps the requested URI.
    	 */
    	if (!isLicenseValid()) {

    		// This starts true, so a session without a user is handled as an administrator.
    		boolean adminRole = true;

    		/*
    		 * The authenticated user is read from the Session.
    		 */
    		User loginUser = (User)session.getSession().getAttribute(APP_AUTH_USER);

    		if(loginUser != null) {
    			/*
    			 * Only a user with the AdministratorCapability role is treated as Administrator.
    			 */
    			log("UccxAuthenticator.getRedirectUrl() - Checking the role of authenticated user: " + loginUser.getId());
    			try {
    				// getCapability throws when the user lacks the capability. A UserException
    				// from the lookup also counts as not an administrator.
    				loginUser.getCapability(AdministratorCapability.class);
    				log("UccxAuthenticator.getRedirectUrl() - User:"  + loginUser.getId() + " has AdministratorCapability");
    			} catch (CapabilityNotFoundException cnfe) {
    				log("UccxAuthenticator.getRedirectUrl() - No Administrator role " + cnfe.getMessage());
    				adminRole = false;
    			} catch (UserException uee) {
    				log("UccxAuthenticator.getRedirectUrl() - No Administrator role " + uee.toString());
    				adminRole = false;
    			}
    		}

    		if (adminRole) {
    			requestUri = APPADMIN_URI + LICENSE_MODE_URI;
    		}

    		log("UccxAuthenticator.getRedirectUrl() - URI after license checks: " + requestUri);
    	}
    	return requestUri;
    }

    /**
     * Authenticate the user to the realm.
     *
     * @param request
     * @param response
     * @param config
     * @param context
     * @param uccxrealm
     */
    private Principal realmAuthentication(Request request, HttpServletResponse response, LoginConfig config, Context context, UccxRealm uccxrealm)
            {
        String user = request.getParameter(Constants.FORM_USERNAME);
        
        try {
        	if (user != null && user.trim().length() > 0) {
        		if (user.length() < 3) {
        			log("UccxAuthenticator.realmAuthentication:: Authenticating user.. ");
        		} else {
        		// The mask keeps the first two characters and stars the rest, so "admin1" is
        		// logged as "ad****". Names shorter than 3 characters are logged without the name.
        		String maskedUserId = user.substring(0, 2) + user.substring(2).replaceAll(".", "*");
        		log("UccxAuthenticator.realmAuthentication:: Authenticating user.. " + maskedUserId);

        		}
        	}
        }catch (Exception ee) {
        	log("Exception:" + ee.toString());
        }        
        
        String password = request.getParameter(Constants.FORM_PASSWORD);
        Principal principal = null;
        Session session = request.getSessionInternal(false);
        // Only a saved request for exactly SUPERVISORDESKTOP_URI (case-insensitive) uses the
        // supervisor check. Any other URI, or no saved request, uses authenticateUser.
        if (  savedRequestURL(session) != null && savedRequestURL(session)
                .equalsIgnoreCase(SUPERVISORDESKTOP_URI)) {
			principal = uccxrealm.authenticateSupervisor(user,
					password);
		} else {
			principal = uccxrealm.authenticateUser(user, password);
		}
        log("UccxAuthenticator.realmAuthentication:: principal is " + principal);
        return principal;
    }

    /**
     * Forwards the request to the login page.
     *
     * @param request
     * @param response
     * @param config
     */
    protected void forwardToLoginPage(Request request, HttpServletResponse response, LoginConfig config,
            ServletContext context) {
        RequestDispatcher disp = context.getRequestDispatcher(config.getLoginPage());                         
        
        try {            
            // A failure while forwarding is only logged, and the caller still returns as if the
            // page was shown.
            disp.forward(request.getRequest(), response);
        } catch (Throwable t) {
            log("Unexpected error forwarding to login page:" + t.getMessage());
        }
    }

    /**
     * Forwards the request to error page.
     *
     * @param request
     * @param response
     * @param config
     */
    protected void forwardToErrorPage(Request request,
                                      HttpServletResponse response,
                                      LoginConfig config, ServletContext context) {
        log("error page is " + config.getErrorPage());
        log("context is " + context.getRealPath("xxx.txt"));
        RequestDispatcher disp = context.getRequestDispatcher(config
                .getErrorPage());
        try {
            disp.forward(request.getRequest(), response);
        } catch (Throwable t) {
            log("Unexpected error forwarding to error page" + t.getMessage());
        }
    }

    /**
     * This method is used to validate the ICD or IVR license.
     *
     * @return isLicenseValid - true if license is valid else false.
     */
    private boolean isLicenseValid() {
    	License license = Cluster.getCluster().getLicense();
    	boolean validLicenseStatus = true;

    	// The result is true as soon as one name checks out, and the || chain stops there, so
    	// later names are not tried. An exception leaves the result true, so a failing license
    	// lookup never leads to the license page.
    	try {
    		/*
    		 * Based on UCCX license type, associated App may not be supported.
			 * The UCCX Type can be one of Cisco IP IVR, ICM, Cisco Contact Center (Standard and Enhanced).
    		 *  - checking for ICM and IVR will bypass the check for Contact Center licenses. 
    		 */
    		
    		
    		validLicenseStatus = license.checkout("ICM") ||
    		license.checkout("IVR") ||
    	        (license.checkout("ICD_BASIC") ||
    	        license.checkout("ICD_ENTERPRISE") ||
    	        license.checkout("ICD") ||
    	        license.checkout("IVR_ENHANCED"));
    		
    		
    		log("UccxAuthenticator.isLicenseValid returns: " + validLicenseStatus);

    	} catch(Exception e) {
    		log("UccxAuthenticator.isLicenseValid - Exception occured "+ e.toString());
    	}

    	return validLicenseStatus;
    }

    /**
     * This method is used to authenticate the User.
     *
     * @param request
     * @param response
     * @param config
     * @return principal - In case of success returns the GenaricPrincipal obj,
     *         otherwise returns null.
     * @throws java.io.IOException
     * @throws IOException
     */
    public GenericPrincipal authenticateUser(Request request,
            HttpServletResponse response, LoginConfig config, UccxSSOValve uccxSSOValve)
            throws IOException {
       
        GenericPrincipal authenticatedPrincipal = null;
        String user = request.getParameter(Constants.FORM_USERNAME);
        String password = request.getParameter(Constants.FORM_PASSWORD);
        String uri = request.getDecodedRequestURI();
        ServletContext servletContext = context.getServletContext();

        String hasCallManagerChanged = (String) servletContext
                .getAttribute("callManagerChanged");

        // setting the realm obj in login service
        UccxRealm uccxrealm = (UccxRealm) context.getRealm();
        // The realm receives this request's URI and setup state before any of its authenticate
        // methods run below.
        initializeUccxRealm(request, uccxrealm);
        
        boolean isFormActionUri = isFormLoginAction(request);
        
         authenticatedPrincipal = (GenericPrincipal) request.getUserPrincipal();
        log("UccxAuthenticator.authenticateUser::Principal::" + authenticatedPrincipal);
        Session session = request.getSessionInternal();
        // A principal parked here by an earlier SSO-realm login takes the place of the request's
        // principal. That login then completes on the next request without the form.
        GenericPrincipal localAuthentication = (GenericPrincipal) session.getSession().getAttribute(LOCAL_AUTHENTICATION);
        if (localAuthentication != null) {
        	log("UccxAuthenticator.authenticateUser:: nonsso mode Principal::" + localAuthentication);
        	authenticatedPrincipal = localAuthentication;
        }  
        // Not logged in and not a form submit: the request is saved and the login page is shown. A
        // null return tells the caller the response is already handled.
        if (authenticatedPrincipal == null && !isFormActionUri ) {
   	    	log("UccxAuthenticator.authenticateUser::forwarding to login page");

           			            	
        	// The request is registered with no principal, so it carries no user while the login
        	// page is shown; with an SSO id this also ends that SSO entry. Without one it is skipped:
        	// Tomcat's SSO valve never updates an entry made with FORM credentials, so an entry made
        	// here without a principal would outlive the login.
        	if (request.getNote(Constants.REQ_SSOID_NOTE) != null)
        		register(request, response, null, HttpServletRequest.FORM_AUTH, "", "");
      	
        	try {        		
        		// saveRequest throws IOException when the body is larger than the base class may
        		// keep. The client then gets 403 instead of the login page.
        		saveRequest(request, session);
        	} catch (IOException ioe) {
        		log("UccxAuthenticator.authenticateUser::Request body too big to save during authentication" + ioe.getMessage());
        		response.sendError(HttpServletResponse.SC_FORBIDDEN, "authenticator.requestBodyTooBig");
        		return null;
        	}

            forwardToLoginPage(request, response, config, servletContext);
            return null;
        } else if (authenticatedPrincipal != null && !isFormActionUri) {
        	// Already authenticated and not submitting the login form:
        	// re-authenticate the existing principal
            authenticatedPrincipal = reAuthenticateUser(authenticatedPrincipal, request, response, config, uccxrealm, uccxSSOValve);
        } else {
            try {
				// On /ccmservice only an application super admin may log in. Everyone else fails
				// as if the credentials were wrong.
				if (uri.startsWith(CCMSERVICE_URI)) {
					if (!uccxrealm.isUserApplicationSuperAdmin(user)) {
						authenticatedPrincipal = null;
					} else {
						authenticatedPrincipal = realmAuthentication(request,
								response, config, context, uccxrealm);
					}
				} else {
					authenticatedPrincipal = realmAuthentication(request,
							response, config, context, uccxrealm);
				}
			} catch (UserException ue) {
				log("UccxAuthenticator.authenticate: UserException: " + ue.toString());
			}
            // The realm's message is stored for the error page, or cleared when empty. Any session
            // user is dropped, so the next request starts over.
            if (authenticatedPrincipal == null) {
				if (uccxrealm.getErrorMsg() != null
						&& !"".equals(uccxrealm.getErrorMsg())) {
					session.getSession().setAttribute(
							APP_ERR_MSG, uccxrealm.getErrorMsg());
				} else {
					session.getSession().setAttribute(
							APP_ERR_MSG, null);

				}
				session.getSession().setAttribute(APP_AUTH_USER, null);
				log("UccxAuthenticator.authenticateUser:: before fwding to error page");
				this.forwardToErrorPage(request, response, config,
						context.getServletContext());
				return null;

			} else {
				// Enforce the per-user session limit.
				 synchronized (this) {
					int noOfSessions = UCCXSessionCache
							.getNumberOfSessions(uccxrealm.getLoginUser()
									.getId());
					log.info(MessageFormat
							.format("UccxAuthenticator.authenticateUser:noOfSessions:{0} and maxSessions:{1}",
									noOfSessions, maxSessions));
					// The limit counts existing sessions: with maxSessions 10, a user who already
					// has 10 is refused. The refused login's own session is invalidated first.
					if (noOfSessions >= maxSessions) {
						session.getSession().invalidate();
						// Only {1} appears in the text: the idle timeout in whole minutes, so 1800
						// seconds gives 30 and 90 seconds gives 1.
						request.setAttribute(
								APP_ERR_MSG,
								MessageFormat
										.format("The session limit has been reached. Please logout from those sessions or wait {1} minutes for inactive sessions to be automatically closed.",
												uccxrealm.getLoginUser().getId(),session.getSession().getMaxInactiveInterval()/60 ));
						this.forwardToErrorPage(request, response, config,
								context.getServletContext());
						return null;
					}
					// The realm's id for the user replaces the submitted name in what is
					// registered and logged.
					user = uccxrealm.getLoginUser().getId();
					register(request, response, authenticatedPrincipal,
							HttpServletRequest.FORM_AUTH, user, password);

					request.getSessionInternal()
							.getSession()
							.setAttribute(APP_AUTH_USER,
									uccxrealm.getLoginUser());
					log("UccxAuthenticator.authenticateUser::Registering Principal object with the request is done..!!  "
							+ user);
				}
				log("UccxAuthenticator.authenticateUser:: Success for user: " + user );

				String setupStatus = getSetupStatus();
				uri = savedRequestURL(session);
				// A successful login from a recovery page goes to the matching application root,
				// not back to the recovery page: APPADMIN_SSO_RECOVERY_URI leads to
				// APPADMIN_MAIN_URI, and the other leads to UCCXSERVICE_URI.
				if (isSSORecoveryUri(uri)) {
					uri = APPADMIN_SSO_RECOVERY_URI
							.equalsIgnoreCase(uri) ? APPADMIN_MAIN_URI
							: UCCXSERVICE_URI;
				}
				log("UccxAuthenticator.authenticateUser::Redirecting to original ::"
						+ uri);
				// Same target rule as in doAuthenticate: only DONE with callManagerChanged not
				// "true" reaches getRedirectUrl, and every other case goes to APPADMIN_MAIN_URI.
				if (DONE.equals(setupStatus) && (!setupStatus.equals(DONE) || !"true".equalsIgnoreCase(hasCallManagerChanged))) {
					if (setupStatus.equals(DONE) && (hasCallManagerChanged != null && "true".equalsIgnoreCase(hasCallManagerChanged))) {
						// keep the saved URI when the call manager has changed
					} else {
						// redirect to the license page when the license is not
						// valid
						uri = getRedirectUrl(session,uri);
					}
				} else {
					log("UccxAuthenticator.authenticateUser:: redirecting to initial page of initial setup sicne the setup flag is FRESH_INSTALL");
					uri = APPADMIN_MAIN_URI;
					log("UccxAuthenticator.authenticateUser:: - URI set to /appadmin/main");
				}
				if (uri == null) {
					// fall back to the context root
					uri = request.getContextPath();
				}
				log("UccxAuthenticator.authenticateUser:: - Final URI: " + uri);
				response.sendRedirect(response.encodeRedirectURL(uri));
				log("UccxAuthenticator.authenticateUser:: - after redirecting  " + uri);
			}
            // For an SSO realm the principal is parked in the session and null is returned. The
            // redirect above is then followed, and the next request picks the principal up through
            // LOCAL_AUTHENTICATION.
            if ( uccxrealm instanceof UccxSSORealm) {
            	log("UccxAuthenticator.authenticateUser: returning null for non-SSO mode Authenticate so that it can re-authenticate on the orignal uri");
            	session.getSession().setAttribute(LOCAL_AUTHENTICATION, authenticatedPrincipal);
				return null;
			}
        }
        
            
        // Every path that returns a principal clears the parked one, so it is not reused after
        // this.
        request.getSessionInternal().getSession().setAttribute(LOCAL_AUTHENTICATION, null);
        return authenticatedPrincipal;
    }

	/**
	 * This method is used to authorize the User for particular apllication.
	 *
	 * @param request
	 * @param response
	 * @param authenticatedPrincipal
	 * @return Principal - If user is authorized then returns the GenaricPrincipal
	 *         obj, otherwise NULL
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public GenericPrincipal authorize(GenericPrincipal authenticatedPrincipal,
			Request request, HttpServletResponse response) throws IOException {
		GenericPrincipal authorizedPrincipal = authenticatedPrincipal;
		UccxRealm uccxRealm = (UccxRealm) context.getRealm();
		initializeUccxRealm(request, uccxRealm);

		// authorize the principal
		String username = authenticatedPrincipal.getName();
		String hasCallManagerChanged = (String) context.getServletContext()
				.getAttribute("callManagerChanged");
	
		User loginUser = null;

		loginUser = getLoginUserFromSession(request);

		// No session user here means the login did not pass through this class's form. The user is
		// loaded by principal name and flagged as an SSO user.
		if (null == loginUser) {
			log("UccxAuthenticator.authorize:: loginUser is null , so getting it from username: "
					+ username);
			try {
				loginUser = User.getUserById(username, true);
				loginUser.setSsoUser();
				// Enforce the per-user session limit.

				synchronized (this) {
					int noOfSessions = UCCXSessionCache
							.getNumberOfSessions(loginUser.getId());
					log.info(MessageFormat
							.format("UccxAuthenticator.authorize:noOfSessions:{0} and maxSessions:{1}",
									noOfSessions, maxSessions));
					// The current session is dropped before the limit is checked. On success,
					// getSessionInternal() creates a new session that holds the user. On refusal,
					// the client gets 403 and no user is stored.
					request.getSession().invalidate();
					if (noOfSessions < maxSessions) {
						request.setAttribute(APP_ERR_MSG, null);

						request.getSessionInternal()
								.getSession()
								.setAttribute(APP_AUTH_USER,
										loginUser);
					} else {

						request.setAttribute(
								APP_ERR_MSG,
								MessageFormat
										.format("The session limit has been reached. Please logout from those sessions or wait {1} minutes for inactive sessions to be automatically closed.",
												loginUser.getId(),request.getSession().getMaxInactiveInterval()/60 ));
						response.sendError(HttpServletResponse.SC_FORBIDDEN,
								"Authorization failed.");
						return null;
					}

				}
			} catch (UserException e) {
				log("UccxAuthenticator.authorize::UserException:" + e.getMessage());
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
						"Authorization failed.");
				return null;
			}
		}
		log("UccxAuthenticator.authorize:: Setting in session attribute the loginUser: " + loginUser);
		request.getSessionInternal()
				.getSession()
				.setAttribute(APP_AUTH_USER,
						loginUser);
		String setupStatus = getSetupStatus();
		

		log("UccxAuthenticator.authorize::Login user type is:: "
						+ loginUser.getType());
		// && binds tighter than ||. The realm check runs when setup is DONE and callManagerChanged
		// is not "true", or for any user whose type is not "System User". Only a "System User"
		// during setup, or after a call manager change, skips it.
		if (DONE.equals(setupStatus)&& (!setupStatus.equals(DONE) || !"true".equalsIgnoreCase(hasCallManagerChanged))
				|| !"System User".equals(loginUser.getType())) {
			// The password kept in the principal is passed to the realm again for authorization.
			String password = authenticatedPrincipal.getPassword();
			authorizedPrincipal = uccxRealm.authorizeUser(username, password);
			
			String ssoId = (String) request
					.getNote(Constants.REQ_SSOID_NOTE);
			log("UccxAuthenticator.authorize::Internal SSO ID::"
							+ ssoId);
			// Refresh the internal SSO session when the request carries an
			// SSO id.
			
			if (ssoId != null && authorizedPrincipal != null) {
				log("UccxAuthenticator.authorize::refreshing the internal SSO session for "
								+ authorizedPrincipal.getName());
				associate(ssoId, request.getSessionInternal(true));
			}
			// On failure the error message is stored or cleared, the session user is removed and
			// 403 is sent. The null return makes doAuthenticate deny the request.
			if (authorizedPrincipal == null) {
				if (uccxRealm.getErrorMsg() != null
						&& !uccxRealm.getErrorMsg().equals("")) {
					request.getSessionInternal()
							.getSession()
							.setAttribute(
									APP_ERR_MSG,
									uccxRealm.getErrorMsg());
				} else
					request.getSessionInternal()
							.getSession()
							.setAttribute(APP_ERR_MSG,
									null);

				request.getSessionInternal().getSession()
						.setAttribute(APP_AUTH_USER,
								null);
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
						"Authorization failed.");
			}
			return authorizedPrincipal;
		} else {
			log("UccxAuthenticator.authorize::No Check required as I am system user ");
			return authorizedPrincipal;
		}

	}

	/**
	 * This method set setupStatus and user to call the particular realm method.
	 *
	 * @param request
	 * @param uccxrealm
	 */
	public void initializeUccxRealm(Request request, UccxRealm uccxrealm) {
		// A session is created if missing, since savedRequestURL and the realm setup below expect
		// one.
		Session session = request.getSessionInternal(false);
		if(session == null)
		{
			session = request.getSessionInternal(true);
		}
		log("UccxAuthenticator.initializeUccxRealm:: savedRequestURL(session)  "+savedRequestURL(session));
		ServletContext servletContext = context.getServletContext();
		if (servletContext != null) {
			servletContext.setAttribute(REQUESTED_URI, request.getDecodedRequestURI());
		}
		String uri = request.getDecodedRequestURI();
		String setupStatus = getSetupStatus();

		// Setting the variables to the Realm
		uccxrealm.setURI(uri);
		log("UccxAuthenticator.initializeUccxRealm::  setupStatus: " + setupStatus);
		uccxrealm.setSetupStatus(setupStatus);

		// set encoding
		String characterEncoding = getCharacterEncoding();
		// The encoding comes from the base class setting. An unsupported name is only logged.
		if (characterEncoding != null) {
			try {
				request.setCharacterEncoding(characterEncoding);
			} catch (UnsupportedEncodingException e) {
				log("UccxAuthenticator.initializeUccxRealm::UnsupportedEncodingException:"
						+ e.toString());
			}
		}

	}

    /**
     * Parse request URI and return true if it is the form login action
     *
     * @param request
     * @return boolean - true if success else false.
     */
    public boolean isFormLoginAction(Request request) {
        String contextPath = request.getContextPath();
        String requestURI = request.getDecodedRequestURI();
        // True for any URI under this context that ends in Constants.FORM_ACTION, the target the
        // login form posts to.
        if (requestURI.startsWith(contextPath)
                && requestURI.endsWith(Constants.FORM_ACTION))
            return true;
        else
            return false;
    }

    private User getLoginUserFromSession(Request request) {
        Session session = request.getSessionInternal();
        return (User) session.getSession().getAttribute(APP_AUTH_USER);
    }

    /**
     * This method is used to re authenticate the User.
     *
     * @param authenticatedPrincipal
     * @param request
     * @param response
     * @param config
     * @param uccxRealm
     * @param uccxSSOValve
     * @return - In case of success returns the GenaricPrincipal obj, otherwise
     *         returns null.
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public GenericPrincipal reAuthenticateUser(
            GenericPrincipal authenticatedPrincipal, Request request,
            HttpServletResponse response, LoginConfig config,
            UccxRealm uccxRealm, UccxSSOValve uccxSSOValve) throws IOException {
        GenericPrincipal reAuthenticatedPrincipal = authenticatedPrincipal;
        String user = null;
        String password = null;
        Session session = request.getSessionInternal();
        String uri = request.getDecodedRequestURI();


        // if it is already authorized, then return from here
        User loginUser = getLoginUserFromSession(request);
        // A session user means authorization already happened, so the principal is returned
        // untouched.
        if (null != loginUser ) {
            return authenticatedPrincipal;
        }
        // Only this package's Principal type carries credentials to replay. Any other principal
        // type takes the forced-login path at the end.
        if (authenticatedPrincipal instanceof Principal) {
            log("UccxAuthenticator.reAuthenticateUser::its an instance of uccx principal");
            user = authenticatedPrincipal.getName();
            password = authenticatedPrincipal.getPassword();
            if (user == null || password == null) {
                // without stored credentials the existing principal is kept
            } else {
                try {
					// && binds tighter than ||. A /ccmservice URI for a non-super-admin, or any
					// URI under AGENTDESKTOP_URI (SUPERVISORDESKTOP_URI included), forces a fresh
					// login instead of replaying the stored credentials.
					if (uri.startsWith(CCMSERVICE_URI) && !uccxRealm.isUserApplicationSuperAdmin(user)
							|| uri.startsWith(AGENTDESKTOP_URI)) {
						log("UccxAuthenticator.reAuthenticateUser(): Forwarding to "
								+ uri + " login page...");
                        // An empty principal is registered and noted before the old session
                        // expires, so the request no longer carries the previous user.
                        reAuthenticatedPrincipal = new Principal(uccxRealm, "",
                                "", null);
						register(request, response, reAuthenticatedPrincipal,
								HttpServletRequest.FORM_AUTH, "", "");
						session.setNote(Constants.FORM_PRINCIPAL_NOTE,
								reAuthenticatedPrincipal);

                        // The saved request has to go into the new session, because one saved in
                        // the expired session would be lost.
                        session.expire();
                        session = request.getSessionInternal(true);

                        // Save the specified request
                        try {
							saveRequest(request, session);
                        } catch (IOException ioe) {
                            log("UccxAuthenticator.reAuthenticateUser(): Request body too big to save during authentication" + ioe.getMessage());
                            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                                    "authenticator.requestBodyTooBig");
                            return null;
                        }
                        forwardToLoginPage(request, response, config, context.getServletContext());
						return null;
                    }
				} catch (UserException ue) {
					log("UccxAuthenticator.reAuthenticateUser(): UserException: " + ue.toString());
				}
				// re-authenticate against the realm with the stored credentials
                log("UccxAuthenticator.reAuthenticateUser::Internal Single Sign On - reauthenticating "
								+ user);
				if (uri.startsWith(SUPERVISORDESKTOP_URI)) {
					log("UccxAuthenticator.authorize() reauthenticating supervisor "
									+ user);
					reAuthenticatedPrincipal = uccxRealm.authenticateSupervisor(
							user, password);
				} else {
					log("UccxAuthenticator.reAuthenticateUser() reauthenticating other than supervisor "
									+ user);
					reAuthenticatedPrincipal = uccxRealm.authenticateUser(user,
							password);
				}
			}
			// On success the realm's current login user becomes the session user, so later
			// requests take the early return above.
			if (null != reAuthenticatedPrincipal) {
            	log("UccxAuthenticator.reAuthenticateUser() reAuthenticatedPrincipal::: " + reAuthenticatedPrincipal);
                loginUser = uccxRealm.getLoginUser();
                log("UccxAuthenticator.reAuthenticateUser() loginUser::: " + loginUser);
                session.getSession().setAttribute(APP_AUTH_USER,loginUser);
                log("UccxAuthenticator.reAuthenticateUser():: returning reAuthenticatedPrincipal:"+ reAuthenticatedPrincipal);
                return reAuthenticatedPrincipal;
            } 
			else {

				if (uccxRealm.getErrorMsg() != null &&  !uccxRealm.getErrorMsg().equals("")) {
					session.getSession().setAttribute(APP_ERR_MSG, uccxRealm.getErrorMsg());
				} else {
					session.getSession().setAttribute(APP_ERR_MSG, null);

				}

				session.getSession().setAttribute(APP_AUTH_USER, null);
				log("UccxAuthenticator.reAuthenticateUser():: before fwding to error page");
				forwardToErrorPage(request, response, config, context.getServletContext());
				return null;
			}
		} else {
			log("UccxAuthenticator.reAuthenticateUser()::its an instance of ccm platform");
			log("UccxAuthenticator.reAuthenticateUser()::Forwarding to login page...");
			Principal emptyPrincipal = new Principal(uccxRealm, "", "", null);
			// Registration goes through the valve when one is passed in, and through this
			// authenticator otherwise.
			if (uccxSSOValve != null) {
				uccxSSOValve.register(request, response, emptyPrincipal, HttpServletRequest.FORM_AUTH, "", "");
			} else {
				register(request, response, emptyPrincipal, HttpServletRequest.FORM_AUTH, "", "");
			}
			session.setNote(Constants.FORM_PRINCIPAL_NOTE, emptyPrincipal);

			session.expire();
			session = request.getSessionInternal(true);

			// Save the specified request
			try {
				saveRequest(request, session);
			} catch (IOException ioe) {
				log("UccxAuthenticator.reAuthenticateUser()::Request body too big to save during authentication"
							+ ioe.getMessage());
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "authenticator.requestBodyTooBig");
				return null;
			}
			forwardToLoginPage(request, response, config, context.getServletContext());
			return null;
		}
    }

	/**
	 * Returns true if its a ssoUrl
	 *
	 * @param requestURI
	 * @return
	 */

	public static boolean isSSORecoveryUri(final String requestURI) {
		// This is an exact, case-insensitive match against the two recovery pages, and null gives
		// false. "/recovery_login.htm" on its own does not match.
		return APPADMIN_SSO_RECOVERY_URI.equalsIgnoreCase(requestURI) ||
				UCCXSERVICE_SSO_RECOVERY_URI.equalsIgnoreCase(requestURI);
	}

	// Get configured webapp session max-limit
	private static int getMaxConcurrentSessions() {
		// default max concurrent session = 10
		int sessionMaxLimit = 10;
		// The file's first integer is the per-user limit, so a file holding "5" allows 5 sessions.
		// A missing or unreadable file, or one not starting with an integer, keeps 10.
		try (Scanner scanner = new Scanner(Paths.get(getWebappSessionConfFile()).toFile())) {
			sessionMaxLimit = scanner.nextInt();
			log.info("Web session max-limit: " + sessionMaxLimit);
		} catch (IOException | NoSuchElementException e) {
			log.info("No configured websession limit");
		}
		return sessionMaxLimit;
	}

	// return the config file path
	private static String getWebappSessionConfFile() {
		return "/usr/local/platform/conf/webappSession.cnf";
	}
}
