/*
 * Stand-in for the data source lookup of the maker's library (not served): maps a data source
 * name to a database of the Oracle stand-in on this machine. The setting is the system property
 * "wm.datasource.url", an H2 URL pattern in which {0} stands for the data source name; by default
 * an in-memory database that lives as long as the JVM.
 */
package com.watchmark.prospect.datasources;

import com.watchmark.common.exception.LocalizedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import standin.oracle.OracleStandIn;

public final class WmDataSourceUtil {
	public static final String URL_PROPERTY = "wm.datasource.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:{0};DB_CLOSE_DELAY=-1";

	private WmDataSourceUtil() {
	}

	private static String getUrl(String dataSourceName) {
		return MessageFormat.format(System.getProperty(URL_PROPERTY, DEFAULT_URL), dataSourceName);
	}

	/**
	 * A new connection in JDBC's default auto-commit mode; the caller closes it.
	 */
	public static Connection getConnection(String dataSourceName) throws LocalizedException {
		try {
			return OracleStandIn.connect(getUrl(dataSourceName));
		} catch (SQLException e) {
			throw new LocalizedException("datasource.connect.error", dataSourceName, e.getMessage());
		}
	}
}
