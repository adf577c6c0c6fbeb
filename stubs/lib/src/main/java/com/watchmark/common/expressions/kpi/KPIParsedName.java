/*
 * Stand-in for the expression library's parsed KPI name (the library is not served): the name as
 * written, its vendor-neutral name and its vendor id.
 */
package com.watchmark.common.expressions.kpi;

public class KPIParsedName {
	public final String kpiName;
	public final String vnName;
	public final int vendorId;

	/** A vendor-neutral name: its own vnName, vendor 0. */
	public KPIParsedName(String name) {
		this(name, null, null, null, null, null, 0);
	}

	/**
	 * A null vnName means the name is its own vendor-neutral name. The prefix (the vendor part as
	 * written, e.g. "Nokia."), the qualifier, the vendor name and the technology are not kept by
	 * this stand-in.
	 */
	public KPIParsedName(String kpiName, String vnName, String prefix, String qualifier, String vendorName,
			String technology, int vendorId) {
		this.kpiName = kpiName;
		this.vnName = vnName == null ? kpiName : vnName;
		this.vendorId = vendorId;
	}
}
