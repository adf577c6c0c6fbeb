/*
 * Stand-in for the expression library's table expression field (the library is not served): a
 * counter computed from an expression over the columns of one table.
 */
package com.watchmark.common.expressions;

public class WmTableExpressionField extends WmField {
	private final WmTable table;
	private final String expression;

	public WmTableExpressionField(String name, WmEntity entity, AggregationType aggregation, WmTable table, String expression) {
		super(name, entity, aggregation);
		this.table = table;
		this.expression = expression;
	}
}
