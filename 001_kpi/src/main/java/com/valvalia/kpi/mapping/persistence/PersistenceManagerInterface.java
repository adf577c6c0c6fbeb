/*
 * Defines the database operations behind UDC and calculated-field handling: inserting, updating,
 * renaming and deleting fields, loading UDC lists and technologies, looking up names, ids and data
 * types, synchronising against a KPICacheDictionary, and running maintenance steps. The mbean's
 * persistence().deleteUDC and clearConnection calls match methods declared here. Most loaders take
 * the dictionary as an input alongside the connection the implementation holds.
 */
package com.valvalia.kpi.mapping.persistence;

import com.valvalia.kpi.mapping.service.FieldTechnologyData;
import com.valvalia.kpi.mapping.service.KPICacheDictionary;
import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.kpi.KPIParsedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public interface PersistenceManagerInterface {
	public void insertField(WmCalcField field, 
							KPIParsedName name,
							String expression,
							WmField[] dependencies,
							boolean isUpdate,
							AggregationType newAggregationType,
							String extendedExpression) throws LocalizedException;

	/**
	 * The mbean calls this in finally blocks after the validate, create, delete and rename
	 * operations, failed ones included.
	 */
	void clearConnection();

	void deleteUDC(int fieldId, String entityName, String fieldName) throws LocalizedException;

	int deleteField(int fieldId) throws LocalizedException;
	
	/**
	 * startSync and loadUnresolved both return raw ArrayLists whose element type the signature
	 * leaves open, so callers must know what the implementation stores.
	 */
	ArrayList startSync(KPICacheDictionary dictionary) throws LocalizedException;
	
	ArrayList loadUnresolved(KPICacheDictionary dictionary) throws LocalizedException;

	Connection getConnection();
	
	/**
	 * Looks up the UDC fields whose source contains the given reference pattern, resolving them
	 * through the given dictionary.
	 */
	WmUDCField[] getDependentUdcFields(
			String pattern,
			KPICacheDictionary dictionary) throws LocalizedException;

	List getUDCCollectionFields(
			UDCImpExpData data, 
			WmEntity entity, 
			KPICacheDictionary dictionary) 
			throws LocalizedException;

	/**
	 * Takes both a UDC and a KPI form of the expression, plus the dependency fields and
	 * aggregation type, matching the inputs insertField takes for a new field.
	 */
	void updateUDCExpression(WmUDCField field,
			String udcExpression,
			String kpiExpression,
			WmField[] dependencies,
			AggregationType newAggregationType,
			String extendedExpression) throws LocalizedException;

	void renameUDCField(WmUDCField field, String oldName) throws LocalizedException;

	UDCImpExpData[] loadUDCList(KPICacheDictionary dictionary)
			throws LocalizedException;

	FieldTechnologyData[] loadUDCFieldTechnolody()
			throws LocalizedException;

	int findTechnologyIdUnchecked(String technology) throws LocalizedException;

	WmUDCField[] loadUDCFieldList(KPICacheDictionary dictionary) throws LocalizedException;

	/**
	 * Unlike loadUDCFieldList, this hands back a JDBC ResultSet rather than built field objects,
	 * so the caller iterates the rows itself and must close it.
	 */
	ResultSet loadUDCFieldResultSet(KPICacheDictionary dictionary) throws LocalizedException;

	/**
	 * Overload pair. One takes complexData explicitly and the other reads it from the field.
	 * Both return the new field id.
	 */
	int createUDC(WmUDCField field, boolean complexData,
			int userId, String dataType, String heading1, String heading2,
			String description, String[] technologies, String uuid)
			throws LocalizedException;

	/**
	 * Only the createUDC overloads take a uuid; the updateUDC overloads below have none.
	 */
	int createUDC(WmUDCField field,
			int userId, String dataType, String heading1, String heading2,
			String description, String[] technologies, String uuid)
			throws LocalizedException;

	/**
	 * Same overload pattern as createUDC, with and without complexData.
	 */
	void updateUDC(WmUDCField field, boolean complexData,
			int userId, String dataType, String heading1, String heading2,
			String description, String[] technologies) throws LocalizedException;

	void updateUDC(WmUDCField field,
			int userId, String dataType, String heading1, String heading2,
			String description, String[] technologies) throws LocalizedException;

	/**
	 * Converts a name into the AggregationType that insertField and updateUDCExpression accept as
	 * the new aggregation.
	 */
	AggregationType getAggregationType(String aggregationType) throws LocalizedException;

	int lookupUserId(String userName) throws LocalizedException;

	String lookupFieldDataType(String entityName, String fieldName) throws LocalizedException;

	void analyzeDictionary() throws LocalizedException;

	void analyzeCache() throws LocalizedException;

	void runproc(String sproc, String steplog) throws LocalizedException;

	void validateTrafficColumns(ArrayList trafficColumns) throws LocalizedException;

	void validateNCColumns(ArrayList ncColumns) throws LocalizedException;

	/**
	 * Takes the same WmCalcField array type that the mbean's load receives as definitions.
	 */
	void updateAggegates(WmCalcField[] definitions) throws LocalizedException;

	void clearBatchStatements() throws LocalizedException;
	
	String validateUUID(String entityName,String fieldName,String uuid);
}
