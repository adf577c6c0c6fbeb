/*
 * Stand-in for the common library's WmSqlSimpleQuery (the library is not served): runs a query
 * and returns the first column of its first row.
 */
package com.watchmark.common.util.sql;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WmSqlSimpleQuery {
	private final String sql;

	public WmSqlSimpleQuery(String sql) {
		this.sql = sql;
	}

	/**
	 * Returns null when the query finds no row.
	 */
	public String executeForString(Connection connection) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = connection.createStatement();
			rs = st.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new IllegalStateException("query failed: " + sql, e);
		} finally {
			WmSqlUtil.close(rs, st);
		}
	}
}
