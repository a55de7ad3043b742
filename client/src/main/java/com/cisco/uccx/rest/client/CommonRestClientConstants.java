/*
 * Shared literals for the REST client: the scheme prefixes used to build URLs, trace facility
 * names, basic-auth settings, default timeouts and the size of the web-resource cache.
 */
package com.cisco.uccx.rest.client;

public class CommonRestClientConstants {

    public static final String TRACE_FACILITY_NAME_MADM = "MADM";
    public static final String TRACE_FACILITY_NAME_CVD = "MCVD";
    public static final String TRACE_FACILITY_NAME_MIVR = "MIVR";
    public static final String TRACE_SUB_FACILITY_NAME = "REST_CLIENT";
    public static final String HTTPS_SCHEME = "https";
    public static final String HTTP_SCHEME = "http";

    private CommonRestClientConstants() {}

    public static final Character COLON = ':'; 
    public static final String HTTPS = "https" + COLON + "//";
    public static final String HTTP  = "http" + COLON + "//";    
    public static final String AUTH_ENCODING = "UTF-8";
    public static final int DEFAULT_READ_TIMEOUT_IN_MILLIS = 0; 
    public static final int DEFAULT_CONNECT_TIMEOUT_IN_MILLIS = 0; 
    public static final String LOCALHOST = "localhost";
    public static final String BASIC = "Basic " ;
    public static final String ASCII = "ASCII";
    /**
     * Caps the provider's LRU cache at 20 distinct WebResourceIdentifier keys.
     */
    public static final int CACHE_SIZE = 20;
    public static final String EMPTY_STRING = "";

}
