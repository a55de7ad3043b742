package com.cisco.uccx;

import org.apache.catalina.authenticator.FormAuthenticator;

/**
 * Authenticator valve that UccxAuthenticator.reAuthenticateUser registers principals through
 * when one is handed in.
 */
public class UccxSSOValve extends FormAuthenticator {
}
