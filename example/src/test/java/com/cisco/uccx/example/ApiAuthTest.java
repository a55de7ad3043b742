/*
 * Exercises REST API authentication in the example server by sending HTTPS GETs for a JSP that
 * prints the user and authorities, varying the Authorization and Accept headers and checking the
 * status, the WWW-Authenticate challenge and the error body. The provider's static principal cache
 * outlives each request and each test, so tests that depend on it clear "supervisor" before and
 * after they use it. After every test the data file is reset to the shipped lines plus the host
 * line.
 */
package com.cisco.uccx.example;

import static com.cisco.uccx.example.TestServer.client;
import static com.cisco.uccx.example.TestServer.get;
import static com.cisco.uccx.example.TestServer.http;
import static com.cisco.uccx.example.TestServer.https;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.uccx.UccxApiAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST API authentication through UccxApiAuthFilter, UccxApiAuthProvider, UccxApiAuthErrorHandler and
 * UccxApiAuthErrorEntryPoint in Spring Security, in the example server.
 */
public class ApiAuthTest {

	/**
	 * A resource that needs an authenticated user and answers with the user name and the granted
	 * authorities.
	 */
	private static final String RESOURCE = "/uccx-webservices/user.jsp";

	/**
	 * One client for the whole class; its cookie store can carry a session from one request to the
	 * next.
	 */
	private static HttpClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		client = client();
	}

	@After
	public void resetData() throws Exception {
		// Drops extra lines a test added, such as a changed password, so later tests see the
		// shipped users.
		TestServer.setData("");
	}

	/**
	 * Encodes the raw string with no colon added, so tests can also send values without a colon or
	 * with several colons.
	 */
	private static String basic(String value) {
		return "Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static HttpResponse<String> getResource(String authorization) throws Exception {
		return get(client, https(RESOURCE), "Authorization", authorization);
	}

	@Test
	public void basicCredentialsAreServedThenCachedUntilCleared() throws Exception {
		// Starts with an empty cache so the first request is checked against the data file.
		UccxApiAuthProvider.clearCache("supervisor");
		HttpResponse<String> response = getResource(basic("supervisor:super123"));
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("user=supervisor"));
		assertTrue(response.body().contains("authorities=[ROLE_AGENT, ROLE_SUPERVISOR]"));
		assertEquals("supervisor", UccxApiAuthProvider.getUserObjectFromPrincipal("supervisor").getId());

		// the user store changes the password: the cached principal still answers
		TestServer.setData("user.supervisor.password=changed");
		// The cached principal answers even though the stored password changed.
		assertEquals(200, getResource(basic("supervisor:super123")).statusCode());
		assertTrue(UccxApiAuthProvider.clearCache("supervisor"));
		assertNull(UccxApiAuthProvider.getUserObjectFromPrincipal("supervisor"));
		// Once the cache is cleared, the old password is checked against the changed data and
		// refused.
		assertEquals(401, getResource(basic("supervisor:super123")).statusCode());

		// only the first ':' ends the user name
		TestServer.setData("user.supervisor.password=super:123");
		// Everything after the first colon is the password, so a password that contains a colon
		// still matches.
		assertEquals(200, getResource(basic("supervisor:super:123")).statusCode());
		UccxApiAuthProvider.clearCache("supervisor");
	}

	@Test
	public void bearerTokenIsCheckedByTheIdentityServiceAndNeverCached() throws Exception {
		UccxApiAuthProvider.clearCache("supervisor");
		HttpResponse<String> response = getResource("Bearer supervisor-token");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("user=supervisor"));
		// A successful bearer login leaves no cached principal behind.
		assertNull(UccxApiAuthProvider.getUserObjectFromPrincipal("supervisor"));

		response = getResource("Bearer unknown-token");
		assertEquals(401, response.statusCode());
		assertEquals("Bearer realm=\"UccxRealm\"", response.headers().firstValue("WWW-Authenticate").get());
	}

	@Test
	public void failuresAnswer401WithApiErrorsInXmlOrJson() throws Exception {
		// A wrong password, a value with no colon and an unknown user "a" all fail in the same
		// way.
		for (String authorization : new String[] {basic("supervisor:wrong"), basic("supervisor"), basic("a:b:c")}) {
			HttpResponse<String> response = getResource(authorization);
			assertEquals(401, response.statusCode());
			assertEquals("Basic realm=\"UccxRealm\"", response.headers().firstValue("WWW-Authenticate").get());
			assertTrue(response.body().contains("<apiErrors>"));
			assertTrue(response.body().contains("<errorType>Unauthorized</errorType>"));
			assertTrue(response.body().contains("<errorData>Http Status: 401</errorData>"));
		}
		// With no credentials, an Accept header that lists JSON first gets a JSON error body.
		HttpResponse<String> response = get(client, https(RESOURCE), "Accept", "application/json, text/xml");
		assertEquals(401, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/json"));
		assertTrue(response.body().contains("\"errorMessage\":\"Authentication is required to access this resource\""));
		// only the first Accept entry counts
		response = get(client, https(RESOURCE), "Accept", "text/xml, application/json");
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/xml"));
	}

	@Test
	public void exemptResourcesAreOpenOnlyOverHttps() throws Exception {
		// These resources are open over HTTPS but still refused over plain HTTP.
		for (String resource : new String[] {"authenticate", "contact", "cuicserviceurl", "chat"}) {
			assertEquals(200, get(client, https("/uccx-webservices/" + resource)).statusCode());
			assertEquals(401, get(client, http("/uccx-webservices/" + resource)).statusCode());
		}
	}

	@Test
	public void entryPointChallengesWithTheRequestScheme() throws Exception {
		// exempt for the filter, but not one of the resources Spring Security opens
		HttpResponse<String> response = get(client, https("/uccx-webservices/chat/history"));
		assertEquals(401, response.statusCode());
		// The exact string, spaces included, differs from the filter's challenge; the scheme
		// follows the one the request used, and Basic is used when there is no Authorization
		// header.
		assertEquals("Basic  realm=\" UccxRealm \"", response.headers().firstValue("WWW-Authenticate").get());
		response = get(client, https("/uccx-webservices/chat/history"), "Authorization", "Bearer any");
		assertEquals("Bearer  realm=\" UccxRealm \"", response.headers().firstValue("WWW-Authenticate").get());
	}

	@Test
	public void serviceLoggerWritesDebugLinesWhenItsLoggerIsOnDebug() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.err, where the simple logger writes; the finally block restores it even
		// when the request throws.
		System.setErr(new PrintStream(log, true));
		try {
			getResource(basic("supervisor:super123"));
		} finally {
			System.setErr(err);
		}
		// This appears only because TestServer.start set the UCCX_WEBSERVICES logger to debug
		// before the server started.
		assertTrue(log.toString().contains("DEBUG UCCX_WEBSERVICES - UccxApiAuthFilter.doFilter:In SecurityFilter: doFilter()"));
	}
}
