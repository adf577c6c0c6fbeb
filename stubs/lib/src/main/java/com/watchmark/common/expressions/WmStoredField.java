/*
 * Stand-in for the expression library's stored field (the library is not served): a counter held
 * in a table column, with the file types that load it.
 */
package com.watchmark.common.expressions;

import java.util.List;

public class WmStoredField extends WmField {
	private final WmTable table;
	private final String column;
	private final List fileTypes;

	public WmStoredField(String name, WmEntity entity, AggregationType aggregation, WmTable table, String column, List fileTypes) {
		super(name, entity, aggregation);
		this.table = table;
		this.column = column;
		this.fileTypes = fileTypes;
	}

	public void addFileType(String fileType) {
		if (!fileTypes.contains(fileType))
			fileTypes.add(fileType);
	}
}
