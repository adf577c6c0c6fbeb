/*
 * Stand-in for the expression library's UDC field (the library is not served): a user-defined
 * counter with its UUID, busy-hour definition and complex flag.
 */
package com.watchmark.common.expressions;

public class WmUDCField extends WmCalcField {
	private String uuid;
	private String sbhDefinitionName;
	private String sbhRate;
	private boolean complex;

	public WmUDCField(String name, WmEntity entity, String source, AggregationType aggregation, int vendorId,
			String sbhDefinitionName, String sbhRate) {
		this(name, entity, source, null, aggregation, vendorId, sbhDefinitionName, sbhRate);
	}

	public WmUDCField(String name, WmEntity entity, String source, String fieldGroup, AggregationType aggregation,
			int vendorId, String sbhDefinitionName, String sbhRate) {
		super(name, entity, source, fieldGroup, aggregation, vendorId);
		this.sbhDefinitionName = sbhDefinitionName;
		this.sbhRate = sbhRate;
	}

	@Override
	public boolean isUDC() {
		return true;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSbhDefinitionName() {
		return sbhDefinitionName;
	}

	public void setSbhDefinitionName(String sbhDefinitionName) {
		this.sbhDefinitionName = sbhDefinitionName;
	}

	public String getSbhRate() {
		return sbhRate;
	}

	public void setSbhRate(String sbhRate) {
		this.sbhRate = sbhRate;
	}

	public boolean isComplex() {
		return complex;
	}

	public void setComplex(boolean complex) {
		this.complex = complex;
	}
}
