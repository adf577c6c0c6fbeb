/*
 * Stand-in for the expression library's attribute node (the library is not served): a reference
 * to a field of an entity. The field is resolved through the dictionary: a KPI or UDC by its name,
 * else the vendor definitions of a vendor-neutral name, else a counter.
 */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpDictionary;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.exception.WmFieldNotFoundException;
import com.watchmark.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.watchmark.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;
import com.watchmark.common.expressions.visitor.NodeEntityVisitor;

public abstract class WmExpFilterableAttrNode extends WmExpNode {
	private WmField field;

	/** The entity name as written. */
	protected abstract String entityName();

	/** The field name, without the braces and ampersand it may be written with. */
	protected abstract String fieldName();

	/** The field the reference resolved to; null before prepareCache. */
	public WmField getField() {
		return field;
	}

	@Override
	public WmExpNode prepareCache(WmExpCacheParser parser) throws LocalizedException {
		WmExpDictionary dictionary = parser.getDictionary();
		WmEntity entity = dictionary.findEntity(entityName());
		WmField found = dictionary.findKPIFieldUnchecked(entity, fieldName());
		if (found == null)
			found = dictionary.findKPIGroupFieldUnchecked(entity, fieldName());
		if (found == null)
			found = dictionary.findFieldUnchecked(entity, fieldName());
		if (found == null)
			throw new WmFieldNotFoundException(entity, fieldName());
		field = found;
		return this;
	}

	/** The cache's form: "[ENTITY]![name]", with braces around a name that holds a dot. */
	@Override
	public void append(StringBuffer out, boolean asWritten) {
		String name = field.fieldName();
		out.append('[').append(field.entityName().toUpperCase()).append("]![");
		out.append(name.indexOf('.') >= 0 ? "{" + name + "}" : name).append(']');
	}

	/** A reference to a field that is not a choice among vendor definitions. */
	@Override
	public boolean isSimple() {
		return !(field instanceof WmGroupField);
	}

	@Override
	protected boolean isStringField() {
		return field != null && "S".equals(field.getDataType());
	}

	@Override
	public void acceptVisitor(NodeEntityVisitor visitor) {
		visitor.visit(field.entity());
	}

	/**
	 * A counter keeps its own time aggregation unless the parser overrides counter aggregators.
	 */
	@Override
	public WmExpNode pushTimeAggregator(WmExpCacheParser parser, WmTimeAggregationFunctionNode function) {
		boolean counter = !(field instanceof WmCalcField) && field.aggregationType() != null;
		String time = counter && !parser.isOverrideCounterAggregator() ? field.aggregationType().time() : function.getAggregation();
		return function.around(this, "t" + time, time);
	}

	@Override
	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode function) {
		return function.around(this, function.getName(), function.getAggregation());
	}
}
