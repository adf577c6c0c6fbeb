/*
 * Stand-in for the expression library's field model (the library is not served): a named field
 * of an entity. Used as is for the dictionary's function fields.
 */
package com.watchmark.common.expressions;

public class WmField {
	private final String name;
	private final WmEntity entity;
	private final AggregationType aggregation;
	private int fieldId;
	private String dataType;

	public WmField(String name, WmEntity entity, AggregationType aggregation) {
		this.name = name;
		this.entity = entity;
		this.aggregation = aggregation;
	}

	public String fieldName() {
		return name;
	}

	public WmEntity entity() {
		return entity;
	}

	public String entityName() {
		return entity == null ? null : entity.entityName();
	}

	public AggregationType aggregationType() {
		return aggregation;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Entity and field name, as in "Cell.drops".
	 */
	public String descriptiveString() {
		return entityName() + "." + fieldName();
	}

	@Override
	public String toString() {
		return descriptiveString();
	}
}
