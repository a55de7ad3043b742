/*
 * Adds two message keys for REST client errors to the inherited logging mnemonics.
 */
package com.cisco.uccx.rest.client;

import com.cisco.log.LogMnemonics;

public interface Mnemonics extends LogMnemonics {

	public static final String REST_CLIENT_ERROR = "REST_CLIENT_ERROR";
    public static final String UCCX_TO_CUIC_SYNC_FAILED = "UCCX_TO_CUIC_SYNC_FAILED";

}
