package com.cisco.uccx;

import com.cisco.user.AdministratorCapability;
import com.cisco.user.AgentCapability;
import com.cisco.user.CapabilityNotFoundException;
import com.cisco.user.SupervisorCapability;
import com.cisco.user.User;
import com.cisco.user.UserException;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realm of the UCCX web applications, checked against the user store. UccxAuthenticator sets the
 * request URI and the setup state before each call; a failed call returns null and leaves the
 * reason in getErrorMsg().
 */
public class UccxRealm extends RealmBase {

	private static final Logger log = LoggerFactory.getLogger(UccxRealm.class);

	/** Only this setup state lets authorizeUser apply the per-application rule. */
	private static final String DONE = "DONE";

	private String uri;

	private String setupStatus;

	private String errorMsg;

	/** The User of the last successful call. */
	private User loginUser;

	/**
	 * Checks the password against the user store.
	 *
	 * @return a principal carrying the password and one role per capability, or null
	 */
	public Principal authenticateUser(String user, String password) {
		errorMsg = null;
		try {
			User authenticatedUser = User.getUserById(user, true);
			authenticatedUser.authenticate(password);
			loginUser = authenticatedUser;
			return new Principal(this, authenticatedUser.getId(), password,
					UccxApiAuthProvider.getRoles(authenticatedUser));
		} catch (UserException e) {
			log.info("UccxRealm.authenticateUser:: " + e.getMessage());
			errorMsg = e.getMessage();
			return null;
		}
	}

	/**
	 * Same as authenticateUser, for a user who also holds SupervisorCapability.
	 */
	public Principal authenticateSupervisor(String user, String password) {
		User previousUser = loginUser;
		Principal principal = authenticateUser(user, password);
		if (principal != null && !hasCapability(loginUser, SupervisorCapability.class)) {
			errorMsg = "User " + user + " is not a supervisor.";
			loginUser = previousUser;
			return null;
		}
		return principal;
	}

	/**
	 * Checks no password, the user being authenticated already, but the capability that the
	 * application of the current URI needs: AdministratorCapability for /appadmin, /ccmservice
	 * and /uccxservice, SupervisorCapability for /appsupervisor, /teamadmin and
	 * /agentdesktop/supervisor, AgentCapability for /agentdesktop, none elsewhere. While the setup
	 * state is not DONE, every URI needs AdministratorCapability.
	 *
	 * @return a principal carrying the password on, or null when refused
	 */
	public GenericPrincipal authorizeUser(String user, String password) {
		errorMsg = null;
		try {
			User authorizedUser = User.getUserById(user, true);
			Class<?> capability = getRequiredCapability();
			if (capability != null && !hasCapability(authorizedUser, capability)) {
				errorMsg = "User " + user + " is not authorized to access " + uri + ".";
				return null;
			}
			loginUser = authorizedUser;
			return new Principal(this, authorizedUser.getId(), password,
					UccxApiAuthProvider.getRoles(authorizedUser));
		} catch (UserException e) {
			log.info("UccxRealm.authorizeUser:: " + e.getMessage());
			errorMsg = e.getMessage();
			return null;
		}
	}

	/**
	 * @return true when the user holds AdministratorCapability
	 * @throws UserException when the user store does not know the user
	 */
	public boolean isUserApplicationSuperAdmin(String user) throws UserException {
		errorMsg = null;
		return hasCapability(User.getUserById(user, true), AdministratorCapability.class);
	}

	private Class<?> getRequiredCapability() {
		String path = (uri == null) ? "" : uri;
		if (!DONE.equals(setupStatus) || path.startsWith(UccxAuthenticator.APPADMIN_URI)
				|| path.startsWith(UccxAuthenticator.CCMSERVICE_URI)
				|| path.startsWith(UccxAuthenticator.UCCXSERVICE_URI)) {
			return AdministratorCapability.class;
		}
		if (path.startsWith(UccxAuthenticator.APPSUPERVISOR_URI) || path.startsWith(UccxAuthenticator.TEAMADMIN_URI)
				|| path.startsWith(UccxAuthenticator.SUPERVISORDESKTOP_URI)) {
			return SupervisorCapability.class;
		}
		if (path.startsWith(UccxAuthenticator.AGENTDESKTOP_URI)) {
			return AgentCapability.class;
		}
		return null;
	}

	private static boolean hasCapability(User user, Class<?> capability) {
		try {
			user.getCapability(capability);
			return true;
		} catch (CapabilityNotFoundException e) {
			return false;
		} catch (UserException e) {
			return false;
		}
	}

	public User getLoginUser() {
		return loginUser;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setSetupStatus(String setupStatus) {
		this.setupStatus = setupStatus;
	}

	/**
	 * The user store checks passwords itself and hands none out.
	 */
	@Override
	protected String getPassword(String username) {
		return null;
	}

	/**
	 * Principals are built only by the calls above, with the password they were given.
	 */
	@Override
	protected java.security.Principal getPrincipal(String username) {
		return null;
	}
}
