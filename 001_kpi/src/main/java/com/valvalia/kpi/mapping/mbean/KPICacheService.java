/*
 * Exposes UDC field operations as JBoss service methods, each of which builds a fresh
 * KPIMappingServiceImpl around a database connection and delegates to it. Methods handed a
 * Connection never close it. validateUDC, createUDC, renameUDC and deleteUDC clear that connection
 * from the service's persistence object, and from any KPICacheDictionary built on it, in a finally
 * block. dumpUDC, loadUDC and validateLoadmap instead open a connection by provider name and close
 * it themselves in finally. Beyond the logger, nothing is kept between calls.
 */
package com.valvalia.kpi.mapping.mbean;

import com.valvalia.kpi.mapping.service.KPICacheDictionary;
import com.valvalia.kpi.mapping.service.KPIMappingServiceImpl;
import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.datasources.WmDataSourceUtil;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jboss.system.ServiceMBeanSupport;

public class KPICacheService extends ServiceMBeanSupport implements KPICacheServiceMBean {
	/**
	 * Used only to log failures from file handling and from loadUDC and validateLoadmap before
	 * they are rethrown.
	 */
	private static final Logger trace = LogHelper.getLogger(KPICacheService.class);

	/**
	 * Adds nothing to the superclass start; the service has no fields to prepare, so every
	 * operation sets up its own objects per call.
	 */
	protected void startService() throws Exception {
		super.startService();
	}

	//jmx called
	public String validateUDC(
			Connection connection, 
			String entityName, 
			String expression) throws LocalizedException {
		// Kept null until the constructor inside the try succeeds, so the finally block clears
		// only a dictionary that exists, while the service's persistence is cleared even when
		// dictionary creation throws.
		KPICacheDictionary dictionary = null;
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(connection);
		
		try {
			dictionary = new KPICacheDictionary(connection);
			return service.validate(dictionary, entityName, "udc", -1, expression, true);
		} finally {
			if (dictionary != null)
				dictionary.clearConnection();
			// No close call is made on the caller's connection; clearing it from the persistence
			// object is the only cleanup, and the connection stays with the caller.
			service.persistence().clearConnection();
		}
	}

	//jmx called
	public UDCImpExpData createUDC(
			Connection connection, 
			UDCImpExpData udcd,
            int userId, 
            int udcId, 
            String[] techs) throws LocalizedException {
		
		KPICacheDictionary dictionary = null;
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(connection);
		
		try {
			dictionary = new KPICacheDictionary(connection);
			return service.parseUDC(dictionary, udcd, userId, udcId, techs);
		} finally {
			if (dictionary != null) {
				dictionary.clearConnection();				
			}
			service.persistence().clearConnection();			
		}
		
	}
	
	//jmx called
	public void deleteUDC(
			Connection connection,
	 		int fieldId, 
	 		String entityName, 
	 		String fieldName) throws LocalizedException {
		
		// Deletion goes straight to the persistence object, so no dictionary is built here.
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(connection);
		
		try {
			service.persistence().deleteUDC(fieldId, entityName, fieldName);
		} finally {
			service.persistence().clearConnection();
		}		
	}

	//jmx called
	public WmUDCField[] renameUDC(
			Connection connection, 
			String entityName, 
			String oldName, 
			String newName) throws LocalizedException {
		
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(connection);
		KPICacheDictionary dictionary = null;
		
		try {
			dictionary = new KPICacheDictionary(connection);
			return service.renameUDC(dictionary, entityName, oldName, newName);
		} finally {
			if (dictionary != null) {
				dictionary.clearConnection();
			}
			service.persistence().clearConnection();			
		}
		
	}

	//jmx called
	public HashMap load(Connection connection,
			WmCalcField[] definitions,
			boolean doImport) throws LocalizedException {
		// The same connection is handed both to the service constructor and to load itself.
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(connection);
		return service.load(connection, definitions, doImport);
	}

	//jmx called
	public HashMap sync(String dataSet) throws LocalizedException {
		Connection con = WmDataSourceUtil.getConnection(dataSet);		
		KPIMappingServiceImpl service = new KPIMappingServiceImpl(con);
		return service.sync();
	}

	//jmx called
	public int dumpUDC(String file, String connectionProviderName)
			throws LocalizedException, IOException {
		
		Connection con = null;
		FileOutputStream stream = null;
		
		try
		{
			// This connection belongs to the method and is released by the finally block.
			con = WmDataSourceUtil.getConnection(connectionProviderName);
			KPIMappingServiceImpl service = new KPIMappingServiceImpl(con);
			stream = new FileOutputStream(file);
			return service.dumpUDC(new OutputStreamWriter(stream));
		}
		finally
		{
			// A close failure is logged rather than thrown, so the connection below is still
			// closed and the method's result or original exception is kept.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException ex) 
				{
					trace.error(ex);
				}
			}

			// con is still null here if getConnection failed.
			WmSqlUtil.closeConnection(con);
		}
	}

	public String[] loadUDC(String file, String userName, String connectionProviderName)
		 	throws LocalizedException, IOException {
		
		Connection con = null;
		FileReader reader = null;

		try	{
			con = WmDataSourceUtil.getConnection(connectionProviderName);
			KPIMappingServiceImpl service = new KPIMappingServiceImpl(con);
			reader = new FileReader(file);
			return service.loadUDC(reader, userName);
		}
		catch (IOException ex) {
			trace.error(ex);
			throw ex;
		}
		catch (LocalizedException ex) {
			trace.error(ex);
			throw ex;
		}
		finally
		{
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception ex) {
					//TODO: log it
				}
			}
		
			WmSqlUtil.closeConnection(con);
		}
	}
	

	public String[] validateLoadmap(String connectionProviderName)
	  throws LocalizedException 
	{
		Connection con = null;
	  
	  try{
		con = WmDataSourceUtil.getConnection(connectionProviderName);
	    KPIMappingServiceImpl service = new KPIMappingServiceImpl(con);
		return service.validateLoadmap();
	  }
	  catch (LocalizedException ex){
		trace.error(ex);
		throw ex;
	  }
	  finally{
		WmSqlUtil.closeConnection(con);
	  }
	}

}
