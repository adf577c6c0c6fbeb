/*
 * Stand-in for the expression library's entity relation (the library is not served): how a named
 * entity stands to a focal one in wmn_entity_map.
 */
package com.watchmark.common.expressions;

public class WmEntityRelation {
	private final boolean parent;

	public WmEntityRelation(boolean parent) {
		this.parent = parent;
	}

	/** True when the named entity is a parent of the focal one, false when it is a child. */
	public boolean isParent() {
		return parent;
	}
}
