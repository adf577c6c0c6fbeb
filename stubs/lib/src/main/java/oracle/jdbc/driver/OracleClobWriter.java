/*
 * Stand-in for the Oracle driver's CLOB writer (the served drivers keep theirs package-private):
 * a Writer that fills a CLOB from its start.
 */
package oracle.jdbc.driver;

import java.io.FilterWriter;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class OracleClobWriter extends FilterWriter {
	public OracleClobWriter(CLOB clob) throws SQLException {
		super(clob.setCharacterStream(1));
	}
}
