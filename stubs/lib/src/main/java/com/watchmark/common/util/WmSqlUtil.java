/*
 * Stand-in for the common library's WmSqlUtil (the library is not served): null-safe closing
 * of JDBC resources, which logs and swallows close failures.
 */
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class WmSqlUtil {
	private static final Logger trace = Logger.getLogger(WmSqlUtil.class);

	private WmSqlUtil() {
	}

	/**
	 * Closes each resource given, in the order given; nulls are skipped.
	 */
	public static void close(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			if (resource == null)
				continue;
			try {
				resource.close();
			} catch (Exception e) {
				trace.warn("close failed: " + e.getMessage());
			}
		}
	}

	public static void closeResultSet(ResultSet rs) {
		close(rs);
	}

	public static void closeStatement(Statement st) {
		close(st);
	}

	public static void closeConnection(Connection connection) {
		close(connection);
	}

	public static void rollbackAndClose(Connection connection) {
		if (connection == null)
			return;
		try {
			if (!connection.getAutoCommit())
				connection.rollback();
		} catch (SQLException e) {
			trace.warn("rollback failed: " + e.getMessage());
		}
		close(connection);
	}
}
