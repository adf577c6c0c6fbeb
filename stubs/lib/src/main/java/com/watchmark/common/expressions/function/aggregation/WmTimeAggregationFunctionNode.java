/*
 * Stand-in for the expression library's time aggregation function (the library is not served).
 */
package com.watchmark.common.expressions.function.aggregation;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;

public class WmTimeAggregationFunctionNode extends WmExpNode {
	public WmTimeAggregationFunctionNode(String functionName, String aggregation) {
		throw new UnsupportedOperationException("WmTimeAggregationFunctionNode");
	}

	public void setFocalEntityObject(WmEntity entity) {
		throw new UnsupportedOperationException("setFocalEntityObject");
	}

	public void setMultipleEntityAggregation(boolean multiple) {
		throw new UnsupportedOperationException("setMultipleEntityAggregation");
	}

	public WmExpNode pushBeforeTimeAggregator(WmExpCacheParser parser, WmExpNode tree) {
		throw new UnsupportedOperationException("pushBeforeTimeAggregator");
	}
}
