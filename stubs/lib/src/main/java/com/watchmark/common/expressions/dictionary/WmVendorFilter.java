/*
 * Stand-in for the expression library's vendor filter (the library is not served).
 */
package com.watchmark.common.expressions.dictionary;

public class WmVendorFilter {
	public int[] getEntityVendors(int entityId) {
		throw new UnsupportedOperationException("WmVendorFilter.getEntityVendors");
	}
}
