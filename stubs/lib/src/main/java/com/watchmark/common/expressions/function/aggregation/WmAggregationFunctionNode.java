/*
 * Part of the expression library stand-in: an aggregation function around an argument, printed
 * "name(argument)". The instance the service builds is the template that the push methods copy
 * around each part they aggregate.
 */
package com.watchmark.common.expressions.function.aggregation;

import com.watchmark.common.expressions.WmExpNode;

import java.util.Collections;
import java.util.List;

public abstract class WmAggregationFunctionNode extends WmExpNode {
	private String name;
	private String aggregation;
	private WmExpNode argument;

	protected WmAggregationFunctionNode(String functionName, String aggregation) {
		this.name = functionName;
		this.aggregation = aggregation;
	}

	public String getName() {
		return name;
	}

	/** The aggregation, e.g. "sum" for the function "tsum". */
	public String getAggregation() {
		return aggregation;
	}

	protected WmExpNode getArgument() {
		return argument;
	}

	protected void setArgument(WmExpNode argument) {
		this.argument = argument;
	}

	/** A copy of this function under the given name and aggregation, around argument. */
	public WmAggregationFunctionNode around(WmExpNode argument, String functionName, String aggregation) {
		WmAggregationFunctionNode copy = (WmAggregationFunctionNode) clone();
		copy.name = functionName;
		copy.aggregation = aggregation;
		copy.argument = argument;
		return copy;
	}

	@Override
	public void append(StringBuffer out, boolean asWritten) {
		out.append(name).append('(');
		argument.append(out, asWritten);
		out.append(')');
	}

	@Override
	public List getChildren() {
		return argument == null ? Collections.EMPTY_LIST : Collections.singletonList(argument);
	}

	@Override
	public Object clone() {
		WmAggregationFunctionNode copy = (WmAggregationFunctionNode) super.clone();
		if (argument != null)
			copy.argument = (WmExpNode) argument.clone();
		return copy;
	}
}
