/*
 * Stand-in for the expression library's calculated field (the library is not served): a KPI
 * with its source expression. Two calc fields are equal when their entity and field names are,
 * ignoring case.
 */
package com.watchmark.common.expressions;

public class WmCalcField extends WmField {
	private String source;
	private final String group;
	private final int vendor;

	public WmCalcField(String name, WmEntity entity, String source, AggregationType aggregation, int vendorId) {
		this(name, entity, source, null, aggregation, vendorId);
	}

	public WmCalcField(String name, WmEntity entity, String source, String fieldGroup, AggregationType aggregation, int vendorId) {
		super(name, entity, aggregation);
		this.source = source;
		this.group = fieldGroup;
		this.vendor = vendorId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** The short code of the field's group, or null. */
	public String getGroup() {
		return group;
	}

	/** The vendor id; 0 is vendor neutral. */
	public int getVendor() {
		return vendor;
	}

	public boolean isUDC() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WmCalcField))
			return false;
		WmCalcField other = (WmCalcField) obj;
		return fieldName().equalsIgnoreCase(other.fieldName()) && String.valueOf(entityName()).equalsIgnoreCase(String.valueOf(other.entityName()));
	}

	@Override
	public int hashCode() {
		return descriptiveString().toUpperCase().hashCode();
	}
}
