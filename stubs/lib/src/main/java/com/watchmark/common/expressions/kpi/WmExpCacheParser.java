/*
 * Stand-in for the expression library's KPI cache printer (the library is not served): resolves
 * an expression of a KPI of an entity through the dictionary and holds its printed cache form.
 */
package com.watchmark.common.expressions.kpi;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpDictionary;

public class WmExpCacheParser {
	private final WmExpDictionary dictionary;
	private String expression;
	private boolean overrideCounterAggregator;

	/** The entity and name of the KPI are not used by this stand-in. */
	public WmExpCacheParser(WmExpDictionary dictionary, WmEntity entity, KPIParsedName name) {
		this.dictionary = dictionary;
	}

	public WmExpDictionary getDictionary() {
		return dictionary;
	}

	/** The cache expression that the last print gave. */
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** Whether counters take the KPI's time aggregation instead of their own. */
	public boolean isOverrideCounterAggregator() {
		return overrideCounterAggregator;
	}

	public void setOverrideCounterAggregator(boolean override) {
		overrideCounterAggregator = override;
	}
}
