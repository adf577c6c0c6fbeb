/*
 * Stand-in for the expression library's named attribute node (the library is not served): a field
 * reference written "[Entity]![name]", the name in braces when it holds a dot, with an optional
 * leading ampersand.
 */
package com.watchmark.common.expressions.basic;

public class WmExpNamedAttributeNode extends WmExpFilterableAttrNode {
	private final String entity;
	private final String peg;

	/** peg: the field part as written, e.g. "{&vendor}". */
	public WmExpNamedAttributeNode(String entity, String peg) {
		this.entity = entity;
		this.peg = peg;
	}

	@Override
	protected String entityName() {
		return entity;
	}

	@Override
	protected String fieldName() {
		String name = peg;
		if (name.startsWith("{") && name.endsWith("}"))
			name = name.substring(1, name.length() - 1);
		return name.startsWith("&") ? name.substring(1) : name;
	}

	@Override
	public void append(StringBuffer out, boolean asWritten) {
		if (asWritten || getField() == null)
			out.append('[').append(entity).append("]![").append(peg).append(']');
		else
			super.append(out, asWritten);
	}
}
