package com.cisco.uccx.rest.client;

public class WebResourceIdentifier {
    private String scheme;
    private String authority;
    private String userName;
    private String password;

    public WebResourceIdentifier(String scheme, String authority, String userName, String password) {
        this.scheme = scheme;
        this.authority = authority;
        this.userName = userName != null ? userName : "";
        this.password = password != null ? password : "";
    }

    @Override
    public int hashCode() { 
        int result = 17;
        result = 31 * result + scheme.hashCode();
        result = 31 * result + authority.hashCode();
        result = 31 * result + userName.hashCode();
        result = 31 * result + password.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof WebResourceIdentifier)) {
            return false;
        }
        WebResourceIdentifier webResourceIdentifier = (WebResourceIdentifier) obj;
        return (this.scheme.equals(webResourceIdentifier.scheme) 
                && this.authority.equals(webResourceIdentifier.authority)
                && this.userName.equals(webResourceIdentifier.userName)
                && this.password.equals(webResourceIdentifier.password));
    }
}
