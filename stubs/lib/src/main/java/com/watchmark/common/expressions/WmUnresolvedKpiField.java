/*
 * Stand-in for the expression library's provisioned KPI (the library is not served): a KPI or UDC
 * read from the dictionary that has not been compiled yet.
 */
package com.watchmark.common.expressions;

public class WmUnresolvedKpiField extends WmCalcField {
	private boolean udc;

	public WmUnresolvedKpiField(String name, WmEntity entity, String source, AggregationType aggregation, int vendorId) {
		super(name, entity, source, aggregation, vendorId);
	}

	public void setUdc(boolean udc) {
		this.udc = udc;
	}

	@Override
	public boolean isUDC() {
		return udc;
	}
}
