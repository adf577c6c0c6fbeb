/*
 * Stand-in for the expression library's group field (the library is not served): the vendor
 * definitions of one vendor-neutral KPI name, chosen by the entity's vendor field.
 */
package com.watchmark.common.expressions;

public class WmGroupField extends WmCalcField {
	private final WmField vendorField;
	private final WmCalcField[] fields;

	public WmGroupField(String vnName, WmField vendorIdField, WmCalcField[] calcs) {
		super(vnName, calcs[0].entity(), null, calcs[0].getGroup(), calcs[0].aggregationType(), 0);
		this.vendorField = vendorIdField;
		this.fields = calcs;
	}

	public WmCalcField[] getFields() {
		return fields;
	}

	/** The entity's vendor id field, or null when the entity has none. */
	public WmField getVendorField() {
		return vendorField;
	}
}
