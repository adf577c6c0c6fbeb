/*
 * Stand-in for the common library's LocalizedException (the library is not served): a checked
 * exception carrying a message key of the project's bundle and the arguments of that message.
 */
package com.watchmark.common.exception;

import com.watchmark.common.util.LocalizedMessageReader;

public class LocalizedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] arguments;

	public LocalizedException(String key, Object... arguments) {
		super(key);
		this.key = key;
		this.arguments = arguments;
	}

	/**
	 * A plain text message with its cause; the text is not looked up in the bundle.
	 */
	protected LocalizedException(Throwable cause, String text) {
		super(text, cause);
		this.key = text;
		this.arguments = null;
	}

	/**
	 * The bundle text of the key formatted with the arguments, or the key itself when the bundle
	 * has no such key.
	 */
	@Override
	public String getMessage() {
		return LocalizedMessageReader.getMessage(key, arguments);
	}
}
