/*
 * Stand-in for the expression library's aggregation types (the library is not served). A type
 * has a one-character id (wmd_aggregator_base.aggr_id), a name (aggr_name, also what
 * field_aggregator holds) and its time and element aggregations; the name is the time
 * aggregation followed by the element aggregation.
 */
package com.watchmark.common.expressions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AggregationType {
	private static final Map<String, AggregationType> TYPES = new LinkedHashMap<String, AggregationType>();

	public static final AggregationType sumsum = define('S', "sum", "sum");
	static {
		define('A', "avg", "avg");
		define('X', "max", "max");
		define('N', "min", "min");
		define('V', "avg", "sum");
		define('C', "count", "sum");
		define('L', "nil", "max");
	}

	private final char id;
	private final String time;
	private final String element;

	private AggregationType(char id, String time, String element) {
		this.id = id;
		this.time = time;
		this.element = element;
	}

	private static AggregationType define(char id, String time, String element) {
		AggregationType type = new AggregationType(id, time, element);
		TYPES.put(String.valueOf(id), type);
		TYPES.put(type.getName().toUpperCase(), type);
		return type;
	}

	/**
	 * Accepts an id or a name in any case; null gives null.
	 */
	public static AggregationType make(String idOrName) throws WmDictionaryException {
		if (idOrName == null)
			return null;
		AggregationType type = TYPES.get(idOrName.trim().toUpperCase());
		if (type == null)
			throw new WmDictionaryException("dictionary.aggregation.unknown", idOrName);
		return type;
	}

	/**
	 * The tag stored in field_aggregator: an id or a name, as make takes them.
	 */
	public static AggregationType makeByTag(String tag) throws WmDictionaryException {
		return make(tag);
	}

	public static AggregationType makeByName(String name) throws WmDictionaryException {
		if (name == null || name.trim().length() == 1)
			throw new WmDictionaryException("dictionary.aggregation.unknown", name);
		return make(name);
	}

	public char getId() {
		return id;
	}

	public String getName() {
		return time + element;
	}

	public String time() {
		return time;
	}

	public String element() {
		return element;
	}

	@Override
	public String toString() {
		return getName();
	}
}
