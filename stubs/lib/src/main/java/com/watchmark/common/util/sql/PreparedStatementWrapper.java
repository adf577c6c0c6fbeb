/*
 * Stand-in for the common library's PreparedStatementWrapper (the library is not served): hands
 * each call on to the statement it wraps and remembers the bound values for toString.
 */
package com.watchmark.common.util.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class PreparedStatementWrapper implements AutoCloseable {
	private final PreparedStatement statement;
	private final Map<Integer, Object> values = new TreeMap<Integer, Object>();

	public PreparedStatementWrapper(PreparedStatement statement) {
		this.statement = statement;
	}

	public void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
		values.put(index, value);
	}

	public void setString(int index, String value) throws SQLException {
		statement.setString(index, value);
		values.put(index, value == null ? null : "'" + value + "'");
	}

	public void setNull(int index, int sqlType) throws SQLException {
		statement.setNull(index, sqlType);
		values.put(index, null);
	}

	public boolean execute() throws SQLException {
		return statement.execute();
	}

	public CallableStatement asCallableStatement() {
		return (CallableStatement) statement;
	}

	public void close() throws SQLException {
		statement.close();
	}

	/**
	 * The statement's own text followed by the bound values by position.
	 */
	@Override
	public String toString() {
		return statement + " " + values;
	}
}
