/*
 * Drives form login in the example web apps over plain HTTP, where each client() stands for one
 * browser with its own cookies. login() fetches a protected page, checks that the login form
 * appears, and posts the credentials to that application's j_security_check; the tests then check
 * redirect paths, page text and the counts in the static UCCXSessionCache. All tests share one
 * server and one session cache, so tests that open many sessions end them, and the data file is
 * reset after each test.
 */
package com.cisco.uccx.example;

import static com.cisco.uccx.example.TestServer.client;
import static com.cisco.uccx.example.TestServer.get;
import static com.cisco.uccx.example.TestServer.http;
import static com.cisco.uccx.example.TestServer.location;
import static com.cisco.uccx.example.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.uccx.UCCXSessionCache;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.apache.catalina.Container;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web-app login through UccxAuthenticator, UccxRealm and UCCXSessionCache in the example server.
 */
public class WebLoginTest {

	/**
	 * Text that marks the login form in a page body.
	 */
	private static final String LOGIN_PAGE = "j_security_check";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@After
	public void resetData() throws Exception {
		TestServer.setData("");
	}

	/** Opens firstPath, checks the login page answers it, and posts the credentials. */
	private static HttpResponse<String> login(HttpClient client, String firstPath, String user, String password)
			throws Exception {
		HttpResponse<String> page = get(client, http(firstPath));
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains(LOGIN_PAGE));
		// The application part is the first path segment, e.g. "/appuser/main" gives "/appuser";
		// firstPath must contain a second slash.
		String app = firstPath.substring(0, firstPath.indexOf('/', 1));
		// User and password are sent without URL encoding, so they must not contain characters
		// such as '&' or '='.
		return post(client, http(app + "/j_security_check"), "j_username=" + user + "&j_password=" + password);
	}

	@Test
	public void formLoginRedirectsBySetupAndRoleThenServesTheUser() throws Exception {
		HttpClient supervisor = client();
		HttpResponse<String> response = login(supervisor, "/appuser/main", "supervisor", "super123");
		assertEquals(302, response.statusCode());
		// After login the browser is sent back to the page it first asked for.
		assertEquals("/appuser/main", location(response));
		response = get(supervisor, http("/appuser/main"));
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Signed in as supervisor"));

		// the licence stand-in refuses, so an administrator goes to the licence page
		assertEquals("/appadmin/smartlicense/config.do", location(login(client(), "/appadmin/main", "admin", "admin123")));

		// A setup state other than done sends even an /appuser login to /appadmin/main.
		TestServer.setData("node.1.setupState=FRESH_INSTALL");
		assertEquals("/appadmin/main", location(login(client(), "/appuser/main", "supervisor", "super123")));
	}

	@Test
	public void badLoginShowsTheRealmMessageAndKeepsNoUser() throws Exception {
		HttpClient client = client();
		assertTrue(login(client, "/appuser/main", "supervisor", "wrong").body().contains("Invalid user name or password."));
		assertTrue(get(client, http("/appuser/main")).body().contains(LOGIN_PAGE));
		assertTrue(login(client, "/appuser/main", "nobody", "x").body().contains("User not found: nobody"));
		// An empty user name still gets the message, with nothing after the colon.
		assertTrue(login(client, "/appuser/main", "", "x").body().contains("User not found: "));
	}

	@Test
	public void userLackingTheApplicationCapabilityIsRefused() throws Exception {
		HttpClient agent = client();
		// The login itself succeeds with 302; the refusal comes when the page is requested, as a
		// 403.
		assertEquals(302, login(agent, "/appadmin/main", "agent", "agent123").statusCode());
		HttpResponse<String> response = get(agent, http("/appadmin/main"));
		assertEquals(403, response.statusCode());
		assertTrue(response.body().contains("Authorization failed."));
	}

	@Test
	public void eleventhSessionOfAUserIsRefused() throws Exception {
		// Ten sessions for one user are allowed; the eleventh login is refused.
		for (int i = 0; i < 10; i++) {
			assertEquals(302, login(client(), "/appuser/main", "reporter", "report123").statusCode());
		}
		HttpResponse<String> refused = login(client(), "/appuser/main", "reporter", "report123");
		assertTrue(refused.body().contains("The session limit has been reached."));
		assertTrue(refused.body().contains("wait 30 minutes"));
		assertEquals(10, UCCXSessionCache.getNumberOfSessions("reporter"));
		// Ends these ten sessions; it returns true because there were sessions to end.
		assertTrue(UCCXSessionCache.invalidateUserSession("reporter"));
	}

	@Test
	public void singleSignOnReplaysCredentialsForcesDesktopLoginAndGuardsCcmservice() throws Exception {
		HttpClient supervisor = client();
		// The SingleSignOn valve carries this login from /appadmin over to /appuser.
		login(supervisor, "/appadmin/main", "supervisor", "super123");
		HttpResponse<String> response = get(supervisor, http("/appuser/main"));
		assertEquals("/appuser", location(response));
		assertTrue(get(supervisor, http("/appuser/")).body().contains("Signed in as supervisor"));

		// /agentdesktop asks for its own login despite single sign-on.
		assertTrue(get(supervisor, http("/agentdesktop/main")).body().contains(LOGIN_PAGE));

		HttpClient other = client();
		login(other, "/appadmin/main", "supervisor", "super123");
		// /ccmservice shows the login form to a supervisor with an SSO session, while an admin's
		// SSO session gets a redirect.
		assertTrue(get(other, http("/ccmservice/main")).body().contains(LOGIN_PAGE));
		HttpClient admin = client();
		login(admin, "/appadmin/main", "admin", "admin123");
		assertEquals(302, get(admin, http("/ccmservice/main")).statusCode());

		// A direct /ccmservice login as supervisor answers 200 with a failure page instead of a
		// redirect.
		response = login(client(), "/ccmservice/main", "supervisor", "super123");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Sign-in failed"));
	}

	@Test
	public void supervisorDesktopNeedsSupervisorCapability() throws Exception {
		HttpResponse<String> response = login(client(), "/agentdesktop/supervisor", "agent", "agent123");
		// An agent without the supervisor capability is refused with a message that names the
		// user.
		assertTrue(response.body().contains("User agent is not a supervisor."));
		response = login(client(), "/agentdesktop/supervisor", "supervisor", "super123");
		assertEquals("/agentdesktop/supervisor", location(response));
	}

	@Test
	public void recoveryPagesLeadToTheApplicationRoot() throws Exception {
		// A login started from a recovery page leads to the application root instead of back to
		// the recovery page.
		assertEquals("/appadmin/main", location(login(client(), "/appadmin/recovery_login.htm", "supervisor", "super123")));
		assertEquals("/uccxservice", location(login(client(), "/uccxservice/recovery_login.htm", "supervisor", "super123")));
	}

	@Test
	public void sessionsOfAUserAreEndedByNameAndByAStoppedContext() throws Exception {
		HttpClient first = client();
		HttpClient second = client();
		login(first, "/appuser/main", "agent", "agent123");
		login(second, "/appuser/main", "agent", "agent123");
		// The first call ends both sessions and returns true; the second finds none and returns
		// false.
		assertTrue(UCCXSessionCache.invalidateUserSession("agent"));
		assertFalse(UCCXSessionCache.invalidateUserSession("agent"));
		assertTrue(get(first, http("/appuser/main")).body().contains(LOGIN_PAGE));
		assertTrue(get(second, http("/appuser/main")).body().contains(LOGIN_PAGE));

		login(first, "/appuser/main", "agent", "agent123");
		login(second, "/agentdesktop/main", "agent", "agent123");
		assertEquals(2, UCCXSessionCache.getNumberOfSessions("agent"));
		// Stopping /appuser expires its own session, and the session listener ends the same user's
		// session in /agentdesktop, which leaves a count of 0.
		Container appuser = TestServer.tomcat.getHost().findChild("/appuser");
		appuser.stop();
		appuser.start();
		assertEquals(0, UCCXSessionCache.getNumberOfSessions("agent"));
		// /appuser's own manager expired the first; the listener ended the one left elsewhere
		assertTrue(get(second, http("/agentdesktop/main")).body().contains(LOGIN_PAGE));
	}

	@Test
	public void ssoRealmCompletesTheLoginOnTheNextRequest() throws Exception {
		HttpClient admin = client();
		// The login answers 302, and the next request completes it and serves the page.
		assertEquals(302, login(admin, "/uccxservice/main", "admin", "admin123").statusCode());
		HttpResponse<String> response = get(admin, http("/uccxservice/main"));
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Signed in as admin"));
	}
}
