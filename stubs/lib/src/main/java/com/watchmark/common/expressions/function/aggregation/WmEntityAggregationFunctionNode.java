/*
 * Stand-in for the expression library's entity aggregation function (the library is not served):
 * "esum(x)" aggregates x over the entities below the focal one.
 */
package com.watchmark.common.expressions.function.aggregation;

import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;

public class WmEntityAggregationFunctionNode extends WmAggregationFunctionNode {
	public WmEntityAggregationFunctionNode(String functionName, String aggregation) {
		super(functionName, aggregation);
	}

	/** This function around the whole calculation. */
	public WmExpNode pushBeforeEntityAggregator(WmExpCacheParser parser, WmExpNode tree) {
		return around(tree, getName(), getAggregation());
	}
}
