/*
 * Stand-in for the common library's FieldGroup (the library is not served): the field groups
 * of wmd_field_group by their short code.
 */
package com.watchmark.common.util;

public enum FieldGroup {
	/** Attribute fields whose aggregation is checked against their data type. */
	EXT("EXT");

	private final String code;

	FieldGroup(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
