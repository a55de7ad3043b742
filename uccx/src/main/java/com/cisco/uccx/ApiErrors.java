/*
 * JAXB root element apiErrors wrapping a list of ApiError entries, each marshalled as an apiError
 * element; addError appends to that list.
 */
package com.cisco.uccx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "apiErrors")
public class ApiErrors {

	List<ApiError> errors = new ArrayList<ApiError>();
	
	public ApiErrors()
	{
		
	}
	@XmlElement(name = "apiError")
	public List<ApiError> getErrors() {
		return errors;
	}

	/**
	 * Replaces the list reference, so later addError calls append to the list passed in here.
	 */
	public void setErrors(List<ApiError> lstErrors) {
		this.errors = lstErrors;
	}
	
	public void addError(ApiError apiError)
	{
		errors.add(apiError);
	}

}
