package com.cisco.uccx;

/**
 * UccxRealm for applications in SSO mode. UccxAuthenticator only tests for this type: after a
 * form login it parks the principal in the session, and the next request completes the login.
 */
public class UccxSSORealm extends UccxRealm {
}
