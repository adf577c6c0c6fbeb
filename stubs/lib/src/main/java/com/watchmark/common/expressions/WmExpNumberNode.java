/*
 * Part of the expression library stand-in: a number, kept as written.
 */
package com.watchmark.common.expressions;

final class WmExpNumberNode extends WmExpNode {
	final String text;

	WmExpNumberNode(String text) {
		this.text = text;
	}

	double value() {
		return Double.parseDouble(text);
	}

	@Override
	public void append(StringBuffer out, boolean asWritten) {
		out.append(text);
	}
}
