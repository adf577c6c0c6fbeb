/*
 * Management interface through which JBoss exposes KPICacheService, with the start and stop
 * lifecycle inherited from ServiceMBean. Operations that take a Connection work on a connection
 * the caller owns, while those taking a provider name look one up themselves.
 */
package com.valvalia.kpi.mapping.mbean;

import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmUDCField;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;

import org.jboss.system.ServiceMBean;

public interface KPICacheServiceMBean extends ServiceMBean {
	
	String validateUDC(
			Connection connection, 
			String entityName, 
			String expression) throws LocalizedException;
	
	UDCImpExpData createUDC(
			Connection connection, 
			UDCImpExpData data, 
			int userId,
			int udcId,
			String[] techs) throws LocalizedException;
	
	void deleteUDC(
			Connection connection,
			int fieldId,
			String entityName, 
			String fieldName) throws LocalizedException;
	
	WmUDCField[] renameUDC(
			Connection connection, 
			String entityName, 
			String oldName, 
			String newName) throws LocalizedException;
	
	/**
	 * The implementation names this parameter dataSet; either way it is the name handed to
	 * WmDataSourceUtil.getConnection.
	 */
	HashMap sync(String connectionProviderName) throws LocalizedException;
	
	HashMap load(Connection connection, 
					WmCalcField[] definitions,
					boolean doImport) throws LocalizedException;

	int dumpUDC(String file, String connectionProviderName)
		throws LocalizedException, IOException;

	/**
	 * Because it is declared here, loadUDC is exposed like the methods the implementation marks as
	 * jmx called.
	 */
	String[] loadUDC(String file, String userName, String connectionProviderName)
		 	throws LocalizedException, IOException;
	
	String[] validateLoadmap(String connectionProviderName) throws LocalizedException;
}
