/*
 * Log catalog that registers one definition, VALVE_EXCEPTION at ERROR level, under the facility
 * code passed by a subclass, the LIB_APPADMINVALVE sub-facility and US English.
 */
package com.cisco.uccx;

import com.cisco.log.ListLogCatalog;
import com.cisco.log.LogDefinition;
import com.cisco.log.LogParameter;

import java.util.Locale;

public class LogCatalog extends ListLogCatalog implements Constants,Mnemonics {

	public LogCatalog(String facility) {
		super(facility, TRACE_SUB_FACILITY_NAME, Locale.US);
	}

	protected LogDefinition[] getContents() {

		// A new array is built on each call; a mnemonic added to Mnemonics needs its definition
		// here.
		return new LogDefinition[] 
		{
				new LogDefinition(Mnemonics.VALVE_EXCEPTION,
						ERROR, "Directory Error",
						"Verify and update the configuration", "Directory Error", 
						LogParameter.EXCEPTION_REASON)
		};
	}
	

}
