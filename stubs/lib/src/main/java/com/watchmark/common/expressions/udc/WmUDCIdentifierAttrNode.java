/*
 * Stand-in for the expression library's UDC identifier node (the library is not served): a field
 * reference of a UDC expression.
 */
package com.watchmark.common.expressions.udc;

import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;

public class WmUDCIdentifierAttrNode extends WmExpNamedAttributeNode {
	private final WmUDCIdentifier identifier;

	public WmUDCIdentifierAttrNode(String entity, String peg) {
		super(entity, peg);
		identifier = new WmUDCIdentifier(entity, peg);
	}

	/** The reference as written. */
	public WmUDCIdentifier getIdentifier() {
		return identifier;
	}
}
