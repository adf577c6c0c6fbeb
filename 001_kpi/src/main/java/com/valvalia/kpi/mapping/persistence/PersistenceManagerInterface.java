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

/**
 * Persistence operations for KPI fields and UDCs that work through one JDBC connection.
 */
public interface PersistenceManagerInterface {
	public void insertField(WmCalcField definition, 
							KPIParsedName parsedName,
							String tech,
							WmField[] fields,
							boolean checkParents,
							AggregationType aggregationType,
							String udcExpression) throws LocalizedException;

	/**
	 * KPICacheService calls this in a finally block after every operation, so the manager does not
	 * keep the connection between calls.
	 */
	void clearConnection();

	void deleteUDC(int udcType, String udcName, String userName) throws LocalizedException;

	int deleteField(int fieldId) throws LocalizedException;
	
	ArrayList startSync(KPICacheDictionary dictionary) throws LocalizedException;
	
	ArrayList loadUnresolved(KPICacheDictionary dictionary) throws LocalizedException;

	Connection getConnection();
	
	/**
	 * Looks up the UDC fields that depend on the named KPI, resolving them through the given
	 * dictionary.
	 */
	WmUDCField[] getDependentUdcFields(
			String kpiName,
			KPICacheDictionary dictionary) throws LocalizedException;

	List getUDCCollectionFields(
			UDCImpExpData data, 
			WmEntity entity, 
			KPICacheDictionary dictionary) 
			throws LocalizedException;

	void updateUDCExpression(WmUDCField udcField,
			String creator,
			String description,
			WmField[] dependencies,
			AggregationType aggregationType,
			String udcExpression) throws LocalizedException;

	void renameUDCField(WmUDCField udcField, String newName) throws LocalizedException;

	UDCImpExpData[] loadUDCList(KPICacheDictionary dictionary)
			throws LocalizedException;

	FieldTechnologyData[] loadUDCFieldTechnolody()
			throws LocalizedException;

	int findTechnologyIdUnchecked(String technology) throws LocalizedException;

	WmUDCField[] loadUDCFieldList(KPICacheDictionary dictionary) throws LocalizedException;

	/**
	 * Returns an open JDBC ResultSet. It holds database resources until the caller closes it.
	 */
	ResultSet loadUDCFieldResultSet(KPICacheDictionary dictionary) throws LocalizedException;

	/**
	 * Overload pair. One takes doCheckDependInvalidate explicitly and the other leaves it out.
	 * Both return an int.
	 */
	int createUDC(WmUDCField field, boolean doCheckDependInvalidate,
			int udcType, String entity, String creator, String udcExpression,
			String udcDescription, String[] techs, String checkFlag)
			throws LocalizedException;

	int createUDC(WmUDCField field,
			int udcType, String entity, String creator, String udcExpression,
			String udcDescription, String[] techs, String checkFlag)
			throws LocalizedException;

	/**
	 * Same overload pattern as createUDC, with and without doCheckDependInvalidate.
	 */
	void updateUDC(WmUDCField field, boolean doCheckDependInvalidate,
			int udcType, String entity, String creator, String udcExpression,
			String udcDescription, String[] techs) throws LocalizedException;

	void updateUDC(WmUDCField field,
			int udcType, String entity, String creator, String udcExpression,
			String udcDescription, String[] techs) throws LocalizedException;

	AggregationType getAggregationType(String aggregationType) throws LocalizedException;

	int lookupUserId(String userName) throws LocalizedException;

	String lookupFieldDataType(String fieldName, String fieldEntity) throws LocalizedException;

	void analyzeDictionary() throws LocalizedException;

	void analyzeCache() throws LocalizedException;

	void runproc(String sproc, String steplog) throws LocalizedException;

	void validateTrafficColumns(ArrayList trafficColumns) throws LocalizedException;

	void validateNCColumns(ArrayList ncColumns) throws LocalizedException;

	void updateAggegates(WmCalcField[] definitions) throws LocalizedException;

	void clearBatchStatements() throws LocalizedException;
	
	String validateUUID(String uuid,String entity,String fieldName);
}
