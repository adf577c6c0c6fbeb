/*
 * Stand-in for the expression library's time aggregation function (the library is not served):
 * "tsum(x)" aggregates x over time. Across entity levels it names the focal entity it aggregates
 * for: "tsum(x, CELL)".
 */
package com.watchmark.common.expressions.function.aggregation;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.basic.WmExpFilterableAttrNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;

public class WmTimeAggregationFunctionNode extends WmAggregationFunctionNode {
	private WmEntity focalEntity;
	private boolean multipleEntityAggregation;

	public WmTimeAggregationFunctionNode(String functionName, String aggregation) {
		super(functionName, aggregation);
	}

	public void setFocalEntityObject(WmEntity entity) {
		focalEntity = entity;
	}

	public void setMultipleEntityAggregation(boolean multiple) {
		multipleEntityAggregation = multiple;
	}

	/** This function around the whole calculation. */
	public WmExpNode pushBeforeTimeAggregator(WmExpCacheParser parser, WmExpNode tree) {
		return around(tree, getName(), getAggregation());
	}

	/**
	 * Around a single reference, the entity function goes around this one; around a calculation,
	 * it goes onto the references inside, so that they are aggregated before they are combined.
	 */
	@Override
	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode function) throws WmDictionaryException {
		if (getArgument() instanceof WmExpFilterableAttrNode)
			return function.around(this, function.getName(), function.getAggregation());
		setArgument(getArgument().pushEntityAggregator(parser, function));
		return this;
	}

	@Override
	public void append(StringBuffer out, boolean asWritten) {
		if (!multipleEntityAggregation || focalEntity == null) {
			super.append(out, asWritten);
			return;
		}
		out.append(getName()).append('(');
		getArgument().append(out, asWritten);
		out.append(", ").append(focalEntity.entityName().toUpperCase()).append(')');
	}
}
