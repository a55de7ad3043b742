/*
 * Sub-facility names for the trace log catalog and the web-services logger.
 */
package com.cisco.uccx;

public interface Constants {
	String TRACE_SUB_FACILITY_NAME = "LIB_APPADMINVALVE";
	String TRACE_WEB_SUB_FACILITY_NAME = "UCCX_WEBSERVICES";
}
