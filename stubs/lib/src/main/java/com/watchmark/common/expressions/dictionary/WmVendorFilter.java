/*
 * Stand-in for the expression library's vendor filter (the library is not served): the vendors
 * that have fields of their own in each entity.
 */
package com.watchmark.common.expressions.dictionary;

import java.util.Map;

public class WmVendorFilter {
	private final Map<Integer, int[]> entityVendors;

	public WmVendorFilter(Map<Integer, int[]> entityVendors) {
		this.entityVendors = entityVendors;
	}

	/** Null when the entity has no vendor-specific fields, so that nothing is filtered. */
	public int[] getEntityVendors(int entityId) {
		return entityVendors.get(entityId);
	}
}
