/*
 * Mnemonic keys for log definitions; VALVE_EXCEPTION is defined in LogCatalog.
 */
package com.cisco.uccx;

import com.cisco.log.LogMnemonics;

public interface Mnemonics extends LogMnemonics, Constants {

	String VALVE_EXCEPTION = "VALVE_EXCEPTION";

}
