/*
 * Stand-in for the common library's message reader (the library is not served): formats a
 * message of the project's bundle, "messages" on the class path, with MessageFormat.
 */
package com.watchmark.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocalizedMessageReader {
	public static final String BUNDLE = "messages";

	private LocalizedMessageReader() {
	}

	/**
	 * Returns the key itself when the bundle or the key is missing.
	 */
	public static String getMessage(String key, Object[] args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null ? pattern : MessageFormat.format(pattern, args);
	}
}
