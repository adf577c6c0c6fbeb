/*
 * Stand-in for the expression library's KPI name parser (the library is not served).
 */
package com.watchmark.common.expressions.kpi;

import com.watchmark.common.expressions.WmDictionaryException;

public class KPINameParser {
	public KPIParsedName parse(String kpiName, int vendorId) throws WmDictionaryException {
		throw new UnsupportedOperationException("KPINameParser.parse");
	}

	public String getVendorName(int vendorId) throws WmDictionaryException {
		throw new UnsupportedOperationException("KPINameParser.getVendorName");
	}

	public Integer getVendorId(String vendorName) {
		throw new UnsupportedOperationException("KPINameParser.getVendorId");
	}
}
