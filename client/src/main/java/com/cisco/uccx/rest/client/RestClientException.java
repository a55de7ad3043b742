/*
 * Application exception for REST client failures that can carry an HTTP status code. The
 * constructors that take no status leave the code at -1.
 */
package com.cisco.uccx.rest.client;

import com.cisco.app.ApplicationException;

/** 
 * Extends application exception to identify checked exception related to UCCX 
 */
public class RestClientException extends ApplicationException {

	static final long serialVersionUID = -1393237323232323209L;

	/**
	 * -1 means no HTTP status was supplied; only the two status-taking constructors or the setter
	 * change it.
	 */
	private int statusCode = -1;

    public RestClientException() {
        super();
    }

    public RestClientException(String message) {
        super(message);
    }
    
     public RestClientException(String message, int httpStatus) {
        super(message);
        statusCode = httpStatus;
    }

    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public RestClientException(String message, Throwable cause, int httpStatus) {
        super(message, cause);
        statusCode = httpStatus;
    }

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
