/*
 * Stand-in for the expression library's UDC identifier node (the library is not served).
 */
package com.watchmark.common.expressions.udc;

import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;

public class WmUDCIdentifierAttrNode extends WmExpNamedAttributeNode {
	public WmField getField() {
		throw new UnsupportedOperationException("getField");
	}

	public WmUDCIdentifier getIdentifier() {
		throw new UnsupportedOperationException("getIdentifier");
	}
}
