/*
 * Unchecked exception reporting that a uuid is already taken, carrying the uuid and the name of
 * the field using it.
 */
package com.valvalia.kpi.mapping.persistence;

@SuppressWarnings("serial")
public class UUIDAlreadyInUseException extends RuntimeException {
	private String fieldName = null;
	public String getFieldName() {
		return fieldName;
	}
	private String uuid = null;
	public String getUUID() {
		return uuid;
	}

	public UUIDAlreadyInUseException(String field, String uuid) {
		fieldName = field;
		this.uuid = uuid;
	}

	@Override
	public String getMessage() {
		// The text is built from both fields on each call, so a null value shows as the text null.
		return "uuid "+uuid+" is already used by field "+fieldName;
	}
}
