package com.cisco.uccx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One "apiError" entry of ApiErrors: the error type, its data and the message, written in that
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"errorType", "errorData", "errorMessage"})
public class ApiError {

	private String errorType;

	private String errorData;

	private String errorMessage;

	public ApiError() {
	}

	public ApiError(String errorType, String errorData, String errorMessage) {
		this.errorType = errorType;
		this.errorData = errorData;
		this.errorMessage = errorMessage;
	}
}
