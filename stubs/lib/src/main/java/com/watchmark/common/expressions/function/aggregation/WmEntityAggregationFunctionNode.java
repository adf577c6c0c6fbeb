/*
 * Stand-in for the expression library's entity aggregation function (the library is not served).
 */
package com.watchmark.common.expressions.function.aggregation;

import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;

public class WmEntityAggregationFunctionNode extends WmExpNode {
	public WmEntityAggregationFunctionNode(String functionName, String aggregation) {
		throw new UnsupportedOperationException("WmEntityAggregationFunctionNode");
	}

	public WmExpNode pushBeforeEntityAggregator(WmExpCacheParser parser, WmExpNode tree) {
		throw new UnsupportedOperationException("pushBeforeEntityAggregator");
	}
}
