/*
 * The Oracle database stand-in (no Oracle server can be had here, and no served database parses
 * Oracle's outer joins): an H2 database in Oracle mode behind a connection that lets the
 * project's SQL run as written. A new database gets the dictionary schema (db/schema.sql of the
 * service), the stand-in's own objects (standin/oracle.sql: the wm_dictionary procedures and the
 * system values table) and the sample dictionary (standin/sample.sql).
 */
package standin.oracle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import oracle.sql.CLOB;

import org.h2.tools.RunScript;

public final class OracleStandIn {
	static final String[] SCRIPTS = { "db/schema.sql", "standin/oracle.sql", "standin/sample.sql" };
	private static final Pattern CREATE_TEMPORARY = Pattern.compile("(?is)\\{\\s*call\\s+DBMS_LOB\\.CREATETEMPORARY\\s*\\(.*");

	private OracleStandIn() {
	}

	/**
	 * Opens the H2 database at url in Oracle mode, setting it up first when it is new.
	 */
	public static Connection connect(String url) throws SQLException {
		Connection connection = DriverManager.getConnection(url + ";MODE=Oracle");
		if (isNew(connection))
			setUp(connection);
		return (Connection) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class[] { Connection.class },
				new Adapter(connection));
	}

	private static boolean isNew(Connection connection) throws SQLException {
		ResultSet rs = connection.getMetaData().getTables(null, null, "WMN_ENTITY", null);
		try {
			return !rs.next();
		} finally {
			rs.close();
		}
	}

	private static synchronized void setUp(Connection connection) throws SQLException {
		if (!isNew(connection))
			return;
		for (String script : SCRIPTS) {
			InputStream in = OracleStandIn.class.getClassLoader().getResourceAsStream(script);
			if (in == null)
				throw new SQLException("missing script " + script);
			RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		if (!connection.getAutoCommit())
			connection.commit();
	}

	/** Hands every call to the H2 connection, with the statements rewritten where H2 needs it. */
	private static final class Adapter implements InvocationHandler {
		private final Connection h2;

		Adapter(Connection h2) {
			this.h2 = h2;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.equals("prepareStatement") || name.equals("prepareCall"))) {
				String sql = (String) args[0];
				if (name.equals("prepareCall") && CREATE_TEMPORARY.matcher(sql).matches())
					return createTemporary();
				args = args.clone();
				args[0] = OracleSql.rewrite(h2, sql);
			}
			try {
				return method.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		/**
		 * DBMS_LOB.CREATETEMPORARY(?, TRUE): each execute makes a new temporary CLOB, read back
		 * as OUT parameter 1.
		 */
		private CallableStatement createTemporary() {
			final CLOB[] lob = new CLOB[1];
			return (CallableStatement) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
					new Class[] { CallableStatement.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
							String name = method.getName();
							if (name.equals("execute")) {
								lob[0] = new CLOB(h2.createClob());
								return Boolean.FALSE;
							}
							if (name.equals("getObject") || name.equals("getClob"))
								return lob[0];
							if (name.equals("registerOutParameter") || name.equals("close"))
								return null;
							if (name.equals("toString"))
								return "DBMS_LOB.CREATETEMPORARY";
							throw new SQLException("not supported on DBMS_LOB.CREATETEMPORARY: " + name);
						}
					});
		}
	}
}
