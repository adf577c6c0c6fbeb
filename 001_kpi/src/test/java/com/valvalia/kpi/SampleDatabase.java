package com.valvalia.kpi;

import com.valvalia.kpi.mapping.mbean.KPICacheService;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.util.LocalizedMessageReader;
import com.watchmark.prospect.datasources.WmDataSourceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

/**
 * Gives each test a new in-memory database of the stand-in, with its sample dictionary.
 */
public abstract class SampleDatabase {
	protected final String dataSource = "test-" + UUID.randomUUID();
	protected Connection connection;

	@Before
	public void open() throws Exception {
		connection = WmDataSourceUtil.getConnection(dataSource);
	}

	@After
	public void close() throws Exception {
		connection.close();
	}

	protected static String message(String key, Object... args) {
		return LocalizedMessageReader.getMessage(key, args);
	}

	protected void execute(String sql) throws Exception {
		connection.createStatement().execute(sql);
	}

	/** The first column of the first row, as a string. */
	protected String queryString(String sql) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	protected int count(String sql) throws Exception {
		return Integer.parseInt(queryString(sql));
	}

	/** The sync job's errors, keyed by the fields' descriptive strings as the session bean does. */
	protected Map<String, Object> sync() throws Exception {
		Map<String, Object> errors = new HashMap<String, Object>();
		for (Object entry : new KPICacheService().sync(dataSource).entrySet())
			errors.put(((WmCalcField) ((Map.Entry) entry).getKey()).descriptiveString(), ((Map.Entry) entry).getValue());
		return errors;
	}

	protected String cached(int fieldId) throws Exception {
		return queryString("SELECT expression FROM wmd_kpi_cache WHERE field_id = " + fieldId);
	}

	/** Adds a KPI of Cell to the dictionary. */
	protected void addKPI(int fieldId, String name, String aggregator, String source) throws Exception {
		execute("INSERT INTO wmd_field_def VALUES (" + fieldId + ", 2, 'E', 'F', '" + aggregator + "', 1, NULL, '" + source + "', NULL, NULL, NULL)");
		execute("INSERT INTO wmd_dict_name VALUES (" + fieldId + ", 2, '" + name + "')");
	}
}
