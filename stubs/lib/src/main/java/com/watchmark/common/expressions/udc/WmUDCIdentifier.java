/*
 * Stand-in for the expression library's UDC identifier (the library is not served): a field
 * reference of a UDC expression as written, "[entity]![peg]".
 */
package com.watchmark.common.expressions.udc;

public class WmUDCIdentifier {
	private final String entity;
	private final String peg;

	public WmUDCIdentifier(String entity, String peg) {
		this.entity = entity;
		this.peg = peg;
	}

	public String getEntity() {
		return entity;
	}

	/** The field part as written, braces and ampersand included. */
	public String getPeg() {
		return peg;
	}
}
