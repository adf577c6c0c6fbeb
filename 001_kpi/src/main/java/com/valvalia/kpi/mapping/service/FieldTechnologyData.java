/*
 * Holds three strings (a field name, a tech name and an entity name) as a serializable bean with
 * plain getters and setters.
 */
package com.valvalia.kpi.mapping.service;

/**
 * Each field stays null until its setter is called.
 */
public final class FieldTechnologyData implements java.io.Serializable {

	private String fieldName;
	private String techName;
	private String entityName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTechName() {
		return techName;
	}

	public void setTechName(String techName) {
		this.techName = techName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

}
