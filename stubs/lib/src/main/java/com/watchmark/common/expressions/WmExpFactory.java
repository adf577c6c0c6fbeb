/*
 * Stand-in for the expression library's expression parser (the library is not served).
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;

public class WmExpFactory {
	private final WmExpDictionary dictionary;

	public WmExpFactory(WmExpDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public WmExpNode parse(WmEntity entity, String expression, boolean isUDC) throws LocalizedException {
		throw new UnsupportedOperationException("parse");
	}
}
