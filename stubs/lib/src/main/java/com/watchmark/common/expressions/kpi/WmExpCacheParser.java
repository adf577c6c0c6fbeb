/*
 * Stand-in for the expression library's KPI cache printer (the library is not served).
 */
package com.watchmark.common.expressions.kpi;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpDictionary;

public class WmExpCacheParser {
	public WmExpCacheParser(WmExpDictionary dictionary, WmEntity entity, KPIParsedName name) {
		throw new UnsupportedOperationException("WmExpCacheParser");
	}

	public String getExpression() {
		throw new UnsupportedOperationException("getExpression");
	}

	public void setOverrideCounterAggregator(boolean override) {
		throw new UnsupportedOperationException("setOverrideCounterAggregator");
	}
}
