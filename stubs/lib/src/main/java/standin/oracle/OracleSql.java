/*
 * Part of the Oracle database stand-in (no Oracle server can be had here): rewrites the Oracle
 * dialect that H2 does not run into statements H2 runs with the same result. Everything else
 * passes unchanged.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {
	private static final Pattern OUTER_COLUMN = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\+\\)");
	private static final Pattern OUTER_MARK = Pattern.compile("\\s*\\(\\+\\)");
	private static final Pattern ALIAS_REFERENCE = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+");
	private static final Pattern CALL_WITHOUT_ARGUMENTS = Pattern.compile("(?is)(\\{\\s*call\\s+[\\w.]+)(\\s*\\})");
	private static final Pattern MERGE = Pattern.compile(
			"(?is)MERGE\\s+INTO\\s+(\\w+).*?USING\\s*\\(\\s*SELECT\\s+(.*?)\\s+FROM\\s+dual\\s*\\).*INSERT\\s*\\(([^)]*)\\)");

	private OracleSql() {
	}

	static String rewrite(Connection connection, String sql) throws SQLException {
		if (sql.contains("(+)"))
			return rewriteOuterJoins(sql);
		Matcher call = CALL_WITHOUT_ARGUMENTS.matcher(sql);
		if (call.matches())
			return call.replaceFirst("$1()$2");
		Matcher merge = MERGE.matcher(sql);
		if (merge.find() && merge.group(2).contains("?"))
			return typeMergeParameters(connection, sql, merge);
		return sql;
	}

	/**
	 * SELECT ... FROM a x, b y WHERE ... with Oracle's (+) outer joins becomes ANSI: the tables
	 * without (+) first, then each outer-joined table as a LEFT JOIN whose ON clause holds the
	 * conditions that mark it with (+). The other conditions stay in WHERE.
	 */
	static String rewriteOuterJoins(String sql) {
		int from = find(sql, "FROM", 0);
		int where = find(sql, "WHERE", from);
		int tail = find(sql, "ORDER\\s+BY", where);
		if (tail < 0)
			tail = sql.length();

		List<String[]> tables = new ArrayList<String[]>();
		for (String item : split(sql.substring(from + 4, where), ",")) {
			String[] words = item.trim().split("\\s+");
			tables.add(new String[] { item.trim(), words[words.length - 1].toLowerCase() });
		}

		List<String> inner = new ArrayList<String>();
		List<String[]> outer = new ArrayList<String[]>();
		for (String condition : split(sql.substring(where + 5, tail), "AND")) {
			Matcher m = OUTER_COLUMN.matcher(condition);
			if (m.find())
				outer.add(new String[] { m.group(1).toLowerCase(), OUTER_MARK.matcher(condition.trim()).replaceAll("") });
			else
				inner.add(condition.trim());
		}

		StringBuilder out = new StringBuilder(sql.substring(0, from)).append("FROM ");
		Set<String> placed = new LinkedHashSet<String>();
		List<String[]> pending = new ArrayList<String[]>();
		for (String[] table : tables) {
			if (outerConditions(outer, table[1]).isEmpty()) {
				if (!placed.isEmpty())
					out.append(" CROSS JOIN ");
				out.append(table[0]);
				placed.add(table[1]);
			} else
				pending.add(table);
		}
		// Each outer table joins once every other table its conditions name is in place.
		while (!pending.isEmpty()) {
			String[] next = pending.get(0);
			for (String[] table : pending)
				if (placed.containsAll(aliases(outerConditions(outer, table[1]), table[1]))) {
					next = table;
					break;
				}
			pending.remove(next);
			out.append(" LEFT JOIN ").append(next[0]).append(" ON ").append(String.join(" AND ", outerConditions(outer, next[1])));
			placed.add(next[1]);
		}
		if (!inner.isEmpty())
			out.append(" WHERE ").append(String.join(" AND ", inner));
		return out.append(' ').append(sql.substring(tail)).toString();
	}

	private static List<String> outerConditions(List<String[]> outer, String alias) {
		List<String> conditions = new ArrayList<String>();
		for (String[] condition : outer)
			if (condition[0].equals(alias))
				conditions.add(condition[1]);
		return conditions;
	}

	private static Set<String> aliases(List<String> conditions, String self) {
		Set<String> aliases = new LinkedHashSet<String>();
		for (String condition : conditions) {
			Matcher m = ALIAS_REFERENCE.matcher(condition);
			while (m.find())
				aliases.add(m.group(1).toLowerCase());
		}
		aliases.remove(self);
		return aliases;
	}

	/** The first position of the keyword at bracket depth 0 at or after start, or -1. */
	private static int find(String sql, String keyword, int start) {
		Matcher m = Pattern.compile("(?i)\\b" + keyword + "\\b").matcher(sql);
		while (m.find(start)) {
			if (depth(sql, m.start()) == 0)
				return m.start();
			start = m.end();
		}
		return -1;
	}

	private static int depth(String sql, int end) {
		int depth = 0;
		for (int i = 0; i < end; i++)
			if (sql.charAt(i) == '(')
				depth++;
			else if (sql.charAt(i) == ')')
				depth--;
		return depth;
	}

	/** Splits at the separator (a word or a character) where it stands at bracket depth 0. */
	private static List<String> split(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		Matcher m = Pattern.compile(Character.isLetter(separator.charAt(0)) ? "(?i)\\b" + separator + "\\b" : Pattern.quote(separator)).matcher(text);
		int start = 0;
		while (m.find()) {
			if (depth(text, m.start()) == 0) {
				parts.add(text.substring(start, m.start()));
				start = m.end();
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/**
	 * H2 can't type the parameters of MERGE ... USING (SELECT ? a, ? b FROM dual): each one is
	 * cast to the type of the INSERT column in the same position.
	 */
	private static String typeMergeParameters(Connection connection, String sql, Matcher merge) throws SQLException {
		String[] columns = merge.group(3).split(",");
		StringBuilder select = new StringBuilder();
		int column = 0;
		for (String item : split(merge.group(2), ",")) {
			if (select.length() > 0)
				select.append(", ");
			String[] words = item.trim().split("\\s+");
			if (words[0].equals("?"))
				select.append("CAST(? AS ").append(columnType(connection, merge.group(1), columns[column].trim())).append(") ").append(words[words.length - 1]);
			else
				select.append(item.trim());
			column++;
		}
		return sql.substring(0, merge.start(2)) + select + sql.substring(merge.end(2));
	}

	private static String columnType(Connection connection, String table, String column) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		ResultSet rs = meta.getColumns(null, null, table.toUpperCase(), column.toUpperCase());
		try {
			if (!rs.next())
				throw new SQLException("no column " + table + "." + column);
			switch (rs.getInt("DATA_TYPE")) {
			case Types.CLOB:
				return "CLOB";
			case Types.CHAR:
			case Types.VARCHAR:
				return "VARCHAR2(" + rs.getInt("COLUMN_SIZE") + ")";
			default:
				return "NUMBER";
			}
		} finally {
			rs.close();
		}
	}
}
