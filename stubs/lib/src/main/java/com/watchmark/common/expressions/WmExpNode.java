/*
 * Stand-in for the expression library's expression tree node (the library is not served).
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.watchmark.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;
import com.watchmark.common.expressions.visitor.NodeEntityVisitor;

import java.util.List;

public abstract class WmExpNode implements Cloneable {
	@Override
	public Object clone() {
		throw new UnsupportedOperationException("clone");
	}

	public WmExpNode reduce(WmExpCacheParser parser) throws WmDictionaryException {
		throw new UnsupportedOperationException("reduce");
	}

	public boolean isSimple() {
		throw new UnsupportedOperationException("isSimple");
	}

	public WmExpNode prepareCache(WmExpCacheParser parser) throws LocalizedException {
		throw new UnsupportedOperationException("prepareCache");
	}

	public void print(WmExpCacheParser parser) throws LocalizedException {
		throw new UnsupportedOperationException("print");
	}

	public void acceptVisitor(NodeEntityVisitor visitor) {
		throw new UnsupportedOperationException("acceptVisitor");
	}

	public boolean isProtectable() {
		throw new UnsupportedOperationException("isProtectable");
	}

	public WmExpNode pushTimeAggregator(WmExpCacheParser parser, WmTimeAggregationFunctionNode function) throws WmDictionaryException {
		throw new UnsupportedOperationException("pushTimeAggregator");
	}

	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode function) throws WmDictionaryException {
		throw new UnsupportedOperationException("pushEntityAggregator");
	}

	public String printParsedExpression(WmExpCacheParser parser) throws WmDictionaryException {
		throw new UnsupportedOperationException("printParsedExpression");
	}

	public void setFocalEntity(String entityName) {
		throw new UnsupportedOperationException("setFocalEntity");
	}

	public String getFocalEntity() {
		throw new UnsupportedOperationException("getFocalEntity");
	}

	public String[] validateArguments(boolean allowStrings, WmExpFactory factory) {
		throw new UnsupportedOperationException("validateArguments");
	}

	public void buildString(StringBuffer buffer) {
		throw new UnsupportedOperationException("buildString");
	}

	public List getChildren() {
		throw new UnsupportedOperationException("getChildren");
	}
}
