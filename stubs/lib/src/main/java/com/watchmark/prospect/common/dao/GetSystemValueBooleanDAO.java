/*
 * Stand-in for the system value reader of the maker's library (not served): reads a named flag
 * from wm_system_values, the table that goes with the database stand-in.
 */
package com.watchmark.prospect.common.dao;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class GetSystemValueBooleanDAO {
	private static final String SQL = "SELECT value_text FROM wm_system_values WHERE value_name = ?";

	private GetSystemValueBooleanDAO() {
	}

	/**
	 * Y, TRUE and 1 (any case) are true; a value that is not stored gives defaultValue, and a null
	 * default gives false.
	 */
	public static boolean execute(Connection connection, Boolean defaultValue, String name) throws LocalizedException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = connection.prepareStatement(SQL);
			st.setString(1, name);
			rs = st.executeQuery();
			if (!rs.next())
				return Boolean.TRUE.equals(defaultValue);
			String value = rs.getString(1);
			return value != null && ("Y".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value) || "1".equals(value));
		} catch (SQLException e) {
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		} finally {
			WmSqlUtil.close(rs, st);
		}
	}
}
