/*
 * Stand-in for the expression library's dictionary interface (the library is not served): what
 * the expression engine and the rollup builder ask a dictionary for.
 */
package com.watchmark.common.expressions;

public interface WmExpDictionary {
	WmEntity entityFromId(int entityId);

	WmEntity findEntity(String entityName) throws WmDictionaryException;

	/** A KPI or UDC of the entity by its exact name, or null. */
	WmCalcField findKPIFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException;

	/** The vendor definitions of a vendor-neutral KPI name, or null. */
	WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException;

	/** A counter or other stored field of the entity, or null. */
	WmField findFieldUnchecked(WmEntity entity, String fieldName);
}
