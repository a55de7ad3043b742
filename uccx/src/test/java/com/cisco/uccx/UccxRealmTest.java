/*
 * Points StandInData at a temporary file of four users, one for each capability and all with
 * password pw, then checks UccxRealm. It checks authorizeUser for every user on each application
 * URI and setup state. It also checks the authenticate methods' password and supervisor tests,
 * with the error message and login user they leave behind.
 */
package com.cisco.uccx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cisco.util.StandInData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

public class UccxRealmTest {

	private static final String[] USERS = {"admin", "sup", "agent", "rep"};

	private final UccxRealm realm = new UccxRealm();

	@BeforeClass
	public static void writeUsers() throws Exception {
		File data = File.createTempFile("users", ".properties");
		Files.write(data.toPath(), ("user.admin.password=pw\nuser.admin.capabilities=Administrator\n"
				+ "user.sup.password=pw\nuser.sup.capabilities=Supervisor\n"
				+ "user.agent.password=pw\nuser.agent.capabilities=Agent\n"
				+ "user.rep.password=pw\nuser.rep.capabilities=Historical\n").getBytes(StandardCharsets.UTF_8));
		// Set once for the whole JVM, so this file stays in force for tests that run later in the
		// same JVM.
		System.setProperty(StandInData.FILE_PROPERTY, data.getPath());
	}

	private void assertOnlyAuthorized(String uri, String setupStatus, String... allowed) {
		realm.setURI(uri);
		realm.setSetupStatus(setupStatus);
		for (String user : USERS) {
			// authorizeUser checks no password, so any string serves; it must only come back in
			// the principal.
			GenericPrincipal principal = realm.authorizeUser(user, "carried");
			// An empty list of allowed names means every user must pass, as for a URI that needs
			// no capability.
			boolean expected = allowed.length == 0 || java.util.Arrays.asList(allowed).contains(user);
			assertEquals(uri + " for " + user, expected, principal != null);
			if (expected) {
				assertEquals("carried", principal.getPassword());
			} else {
				assertNotNull(realm.getErrorMsg());
			}
		}
	}

	@Test
	public void authorizationFollowsTheApplicationOfTheUriOnceSetupIsDone() {
		assertOnlyAuthorized("/appadmin/main", "DONE", "admin");
		assertOnlyAuthorized("/ccmservice/main", "DONE", "admin");
		assertOnlyAuthorized("/uccxservice/main", "DONE", "admin");
		assertOnlyAuthorized("/appsupervisor/main", "DONE", "sup");
		assertOnlyAuthorized("/teamadmin/main", "DONE", "sup");
		// getRequiredCapability tests the supervisor-desktop prefix before the agent-desktop one,
		// so sup passes here and agent does not.
		assertOnlyAuthorized("/agentdesktop/supervisor", "DONE", "sup");
		assertOnlyAuthorized("/agentdesktop/main", "DONE", "agent");
		assertOnlyAuthorized("/appuser/main", "DONE");
		// Any setup state other than DONE, null included, demands AdministratorCapability whatever
		// the URI.
		assertOnlyAuthorized("/appuser/main", "FRESH_INSTALL", "admin");
		assertOnlyAuthorized("/appuser/main", null, "admin");
	}

	@Test
	public void authenticationChecksPasswordAndForTheSupervisorItsCapability() throws Exception {
		Principal principal = realm.authenticateUser("sup", "pw");
		assertArrayEquals(new String[] {"ROLE_SUPERVISOR"}, principal.getRoles());
		assertEquals("pw", principal.getPassword());
		assertEquals("sup", realm.getLoginUser().getId());
		assertNotNull(realm.authenticateSupervisor("sup", "pw"));

		// A wrong password leaves loginUser at sup; authenticateSupervisor for agent sets it to
		// agent, finds no SupervisorCapability and restores sup.
		assertNull(realm.authenticateUser("sup", "wrong"));
		assertEquals("Invalid user name or password.", realm.getErrorMsg());
		assertNull(realm.authenticateSupervisor("agent", "pw"));
		assertEquals("User agent is not a supervisor.", realm.getErrorMsg());
		assertEquals("sup", realm.getLoginUser().getId());
		assertEquals(true, realm.isUserApplicationSuperAdmin("admin"));
		assertEquals(false, realm.isUserApplicationSuperAdmin("agent"));
	}
}
