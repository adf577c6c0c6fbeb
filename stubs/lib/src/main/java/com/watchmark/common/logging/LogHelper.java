/*
 * Stand-in for the common library's LogHelper (the library is not served): hands out log4j
 * loggers.
 */
package com.watchmark.common.logging;

import org.apache.log4j.Logger;

public final class LogHelper {
	private LogHelper() {
	}

	public static Logger getLogger(Class type) {
		return Logger.getLogger(type);
	}
}
