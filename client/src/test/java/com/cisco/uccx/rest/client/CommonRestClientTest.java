/*
 * Tests CommonRestClient and WebResourceProvider against three JDK servers on loopback, which are
 * started once for the class: a plain HTTP echo server, an HTTPS echo server with a freshly
 * generated localhost certificate, and a second plain echo server used as a proxy. Setup runs
 * keytool in a temp folder to build the server keystore and a truststore that at first lacks the
 * server certificate, then points the JVM-wide truststore properties at that truststore. Each test
 * builds clients, sends a GET through call() and compares the echoed request line and
 * Authorization header. The servers, the truststore file and the provider's cache are shared by
 * all tests, and the certificate test adds the server certificate to the truststore for every test
 * that runs after it.
 */
package com.cisco.uccx.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CommonRestClient and WebResourceProvider against JDK servers on loopback: the server answers
 * with the request line and the Authorization header it got.
 */
public class CommonRestClientTest {

	/**
	 * Store password of both PKCS12 files; keytool() appends it as -storepass on every run, and
	 * setup uses it again to load the server keystore.
	 */
	private static final String PASSWORD = "changeit";

	/**
	 * Working folder for every keytool run, so the keystore file names passed to keytool are
	 * relative to it.
	 */
	private static File dir;
	private static HttpServer http;
	private static HttpsServer https;
	/**
	 * Same echo handler as the others; because it echoes the request target, a request sent
	 * through it shows the whole absolute URL.
	 */
	private static HttpServer proxy;

	@BeforeClass
	public static void startServers() throws Exception {
		// Must exist before the first keytool call, which uses it as its working directory.
		dir = Files.createTempDirectory("rest-client").toFile();
		// the server's certificate names localhost only; the truststore starts without it
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", "server.p12");
		// Generates an unrelated key pair only so that trust.p12 exists as a valid store that does
		// not hold the server certificate; the certificate test imports that certificate later.
		keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-keystore", "trust.p12");
		// JVM-wide truststore for clients that use the default SSL settings; the certificate test
		// later edits this same file.
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

		// Shared handler whose body is the method, the request URI and the first Authorization
		// header joined by spaces, with "null" when there is no header, e.g. "GET /a null".
		HttpHandler echo = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// /slow answers only after 3 s, so the timeout test's 300 ms read timeout fires
				// first, and its 2.5 s bound shows that the timeout, not the answer, ended the
				// call.
				if (exchange.getRequestURI().getPath().equals("/slow")) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and answers at once instead of finishing the
						// wait.
						Thread.currentThread().interrupt();
					}
				}
				byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
				// The length is the UTF-8 byte count, which is the value the fixed-length response
				// needs.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		};
		// Port 0 takes a free port; the tests read it back through getAddress().getPort().
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", echo);
		http.start();
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", echo);
		proxy.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No trust managers are given, because the server only presents its own certificate.
		ssl.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", echo);
		https.start();
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		https.stop(0);
		proxy.stop(0);
	}

	/**
	 * Builds the keytool command from this JDK's bin folder: the tool path, the given arguments,
	 * then the store password and the PKCS12 store type; this takes 5 extra slots, so 3 arguments
	 * give an array of 8.
	 */
	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		command[args.length + 1] = "-storepass";
		command[args.length + 2] = PASSWORD;
		command[args.length + 3] = "-storetype";
		command[args.length + 4] = "PKCS12";
		// stderr is merged into stdout and drained, so the child cannot block on a full pipe
		// before waitFor returns.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		while (process.getInputStream().read() != -1) {
			// drain
		}
		// A failed keytool run fails setup or the test right here, instead of showing up later as
		// a confusing TLS error.
		assertEquals(0, process.waitFor());
	}

	/**
	 * Sends a GET, asserts status 200 and returns the body as a string; the finally block closes
	 * the response even when the assertion fails.
	 */
	private static String call(CommonRestClient client) {
		ClientResponse response = client.getWebResource().get(ClientResponse.class);
		try {
			assertEquals(200, response.getStatus());
			return client.convertResponseToString(response);
		} finally {
			CommonRestClient.closeResponse(response);
		}
	}

	/**
	 * Any HttpsServer argument maps to the HTTPS port and anything else to the plain server's
	 * port, so the proxy's port is read directly where it is needed.
	 */
	private static String port(Object server) {
		return Integer.toString(server instanceof HttpsServer ? https.getAddress().getPort() : http.getAddress().getPort());
	}

	@Test
	public void callsOverHttpAndUncheckedHttpsSendBasicCredentialsOnlyWhenBothAreGiven() throws Exception {
		// The Authorization header is echoed only when both user and password are non-empty; an
		// empty password leaves it null.
		assertEquals("GET /a?b=1 Basic dXNlcjpwdw==", call(new CommonRestClient(false, "localhost", port(http), "/a?b=1", "user", "pw")));
		assertEquals("GET /a null", call(new CommonRestClient(false, "localhost", port(http), "/a", "user", "")));
		// validateCerts off: a certificate no truststore holds, for another host name
		assertEquals("GET /b Basic dXNlcjpwdw==", call(new CommonRestClient(false, false, "https://127.0.0.1:" + port(https) + "/b", "user", "pw")));
		try {
			call(new CommonRestClient(true, "127.0.0.1", port(https), "/b", "user", "pw"));
			fail("the secure flag alone left the certificate unchecked");
		} catch (ClientHandlerException expected) {
			// checked, and not trusted
		}
	}

	@Test
	public void proxyHostAndPortCarryTheRequest() throws Exception {
		String url = "http://localhost:" + port(http) + "/c";
		// The last two arguments are the proxy host and port, so the proxy echo server answers in
		// place of the target server.
		CommonRestClient client = new CommonRestClient(false, false, url, null, null, 0, 0, false, "127.0.0.1",
				proxy.getAddress().getPort());
		// a proxy is sent the whole URL
		assertEquals("GET " + url + " null", call(client));
	}

	@Test
	public void certificatesAreValidatedAgainstTheTruststoreWhichIsReloadedWhenItChanges() throws Exception {
		String url = "https://localhost:" + port(https) + "/d";
		try {
			call(new CommonRestClient(true, true, url, "user", "pw"));
			fail("a certificate the truststore lacks was trusted");
		} catch (ClientHandlerException expected) {
			// not trusted
		}
		// Even after the failed call, the provider holds a web resource keyed by scheme,
		// authority, user, password and both check flags.
		assertNotNull(WebResourceProvider.getInstance().getWebResoure(new WebResourceIdentifier("https", URI.create(url).getAuthority(), "user", "pw", true, true)));

		keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.p12");
		// Waits up to 20 s for the provider to drop that cached entry, which shows the truststore
		// change was noticed; only then does a new client trust the certificate.
		long deadline = System.currentTimeMillis() + 20000;
		while (WebResourceProvider.getInstance().getWebResoure(new WebResourceIdentifier("https", URI.create(url).getAuthority(), "user", "pw", true, true)) != null) {
			assertTrue("the truststore change was not picked up", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
		assertEquals("GET /d Basic dXNlcjpwdw==", call(new CommonRestClient(true, true, url, "user", "pw")));

		// the certificate names localhost, not 127.0.0.1; the cache keeps a client per pair of checks
		String byAddress = "https://127.0.0.1:" + port(https) + "/e";
		assertEquals("GET /e null", call(new CommonRestClient(true, false, byAddress, null, null)));
		try {
			// With both checks on, the same address fails because the name in the certificate does
			// not match.
			call(new CommonRestClient(true, true, byAddress, null, null));
			fail("the host name was not checked");
		} catch (ClientHandlerException expected) {
			// wrong host name
		}
	}

	@Test
	public void webResourcesAreCachedPerSchemeAuthorityAndUserUpToTwenty() throws Exception {
		String base = "http://localhost:" + port(http);
		WebResourceProvider provider = WebResourceProvider.getInstance();
		// Cache key of the first user, kept to check later whether that entry was reused or
		// evicted.
		WebResourceIdentifier first = new WebResourceIdentifier("http", "localhost:" + port(http), "cache0", "pw", false, false);
		// Constructing the client alone fills the cache; no request is needed.
		new CommonRestClient(false, false, base + "/f", "cache0", "pw");
		Object cached = provider.getWebResoure(first);
		assertNotNull(cached);
		assertEquals("GET /g Basic Y2FjaGUwOnB3", call(new CommonRestClient(false, false, base + "/g", "cache0", "pw")));
		// assertSame shows that the second client reused the cached entry instead of building a
		// new one.
		assertSame(cached, provider.getWebResoure(first));

		// This constructor form, with an empty proxy host and port 0, leaves nothing in the cache.
		new CommonRestClient(false, false, base + "/h", "nocache", "pw", 0, 0, false, "", 0);
		assertNull(provider.getWebResoure(new WebResourceIdentifier("http", "localhost:" + port(http), "nocache", "pw", false, false)));

		// CACHE_SIZE further distinct users push out the first entry, so the cache never holds
		// more than CACHE_SIZE entries.
		for (int i = 1; i <= CommonRestClientConstants.CACHE_SIZE; i++) {
			new CommonRestClient(false, false, base + "/i", "cache" + i, "pw");
		}
		assertNull(provider.getWebResoure(first));
	}

	@Test
	public void timeoutsGivenToTheConstructorReachTheClient() throws Exception {
		// The last two arguments are the connect timeout (1000 ms, read back below) and the read
		// timeout (300 ms, which /slow exceeds).
		CommonRestClient client = new CommonRestClient(false, "localhost", port(http), "/slow", null, null, 1000, 300);
		assertEquals(1000, client.getWebResource().getProperties().get(ClientConfig.PROPERTY_CONNECT_TIMEOUT));
		long start = System.currentTimeMillis();
		try {
			call(client);
			fail("the read did not time out");
		} catch (ClientHandlerException expected) {
			assertTrue(expected.getCause() instanceof SocketTimeoutException);
		}
		// The call must end well before the server's 3 s wait, proving that the read timeout cut
		// it short.
		assertTrue(System.currentTimeMillis() - start < 2500);
	}
}
