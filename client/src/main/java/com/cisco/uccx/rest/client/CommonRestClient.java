/*
 * Wraps a Jersey WebResource for one REST endpoint. The constructors either build a URL from a
 * secure flag, server, port and relative path, or take a full URL, and all of them end in the last
 * constructor. That constructor obtains the resource from the shared WebResourceProvider, which
 * may hand back a copy of a cached resource for the same scheme, authority, credentials and TLS
 * flags. Callers send requests through getWebResource, read bodies with convertResponseToString
 * and release them with closeResponse.
 */
package com.cisco.uccx.rest.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Class for making some of the basic REST operations
 */
public class CommonRestClient {

    /**
     * Holds the resource for the full request URI, not the base URL that the provider caches.
     */
    protected WebResource webresource;
    /**
     * The setters change only these stored values; the client's timeouts are fixed when the
     * resource is built in the constructor.
     */
    private int connectionTimeOut;
    private int readTimeOut;

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    /**
     * Zero timeouts are passed through; on Jersey's URL-connection client a zero timeout means no
     * limit.
     */
    public CommonRestClient(boolean bSecureHttp, String server, String port, String relativeUrl, String userName, String password) {
        this(bSecureHttp, server, port, relativeUrl, userName, password, 0, 0);

    }

    public CommonRestClient(boolean bSecureHttp, boolean validateCerts, boolean verifyHostname, String server, String port, String relativeUrl, String userName, String password) {
        this(validateCerts, verifyHostname, (bSecureHttp ? CommonRestClientConstants.HTTPS : CommonRestClientConstants.HTTP) + server + ":" + port + relativeUrl, userName, password);

    }

    /**
     * The secure flag stands in for both validateCerts and verifyHostname, so HTTP turns both
     * checks off and HTTPS turns both on.
     */
    public CommonRestClient(boolean bSecureHttp, String server, String port, String relativeUrl, String userName, String password, int connectionTimeOut, int readTimeOut) {
        this(bSecureHttp, bSecureHttp, (bSecureHttp ? CommonRestClientConstants.HTTPS : CommonRestClientConstants.HTTP) + server + ":" + port + relativeUrl, userName, password, connectionTimeOut, readTimeOut);
    }

    public CommonRestClient(boolean validateCerts, boolean verifyHostname, String url, String userName, String password) {
        this(validateCerts, verifyHostname, url, userName, password, 0, 0);
    }

    public CommonRestClient(boolean validateCerts, boolean verifyHostname, String url, String userName, String password, int connectionTimeOut, int readTimeOut) {
        // Caching is turned on and no proxy is set (empty host name, port 0).
        this(validateCerts, verifyHostname, url, userName, password, connectionTimeOut, readTimeOut, true, CommonRestClientConstants.EMPTY_STRING, 0);
    }

    public CommonRestClient(boolean validateCerts, boolean verifyHostname, String url, String userName, String password, int connectionTimeOut, int readTimeOut, boolean enableWebResourceCaching, String proxyHostName, int proxyPort) {
        this.connectionTimeOut = connectionTimeOut;
        this.readTimeOut = readTimeOut;
        // URI.create throws IllegalArgumentException on a malformed URL, so a bad server or path
        // fails here before any client is built.
        URI uri = URI.create(url);
        // The scheme is compared with "https" ignoring case, and that result, not any caller flag,
        // tells the provider whether to set up HTTPS.
        String scheme = uri.getScheme();

        /* Get the web resource from cache if that was already created
         * Otherwise, create it and put it on cache
         */
         webresource = WebResourceProvider.getInstance().createWebResource(validateCerts, verifyHostname, 
                 uri, CommonRestClientConstants.HTTPS_SCHEME.equalsIgnoreCase(scheme), userName, 
                 password, proxyHostName, proxyPort, connectionTimeOut, readTimeOut, enableWebResourceCaching);       
    }

    public WebResource getWebResource() {
        return this.webresource;
    }

    /**
     * Reads the whole entity stream and decodes it as UTF-8, whatever charset the response
     * declares. A null response, a missing entity stream or an IOException each return the empty
     * string.
     */
    public String convertResponseToString(ClientResponse response) {
        if (response == null) {
            return CommonRestClientConstants.EMPTY_STRING;
        }

        InputStream inputStream = response.getEntityInputStream();
        if (inputStream == null) {
            return CommonRestClientConstants.EMPTY_STRING;
        }

        try {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("Failed to read from ClientResponse. Error: " + e.getMessage());
            e.printStackTrace();
            return CommonRestClientConstants.EMPTY_STRING;
        }
    }
    
    /**
     * Static, so it can run from finally blocks. A null response is skipped, and any exception
     * thrown by close is swallowed.
     */
    public static void closeResponse(ClientResponse response) {
    	try {
    		if (response != null) {
    			response.close();
    		}
		} catch (Exception ignore) {   			
		}
    }
}
