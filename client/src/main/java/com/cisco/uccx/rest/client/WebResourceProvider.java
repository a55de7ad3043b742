/*
 * Process-wide singleton that builds Jersey WebResources and caches them by WebResourceIdentifier.
 * Its constructor starts a daemon thread watching the truststore's directory, then builds an
 * accept-any-certificate SSL context, a truststore-backed context and a single-thread daemon
 * executor. createWebResource reuses a cached base resource (scheme plus authority) or builds a
 * client with the requested TLS, proxy, auth and timeout settings, caches it when caching is on,
 * and returns a copy aimed at the caller's full URI. When the truststore file is modified, the
 * executor rebuilds the truststore context and clears the cache.
 */
package com.cisco.uccx.rest.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

public class WebResourceProvider implements Runnable {
    /**
     * Created during class initialization, so a RuntimeException from the constructor surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static WebResourceProvider ourInstance = new WebResourceProvider();
    /**
     * Wrapped in synchronizedMap because an access-ordered LinkedHashMap changes its order even on
     * get; with CACHE_SIZE 20, the 21st distinct key evicts the least recently used one.
     */
    private Map<WebResourceIdentifier, WebResource> webResourceMap = Collections
            .synchronizedMap(new LRUMap<WebResourceIdentifier, WebResource>(CommonRestClientConstants.CACHE_SIZE));
    /**
     * Single daemon thread that runs truststore reload tasks one at a time.
     */
    private ExecutorService executor;
    private SSLContext trustAllCertsContext;
    /**
     * Replaced in place by createTrustedSSLContext when the truststore changes; clients built
     * earlier keep the context they were given.
     */
    private SSLContext trustKnownCertsContext;
    private WatchService watcherService;
    /**
     * Set by initTrustStoreWatcher, read by createTrustedSSLContext, and compared by file name
     * against watch events in run().
     */
    private Path trustStoreFilePath;

    public static WebResourceProvider getInstance() {
        return ourInstance;
    }

    public SSLContext getTrustAllCertsContext() {
        return trustAllCertsContext;
    }

    public SSLContext getTrustKnownCertsContext() {
        return trustKnownCertsContext;
    }

    /**
     * Returns null when the key was never cached or has been evicted; a hit also marks the entry
     * as most recently used.
     */
    public WebResource getWebResoure(WebResourceIdentifier webResourceIdentifier) {
        return webResourceMap.get(webResourceIdentifier);
    }

    private void cacheWebResource(WebResourceIdentifier webResourceIdentifier, WebResource webResource) {
        webResourceMap.put(webResourceIdentifier, webResource);
    }

    private WebResourceProvider() {

        // Must run before createTrustedSSLContext, which loads the file at trustStoreFilePath set
        // here.
        initTrustStoreWatcher();
        try {
            TrustStrategy trustAll = new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    return true;
                }
            };

            // The trust strategy returns true for every chain; this context is used only by
            // clients built with validateCerts false for HTTPS URLs.
            trustAllCertsContext = SSLContexts.custom().loadTrustMaterial(trustAll).build();
            createTrustedSSLContext();

            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runner) {
                    Thread t = new Thread(runner, "TRUSTSTORE_UPDATE_HANDLER");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            System.err.println("Failed to create custom SSL Contexts. " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void initTrustStoreWatcher() { 

        // Follows the standard javax.net.ssl.trustStore system property and falls back to a fixed
        // default path.
        String trustStorePath = System.getProperty("javax.net.ssl.trustStore", 
                "/usr/local/platform/.security/tomcat/trust-certs/tomcat-trust.keystore");
        trustStoreFilePath =  Paths.get(trustStorePath);
        Path parentPath = trustStoreFilePath.getParent();
        
        // A bare file name has no parent directory to watch, so construction fails.
        if(parentPath == null) {
        	throw new RuntimeException("Truststore is not available at "+ trustStorePath);
        }
        
        try {	        
	        watcherService = FileSystems.getDefault().newWatchService();
	        // The directory is registered rather than the file, since a WatchService watches
	        // directories; events then name the changed entry relative to it.
	        parentPath.register(watcherService, StandardWatchEventKinds.ENTRY_MODIFY);
	        // The provider is itself the Runnable, so run() loops on this thread.
	        Thread watcherThread = new Thread(this, "TrustStoreWatcher");
	        watcherThread.setDaemon(true);
	        watcherThread.start();
        }
        catch(IOException e) {
        	// When this fails, no watcher thread is started and later truststore changes are not
        	// picked up.
        	System.err.println("Failed to init TrustStore Watcher");
        }
    }

    private void createTrustedSSLContext() {
        try { 
            // Type and password come from the javax.net.ssl system properties, defaulting to
            // PKCS12 and an empty password.
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", "PKCS12");
            char[] passwordChars = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();

            // If loading fails, the field keeps its previous value, which is null on the first
            // call.
            trustKnownCertsContext = SSLContexts.custom()
                    .setKeyStoreType(trustStoreType)
                    .loadTrustMaterial(trustStoreFilePath.toFile(), passwordChars).build();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException | IOException | CertificateException e) {
            System.err.println("Failed to create trusted SSL Context. " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Package-private entry point called from CommonRestClient's constructor.
     */
    WebResource createWebResource(boolean validateCerts, boolean verifyHostname, URI uri, boolean bSecureHttp, 
            String userName, String password, String proxyHostName, int proxyPort,
            int connectionTimeout,  int readTimeOut, boolean enableWebResourceCaching) {     
        WebResourceIdentifier webResourceIdentifier = createWebResourceIdentifier(uri, userName, password, validateCerts, verifyHostname);

        WebResource webResource = null;        
        // With caching off the map is neither read nor written, so every call builds a new Client.
        if(enableWebResourceCaching) {
            webResource =  getWebResoure(webResourceIdentifier);
        }        

        // The cached base resource itself is not modified; the copy shares its client, filters and
        // timeouts.
        if (webResource != null) {
            /* Create a copy with new uri */
            webResource = webResource.uri(uri);
        } else {
            // Locks the synchronized map's own monitor, the same one its methods use, so building
            // and caching a client does not interleave with other map operations.
            synchronized(webResourceMap) {      		                     

                Client client = createClient(validateCerts, verifyHostname, bSecureHttp, proxyHostName, proxyPort, connectionTimeout, readTimeOut);

                // Basic auth is added only when both user name and password are non-empty;
                // otherwise requests go out without credentials.
                if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
                    client.addFilter(new HTTPBasicAuthFilter(userName, password));
                }

                String baseUrl = (bSecureHttp ? CommonRestClientConstants.HTTPS : CommonRestClientConstants.HTTP) + uri.getAuthority();
                webResource = client.resource(baseUrl);                
                
                if (enableWebResourceCaching) {
                    cacheWebResource(webResourceIdentifier, webResource);
                }                    
                /* Create a copy with new uri */
                webResource = webResource.uri(uri);
            }
        }
        return webResource;
    }

    /**
     * validateCerts picks the TLS setup: true uses the truststore context, with hostname checks as
     * set by verifyHostname; false uses the accept-all context and no hostname check. A non-empty
     * proxy host sends connections through an HTTP proxy. Timeouts are applied last, on every
     * branch.
     */
    private Client createClient(boolean validateCerts, boolean verifyHostname, boolean bSecureHttp, String proxyHostName, int proxyPort, int connectionTimeOut, int readTimeOut){
		
    	Client client;
		
    	if(validateCerts) {
            ClientConfig config =  new DefaultClientConfig();
            config.getProperties().put("com.sun.jersey.client.property.httpUrlConnectionSetMethodWorkaround", true);
            // getInstance() is this singleton, so the context taken here is the one produced by
            // the latest truststore reload.
            config.getProperties().put(
                    "com.sun.jersey.client.impl.urlconnection.httpsProperties", 
                    new HTTPSProperties(verifyHostname? new DefaultHostnameVerifier() : new NoopHostnameVerifier(), getInstance().getTrustKnownCertsContext()));
    		if(StringUtils.isNotEmpty(proxyHostName)) {
    		  client = new Client(createURLConnectionClientHandler(proxyHostName, proxyPort), config);
    		}
    		else {
    			client = Client.create(config);
    		}
		} 
		else {
			if(StringUtils.isNotEmpty(proxyHostName)) {
				client = getCertIgnoringClient(bSecureHttp, proxyHostName, proxyPort);					
			}
			else {
				client = getCertIgnoringClient(bSecureHttp);
			}
		}		
		client.setConnectTimeout(connectionTimeOut);
		client.setReadTimeout(readTimeOut);		
		return client;
	}

    private Client getCertIgnoringClient(boolean bSecureHttp) {
        return getCertIgnoringClient(bSecureHttp, CommonRestClientConstants.EMPTY_STRING, 0);
    } 

    private Client getCertIgnoringClient(boolean bSecureHttp, String proxyHostName, int proxyPort) {        
        final ClientConfig config = createDefaultConfig();
        // HTTPS properties are attached only for secure URLs; plain HTTP gets the default config
        // unchanged.
        if (bSecureHttp) {            
            config.getProperties().put("com.sun.jersey.client.impl.urlconnection.httpsProperties", 
                new HTTPSProperties(new NoopHostnameVerifier(), getInstance().getTrustAllCertsContext()));                  
        }
        return StringUtils.isNotEmpty(proxyHostName) ? new Client(createURLConnectionClientHandler(proxyHostName, proxyPort), config) : Client.create(config);        
    }

    /**
     * Enables redirect following and Jersey's set-method workaround, which lets HttpURLConnection
     * send methods it does not support by itself, such as PATCH.
     */
    private static ClientConfig createDefaultConfig() {
        ClientConfig config = new DefaultClientConfig();
        config.getProperties().put("com.sun.jersey.client.property.httpUrlConnectionSetMethodWorkaround", true);
        config.getProperties().put("com.sun.jersey.client.property.followRedirects", true);
        config.getFeatures().put("com.sun.jersey.config.feature.DisableXmlSecurity", false);
        return config;
    }

    private URLConnectionClientHandler createURLConnectionClientHandler(final String proxyHostName, final int proxyPort) {
        return new URLConnectionClientHandler(
            new HttpURLConnectionFactory() {
                // Reassigned on each connection, so the proxy host name is resolved again every
                // time from the captured host and port.
                Proxy proxy;
                @Override
                public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostName, proxyPort));
                    return (HttpURLConnection)url.openConnection(proxy);
                }
            });
    }

    /**
     * Path, query and fragment are dropped, so every URI with the same scheme, authority,
     * credentials and flags maps to one key.
     */
    private WebResourceIdentifier createWebResourceIdentifier(URI uri, String userName, String password, boolean validateCerts, boolean verifyHostname) {
        /* uri.getScheme() and uri.getAuthority() can return null */
        WebResourceIdentifier webResourceIdentifier = new WebResourceIdentifier(
                                                              (uri.getScheme() == null ? "" : uri.getScheme()),
															  (uri.getAuthority() == null ? "" : uri.getAuthority()),
                                                              userName, password, validateCerts, verifyHostname);					
		return webResourceIdentifier;
	}

    private void handleTrustStoreChange() {
        // The reload runs on the executor so the watcher can go straight back to take(). The
        // context is rebuilt before the cache is cleared, so resources created after the clear get
        // the new context.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            	System.out.println("Reset the Trusted SSL Context");
                createTrustedSSLContext();
                System.out.println("Clearing web resource cache due to SSL Context change");
                webResourceMap.clear();
            }
        });
    }

    @Override
    public void run() {
        // Exits at once if no watch service was created.
        boolean doRun = (watcherService != null);

        while (doRun) {
            try {
                // Blocks until the watched directory reports an event.
                WatchKey key = watcherService.take();

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // Only modifications are handled; OVERFLOW or any other kind is skipped.
                    if (!kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                        continue;
                    }
                    Path updatedFile = (Path) event.context();
                    // The event context is a name relative to the directory, so it is compared
                    // with the truststore's file name. The break means one batch of events
                    // triggers at most one reload.
                    if (updatedFile.equals(trustStoreFilePath.getFileName())) {
                        handleTrustStoreChange();
                        break;
                    }
                }

                // reset re-arms the key for further events; false means the directory can no
                // longer be watched, and the loop ends.
                if (!key.reset()) {
                    System.err.println("Failed to reset the truststore watcher key");
                    doRun = false;
                }
            } catch (InterruptedException ex) {
                doRun = false;
                initTrustStoreWatcher();
            }
        }
    }
}
