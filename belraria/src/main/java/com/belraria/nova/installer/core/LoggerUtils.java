package com.belraria.nova.installer.core;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Hands out the loggers of the installer. Until a global logger is set they log as plain named
 * loggers; once it is set, every logger handed out, before or after, passes its records to the
 * global logger's handlers.
 */
public class LoggerUtils {

	private static final LoggerUtils instance = new LoggerUtils();

	/**
	 * Every logger handed out is kept, so that setGlobalLogger can re-parent loggers created
	 * before it.
	 */
	private final Set<Logger> loggers = new HashSet<Logger>();
	private Logger globalLogger = null;

	public static LoggerUtils getInstance() {
		return instance;
	}

	public synchronized Logger getLogger(String name) {
		Logger logger = Logger.getLogger(name);
		loggers.add(logger);
		// The global logger is skipped so it never becomes its own parent.
		if (globalLogger != null && logger != globalLogger)
			logger.setParent(globalLogger);
		return logger;
	}

	public synchronized void setGlobalLogger(Logger logger) {
		globalLogger = logger;
		for (Logger each : loggers) {
			if (each != logger)
				each.setParent(logger);
		}
	}
}
