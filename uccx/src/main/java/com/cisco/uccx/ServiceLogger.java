package com.cisco.uccx;

import com.cisco.log.Log;
import com.cisco.log.LogLevels;

/**
 * Singleton wrapper for the web services log
 */
public final class ServiceLogger
{
	/** Shared instance of the ServiceLogger */
	private static ServiceLogger logger = null;

	/** Reference of the underlying log */
	private Log log = null;

	/**
	 * Returns an instance of the ServiceLogger
	 * 
	 * @return instance of ServiceLogger
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LI_LAZY_INIT_STATIC", justification = "Singleton Class")
	public static ServiceLogger getLogger()
	{
		// The first call creates the instance and later calls return it. The log is bound once, in
		// the constructor.
		if (logger == null)
		{
			logger = new ServiceLogger();
		}
		return logger;

	}

	/**
	 * Retrieves the log for the web services sub facility
	 */
	private ServiceLogger()
	{
		super();

		// Writes to the UCCX_WEBSERVICES sub facility, not LogCatalog's LIB_APPADMINVALVE.
		log = Log.getLog(Constants.TRACE_WEB_SUB_FACILITY_NAME);

	}

	/**
	 * Writes trace information into the log if trace mode is DEBUG
	 * 
	 * @param message
	 *            the message to log
	 */
	public void debug(String message)
	{
		// Only DEBUG output is ever written through this class. Callers still build the message
		// string when debug is off.
		if (log.isEnabled(LogLevels.DEBUG))
		{
			log.debug(message);
		}
	}

	/**
	 * Writes trace information into the log if trace mode is DEBUG
	 * 
	 * @param message
	 *            the message to log
	 * @param throwable
	 *            the exception to log
	 */
	public void debug(String message, Throwable throwable)
	{
		if (log.isEnabled(LogLevels.DEBUG))
		{
			log.debug(message, throwable);
		}
	}
}
