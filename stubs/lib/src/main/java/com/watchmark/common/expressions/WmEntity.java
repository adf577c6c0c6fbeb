/*
 * Stand-in for the expression library's entity (the library is not served): a network entity
 * and the fields loaded for it, found by name ignoring case.
 */
package com.watchmark.common.expressions;

import java.util.HashMap;
import java.util.Map;

public class WmEntity {
	private final int id;
	private final String name;
	private final Map<String, WmField> fields = new HashMap<String, WmField>();

	public WmEntity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int entityId() {
		return id;
	}

	public String entityName() {
		return name;
	}

	/** A null field is ignored; a field of the same name replaces the earlier one. */
	public void addField(WmField field) {
		if (field != null)
			fields.put(field.fieldName().toUpperCase(), field);
	}

	public WmField findField(String fieldName) {
		return fields.get(fieldName.toUpperCase());
	}

	public void resetFields() {
		fields.clear();
	}

	@Override
	public String toString() {
		return name;
	}
}
