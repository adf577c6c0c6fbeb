/*
 * Stand-in for the expression library's table model (the library is not served).
 */
package com.watchmark.common.expressions;

public class WmTable {
	private final String name;
	private final boolean timeSeries;
	private final int frequencyId;

	public WmTable(String name, boolean timeSeries, int frequencyId) {
		this.name = name;
		this.timeSeries = timeSeries;
		this.frequencyId = frequencyId;
	}

	public String tableName() {
		return name;
	}
}
