/*
 * Part of the Oracle database stand-in: the wm_dictionary package's procedures, registered as
 * H2 aliases in schema WM_DICTIONARY (standin/oracle.sql). Each does on the dictionary tables what
 * the service's calls and their comments say.
 */
package standin.oracle;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class WmDictionaryProcedures {
	private WmDictionaryProcedures() {
	}

	/**
	 * Writes the field's row of wmd_kpi_cache, replacing an earlier one, and its extended
	 * expression, when given, as the expression of its aggregation in wmd_kpi_cache_expr.
	 */
	public static void updateKpiCache(Connection c, Integer fieldId, String aggregationId, String kpiName, Integer entityId,
			Integer vendorId, String vnName, String expression, Clob extendedExpression) throws SQLException {
		update(c, "DELETE FROM wmd_kpi_cache WHERE field_id = ?", fieldId);
		update(c, "INSERT INTO wmd_kpi_cache (field_id, field_name, vn_field_name, vendor_id, entity_id, expression) VALUES (?, ?, ?, ?, ?, ?)",
				fieldId, kpiName, vnName, vendorId, entityId, expression);
		if (extendedExpression == null)
			return;
		update(c, "DELETE FROM wmd_kpi_cache_expr WHERE field_id = ? AND aggr_type = ?", fieldId, aggregationId);
		update(c, "INSERT INTO wmd_kpi_cache_expr (field_id, aggr_type, expression) VALUES (?, ?, ?)", fieldId, aggregationId,
				extendedExpression.getSubString(1, (int) extendedExpression.length()));
	}

	/**
	 * Creates a UDC: its field definition in the UDC field group, its name (unique in its entity
	 * through DICT_NAME_UNQ), its UDC definition with status N (not yet compiled), a technology row
	 * for each bit of the mask and its busy-hour definition when named. Returns the new field id.
	 * The data source and user ids are taken as the callers give them; no table keeps them.
	 */
	public static int newUdcF(Connection c, String fieldName, String entityName, Integer dataSourceId, Integer userId, String dataType,
			String source, String heading1, String heading2, String description, Integer technologyMask, String aggregationId,
			String complex, String reserved, String sbhDefinitionName, String sbhRate) throws SQLException {
		Integer entityId = queryInt(c, "SELECT entity_id FROM wmn_entity WHERE entity_name = ?", entityName);
		if (entityId == null)
			throw new SQLException("no entity " + entityName);
		int fieldId = queryInt(c, "SELECT NVL(MAX(field_id), 0) + 1 FROM wmd_field_def");
		update(c, "INSERT INTO wmd_field_def (field_id, entity_id, field_type, field_group_id) "
				+ "SELECT ?, ?, 'U', field_group_id FROM wmd_field_group WHERE field_group_short = 'UDC'", fieldId, entityId);
		update(c, "INSERT INTO wmd_dict_name (field_id, entity_id, name) VALUES (?, ?, ?)", fieldId, entityId, fieldName);
		update(c, "INSERT INTO wmd_udc_def (field_id) VALUES (?)", fieldId);
		updateUdc(c, fieldId, dataType, source, heading1, heading2, description, technologyMask, aggregationId, complex, reserved,
				sbhDefinitionName, sbhRate);
		return fieldId;
	}

	/**
	 * Rewrites a UDC's definition, technologies and busy-hour definition; its status goes back to
	 * N until it is compiled again.
	 */
	public static void updateUdc(Connection c, Integer fieldId, String dataType, String source, String heading1, String heading2,
			String description, Integer technologyMask, String aggregationId, String complex, String reserved,
			String sbhDefinitionName, String sbhRate) throws SQLException {
		update(c, "UPDATE wmd_field_def SET datatype = ?, field_desc = ?, field_header = ?, field_header2 = ?, "
				+ "field_aggregator = (SELECT aggr_name FROM wmd_aggregator_base WHERE aggr_id = ?) WHERE field_id = ?",
				dataType, description, heading1, heading2, aggregationId, fieldId);
		update(c, "UPDATE wmd_udc_def SET udc_source = ?, complex = ?, status = 'N' WHERE field_id = ?", source, complex, fieldId);
		update(c, "DELETE FROM wmd_field_tech WHERE field_id = ?", fieldId);
		PreparedStatement st = prepare(c, "SELECT tech_id, tech_bit FROM wmd_technology");
		try {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if ((technologyMask & (1 << (rs.getInt(2) - 1))) != 0)
					update(c, "INSERT INTO wmd_field_tech (field_id, tech_id) VALUES (?, ?)", fieldId, rs.getInt(1));
		} finally {
			st.close();
		}
		update(c, "DELETE FROM wmd_udc_sbh_definition WHERE field_id = ?", fieldId);
		if (sbhDefinitionName != null)
			update(c, "INSERT INTO wmd_udc_sbh_definition (field_id, sbh_definition_name, rate) VALUES (?, ?, ?)", fieldId,
					sbhDefinitionName, sbhRate);
	}

	/** Removes a UDC's rows; its UUID stays bound to its entity and name. */
	public static void deleteUdc(Connection c, Integer fieldId) throws SQLException {
		for (String table : new String[] { "wmd_kpi_cache_expr", "wmd_field_tech", "wmd_udc_sbh_definition", "wmd_udc_def",
				"wmd_dict_name", "wmd_field_def" })
			update(c, "DELETE FROM " + table + " WHERE field_id = ?", fieldId);
	}

	/** Gathers the optimizer statistics. */
	public static void analyze(Connection c) throws SQLException {
		update(c, "ANALYZE");
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st;
	}

	private static int update(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement st = prepare(c, sql, values);
		try {
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	private static Integer queryInt(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement st = prepare(c, sql, values);
		try {
			ResultSet rs = st.executeQuery();
			return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
		} finally {
			st.close();
		}
	}
}
