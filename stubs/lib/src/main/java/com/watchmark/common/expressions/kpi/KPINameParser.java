/*
 * Stand-in for the expression library's KPI name parser (the library is not served). A name
 * "Vendor.name" whose prefix is a known vendor belongs to that vendor, and "name" is its
 * vendor-neutral name; any other name is its own vendor-neutral name.
 */
package com.watchmark.common.expressions.kpi;

import com.watchmark.common.expressions.WmDictionaryException;

import java.util.Map;

public class KPINameParser {
	private final Map<Integer, String> vendors;

	/** vendors: the vendor names by id. */
	public KPINameParser(Map<Integer, String> vendors) {
		this.vendors = vendors;
	}

	/**
	 * vendorId is the field's own vendor; a vendor prefix of the name takes its place.
	 */
	public KPIParsedName parse(String kpiName, int vendorId) throws WmDictionaryException {
		int dot = kpiName.indexOf('.');
		if (dot > 0) {
			String prefix = kpiName.substring(0, dot);
			Integer prefixVendor = getVendorId(prefix);
			if (prefixVendor != null)
				return new KPIParsedName(kpiName, kpiName.substring(dot + 1), prefix + ".", null, vendors.get(prefixVendor), null, prefixVendor);
		}
		return new KPIParsedName(kpiName, null, null, null, getVendorName(vendorId), null, vendorId);
	}

	/** Null for vendor 0 (vendor neutral) or below; an unknown vendor is an error. */
	public String getVendorName(int vendorId) throws WmDictionaryException {
		if (vendorId <= 0)
			return null;
		String name = vendors.get(vendorId);
		if (name == null)
			throw new WmDictionaryException("dictionary.vendor.notfound", String.valueOf(vendorId));
		return name;
	}

	/** 0 for a missing name, null for an unknown one; names compare ignoring case. */
	public Integer getVendorId(String vendorName) {
		if (vendorName == null || vendorName.length() == 0)
			return 0;
		for (Map.Entry<Integer, String> vendor : vendors.entrySet())
			if (vendor.getValue().equalsIgnoreCase(vendorName))
				return vendor.getKey();
		return null;
	}
}
