package com.valvalia.kpi;

import com.watchmark.common.util.LocalizedMessageReader;
import com.watchmark.prospect.datasources.WmDataSourceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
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

	/** Runs a statement on the test's connection and commits it. */
	protected void execute(String sql) throws Exception {
		connection.createStatement().execute(sql);
		connection.commit();
	}

	/** The first column of the first row, as a string. */
	protected String queryString(String sql) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	protected int count(String sql) throws Exception {
		return Integer.parseInt(queryString(sql));
	}
}
