package com.cisco.uccx.example;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * Example server: embedded Tomcat 9 with Tomcat's SingleSignOn valve on the host and the web apps
 * of example/webapps deployed from their folders, each with its own descriptors. The admin folder
 * serves /appadmin, /appuser, /agentdesktop and /ccmservice, and /uccxservice with the descriptor
 * conf/uccxservice.xml; the uccx-webservices folder serves the REST API behind Spring Security.
 * <p>
 * Settings (system properties): http.port (8080), https.port (8443), example.dir (the example
 * folder, by default ./example or else the current folder) and uccx.standin.data (the stand-ins'
 * data file, by default standin.properties in the example folder).
 */
public class ExampleServer {

	/** Password of the committed keystore.p12 (a self-signed certificate for localhost). */
	public static final String KEYSTORE_PASSWORD = "changeit";

	/**
	 * Starts the server; a port of 0 takes a free one, which getConnector().getLocalPort() and
	 * getHttpsConnector(tomcat).getLocalPort() then tell.
	 */
	public static Tomcat start(File exampleDir, int httpPort, int httpsPort) throws Exception {
		File webapps = new File(exampleDir, "webapps").getAbsoluteFile();
		File admin = new File(webapps, "admin");

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("uccx-tomcat").toString());
		tomcat.getServer().setParentClassLoader(ExampleServer.class.getClassLoader());
		tomcat.setPort(httpPort);
		tomcat.getConnector();
		tomcat.getService().addConnector(createHttpsConnector(new File(exampleDir, "keystore.p12"), httpsPort));
		tomcat.getHost().getPipeline().addValve(new SingleSignOn());

		for (String path : new String[] {"/appadmin", "/appuser", "/agentdesktop", "/ccmservice"}) {
			tomcat.addWebapp(tomcat.getHost(), path, admin.getPath());
		}
		Context uccxService = tomcat.addWebapp(tomcat.getHost(), "/uccxservice", admin.getPath());
		uccxService.setConfigFile(new File(exampleDir, "conf/uccxservice.xml").toURI().toURL());
		tomcat.addWebapp(tomcat.getHost(), "/uccx-webservices", new File(webapps, "uccx-webservices").getPath());

		tomcat.start();
		return tomcat;
	}

	public static Connector getHttpsConnector(Tomcat tomcat) {
		return tomcat.getService().findConnectors()[1];
	}

	private static Connector createHttpsConnector(File keystore, int port) {
		Connector connector = new Connector();
		connector.setPort(port);
		connector.setScheme("https");
		connector.setSecure(true);
		connector.setProperty("SSLEnabled", "true");
		SSLHostConfig sslHostConfig = new SSLHostConfig();
		SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig,
				SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreFile(keystore.getAbsolutePath());
		certificate.setCertificateKeystorePassword(KEYSTORE_PASSWORD);
		certificate.setCertificateKeystoreType("PKCS12");
		sslHostConfig.addCertificate(certificate);
		connector.addSslHostConfig(sslHostConfig);
		return connector;
	}

	public static void main(String[] args) throws Exception {
		File exampleDir = new File(System.getProperty("example.dir",
				new File("example", "webapps").isDirectory() ? "example" : "."));
		if (System.getProperty("uccx.standin.data") == null) {
			System.setProperty("uccx.standin.data", new File(exampleDir, "standin.properties").getAbsolutePath());
		}
		Tomcat tomcat = start(exampleDir, Integer.getInteger("http.port", 8080), Integer.getInteger("https.port", 8443));
		System.out.println("Example server: http://localhost:" + tomcat.getConnector().getLocalPort()
				+ "/appadmin/ and https://localhost:" + getHttpsConnector(tomcat).getLocalPort() + "/uccx-webservices/");
		tomcat.getServer().await();
	}
}
