/*
 * Starts the example server once per JVM on free ports with its data file in a temp location, and
 * gives the tests URL builders, an HttpClient that trusts the committed keystore, and GET/POST
 * helpers. start is synchronized and returns early once tomcat is set, so both test classes share
 * one Tomcat. setData rewrites the data file that the server reads, which lets tests change users
 * or setup state between requests.
 */
package com.cisco.uccx.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.startup.Tomcat;

/**
 * The example server, started once for all tests on free ports, with the shipped stand-in data
 * plus a line naming this host's node, and a client that keeps cookies and trusts the keystore.
 */
final class TestServer {

	/**
	 * Null until start runs; WebLoginTest also reads it to stop and restart a context.
	 */
	static Tomcat tomcat;

	private static Path data;

	private TestServer() {
	}

	/**
	 * Synchronized, so a second caller either waits or returns early instead of starting a second
	 * server.
	 */
	static synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		// Set before the server starts, so the logger is created at debug level.
		System.setProperty("org.slf4j.simpleLogger.log.UCCX_WEBSERVICES", "debug");
		data = Files.createTempFile("standin", ".properties");
		// The property must point at this file before the server starts and reads it.
		System.setProperty("uccx.standin.data", data.toString());
		// Writes the base data before startup, so the file is complete on the first read.
		setData("");
		// "." serves as the example folder, so the tests must run from the folder that holds
		// webapps, standin.properties and keystore.p12.
		tomcat = ExampleServer.start(Paths.get(".").toFile(), 0, 0);
	}

	/** The shipped data, this host's node with the setup state DONE, then the extra lines. */
	static void setData(String extra) throws Exception {
		// Short host name, meaning the text before the first dot.
		String host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
		String text = new String(Files.readAllBytes(Paths.get("standin.properties")), StandardCharsets.UTF_8);
		// Writes the extra lines after the shipped text and the host line; tests rely on a later
		// line for the same key taking effect, as with the changed password.
		Files.write(data, (text + "\nhost." + host + "=1\n" + extra + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static String http(String path) {
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + path;
	}

	static String https(String path) {
		return "https://localhost:" + ExampleServer.getHttpsConnector(tomcat).getLocalPort() + path;
	}

	/**
	 * The server's keystore serves as the trust store, so its self-signed certificate is trusted;
	 * the CookieManager keeps the session cookie, so each client acts as one browser session.
	 */
	static HttpClient client() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("keystore.p12")) {
			keyStore.load(in, ExampleServer.KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).sslContext(ssl).build();
	}

	static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		// Headers come as alternating names and values, e.g. "Accept", "application/json".
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(HttpClient client, String url, String form) throws Exception {
		// Posts a form-encoded body as is; callers must encode the values themselves.
		return client.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The redirect target's path, without the session id that encodeRedirectURL may add. */
	static String location(HttpResponse<String> response) {
		// Gives an empty path when there is no Location header; only the path part is kept, so
		// host and port do not matter.
		return URI.create(response.headers().firstValue("Location").orElse("")).getPath().replaceAll(";jsessionid=.*", "");
	}
}
