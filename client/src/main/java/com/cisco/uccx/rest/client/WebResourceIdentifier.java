/*
 * Cache key for the provider's web-resource map. Two identifiers are equal only when scheme,
 * authority, user name, password and both TLS flags all match, and hashCode mixes the same six
 * fields so that equal keys hash alike. Path and query are not part of the key, so different
 * endpoints on one host with the same credentials share an entry.
 */
package com.cisco.uccx.rest.client;

public class WebResourceIdentifier {
    private String scheme;
    private String authority;
    private String userName;
    private String password;
    private boolean validateCerts;
    private boolean verifyHostname;

    public WebResourceIdentifier(String scheme, String authority, String userName, String password, boolean validateCerts, boolean verifyHostname) {
        this.scheme = scheme;
        this.authority = authority;
        // Null credentials become empty strings so that equals and hashCode can call methods on
        // them. Scheme and authority get no such guard; createWebResourceIdentifier passes empty
        // strings in place of null.
        this.userName = userName != null ? userName : "";
        this.password = password != null ? password : "";
        this.validateCerts = validateCerts;
        this.verifyHostname = verifyHostname;
    }

    @Override
    public int hashCode() { 
        // Standard 17/31 accumulation over the fields in a fixed order; each boolean adds 1 or 0
        // after the multiply.
        int result = 17;
        result = 31 * result + scheme.hashCode();
        result = 31 * result + authority.hashCode();
        result = 31 * result + userName.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + (validateCerts ? 1 : 0);
        result = 31 * result + (verifyHostname ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test alone already rejects null.
        if (obj == null || !(obj instanceof WebResourceIdentifier)) {
            return false;
        }
        WebResourceIdentifier webResourceIdentifier = (WebResourceIdentifier) obj;
        return (this.scheme.equals(webResourceIdentifier.scheme) 
                && this.authority.equals(webResourceIdentifier.authority)
                && this.userName.equals(webResourceIdentifier.userName)
                && this.password.equals(webResourceIdentifier.password)
                && this.validateCerts == webResourceIdentifier.validateCerts
                && this.verifyHostname == webResourceIdentifier.verifyHostname);
    }
}
