/*
 * Stand-in for the expression library's dictionary exception (the library is not served).
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;

public class WmDictionaryException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public WmDictionaryException(String key, Object... arguments) {
		super(key, arguments);
	}

	/**
	 * A plain text message, not a bundle key, with its cause.
	 */
	public WmDictionaryException(Exception cause, String text) {
		super(cause, text);
	}
}
