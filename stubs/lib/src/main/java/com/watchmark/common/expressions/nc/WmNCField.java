/*
 * Stand-in for the expression library's NC field (the library is not served): a table column of
 * one entity that references another entity.
 */
package com.watchmark.common.expressions.nc;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmTable;

public class WmNCField extends WmField {
	private final WmTable table;
	private final WmEntity targetEntity;

	public WmNCField(String columnName, WmEntity entity, WmTable table, WmEntity targetEntity) {
		super(columnName, entity, null);
		this.table = table;
		this.targetEntity = targetEntity;
	}

	public String getColumnName() {
		return fieldName();
	}

	public WmTable getTable() {
		return table;
	}
}
