/*
 * Stand-in for the expression library's prospect dictionary (the library is not served).
 */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmEntityRelation;
import com.watchmark.common.expressions.WmExpDictionary;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.kpi.KPINameParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public abstract class WmProspectDictionary implements WmExpDictionary {
	protected Connection _connection;
	protected Map _entities;
	protected WmVendorFilter vendorFilter;
	protected KPINameParser kpiNameParser;

	public WmProspectDictionary(Connection connection) throws WmDictionaryException {
		throw new UnsupportedOperationException("WmProspectDictionary");
	}

	public abstract WmCalcField getKPIGroupField(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException;

	public WmEntity entityFromId(int entityId) {
		throw new UnsupportedOperationException("entityFromId");
	}

	public WmEntity findEntity(String entityName) throws WmDictionaryException {
		throw new UnsupportedOperationException("findEntity");
	}

	public WmEntity findEntityUnchecked(String entityName) {
		throw new UnsupportedOperationException("findEntityUnchecked");
	}

	public int findVendorId(String vendorName) throws WmDictionaryException {
		throw new UnsupportedOperationException("findVendorId");
	}

	public WmEntityRelation findEntityRelation(WmEntity focal, String entityName) throws WmDictionaryException {
		throw new UnsupportedOperationException("findEntityRelation");
	}

	public WmCalcField findKPIField(WmEntity entity, String fieldName, String vendorName) throws WmDictionaryException {
		throw new UnsupportedOperationException("findKPIField");
	}

	public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException {
		throw new UnsupportedOperationException("findKPIGroupFieldUnchecked");
	}

	public void clearConnection() {
		throw new UnsupportedOperationException("clearConnection");
	}

	protected void addField(WmEntity entity, WmField field) {
		throw new UnsupportedOperationException("addField");
	}

	protected WmField getVendorIdField(WmEntity entity) {
		throw new UnsupportedOperationException("getVendorIdField");
	}

	protected WmField getFieldFromDB(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException {
		throw new UnsupportedOperationException("getFieldFromDB");
	}

	protected void addDBFieldAccess(long startMillis) {
		throw new UnsupportedOperationException("addDBFieldAccess");
	}

	protected void addFieldAccess(long startMillis) {
		throw new UnsupportedOperationException("addFieldAccess");
	}

	protected WmTable findTable(String tableName) {
		throw new UnsupportedOperationException("findTable");
	}

	protected void addTable(WmTable table) {
		throw new UnsupportedOperationException("addTable");
	}

	protected WmField getDictFunction(int fieldId, String fieldName, WmEntity entity, String aggregator) throws WmDictionaryException {
		throw new UnsupportedOperationException("getDictFunction");
	}
}
