/*
 * Stand-in for the Oracle driver's CLOB (no Oracle driver serves this code): a temporary
 * character LOB that hands every java.sql.Clob call on to a LOB of the connection it was made on.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class CLOB implements Clob {
	private final Clob lob;

	public CLOB(Clob lob) {
		this.lob = lob;
	}

	/** Releases the temporary LOB; it can't be used afterwards. */
	public void freeTemporary() throws SQLException {
		lob.free();
	}

	public long length() throws SQLException {
		return lob.length();
	}

	public String getSubString(long pos, int length) throws SQLException {
		return lob.getSubString(pos, length);
	}

	public Reader getCharacterStream() throws SQLException {
		return lob.getCharacterStream();
	}

	public InputStream getAsciiStream() throws SQLException {
		return lob.getAsciiStream();
	}

	public long position(String searchstr, long start) throws SQLException {
		return lob.position(searchstr, start);
	}

	public long position(Clob searchstr, long start) throws SQLException {
		return lob.position(searchstr, start);
	}

	public int setString(long pos, String str) throws SQLException {
		return lob.setString(pos, str);
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException {
		return lob.setString(pos, str, offset, len);
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		return lob.setAsciiStream(pos);
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		return lob.setCharacterStream(pos);
	}

	public void truncate(long len) throws SQLException {
		lob.truncate(len);
	}

	public void free() throws SQLException {
		lob.free();
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return lob.getCharacterStream(pos, length);
	}
}
