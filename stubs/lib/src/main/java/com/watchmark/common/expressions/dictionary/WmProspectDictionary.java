/*
 * Stand-in for the expression library's prospect dictionary (the library is not served): the
 * entities, vendors, tables and fields of the dictionary database, read over the connection it is
 * built on. A subclass supplies the KPI lookups that the expression engine resolves through.
 */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmEntityRelation;
import com.watchmark.common.expressions.WmExpDictionary;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmTableExpressionField;
import com.watchmark.common.expressions.exception.WmFieldNotFoundException;
import com.watchmark.common.expressions.kpi.KPINameParser;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class WmProspectDictionary implements WmExpDictionary {
	private static final Logger trace = Logger.getLogger(WmProspectDictionary.class);
	/** The field that tells an entity's vendor. */
	private static final String VENDOR_FIELD = "vendor";

	private static final String FIELD_SQL = "SELECT df.field_id, df.field_type, df.table_column, t.table_name, t.is_time_series, "
			+ "df.field_aggregator, g.frequency_id, df.field_datatype, fctrl.file_type "
			+ "FROM wmd_dict_field df LEFT JOIN wmd_dict_table t ON t.table_id = df.table_id "
			+ "LEFT JOIN wmd_table_group g ON g.table_id = df.table_id "
			+ "LEFT JOIN wm_file_table_map ftm ON ftm.table_id = df.table_id "
			+ "LEFT JOIN wm_file_control fctrl ON fctrl.file_type_id = ftm.file_type_id "
			+ "WHERE df.entity_id = ? AND UPPER(df.field_name) = UPPER(?) AND df.field_type IN ('C', 'F', 'S')";
	private static final String RELATION_SQL = "SELECT parent_entity FROM wmn_entity_map "
			+ "WHERE (parent_entity = ? AND child_entity = ?) OR (parent_entity = ? AND child_entity = ?) ORDER BY distance";

	protected Connection _connection;
	/** The entities by upper-case name. */
	protected Map _entities = new HashMap();
	protected WmVendorFilter vendorFilter;
	protected KPINameParser kpiNameParser;

	private final Map<Integer, WmEntity> entitiesById = new HashMap<Integer, WmEntity>();
	private final Map<String, WmTable> tables = new HashMap<String, WmTable>();
	private int fieldAccesses, dbFieldAccesses;
	private long fieldAccessMillis, dbFieldAccessMillis;

	/** Reads the entities and the vendors. */
	public WmProspectDictionary(Connection connection) throws WmDictionaryException {
		_connection = connection;
		Map<Integer, String> vendors = new HashMap<Integer, String>();
		Map<Integer, List<Integer>> entityVendors = new HashMap<Integer, List<Integer>>();
		try {
			for (Object[] row : query("SELECT entity_id, entity_name FROM wmn_entity")) {
				WmEntity entity = new WmEntity(((Number) row[0]).intValue(), (String) row[1]);
				_entities.put(entity.entityName().toUpperCase(), entity);
				entitiesById.put(entity.entityId(), entity);
			}
			for (Object[] row : query("SELECT vendor_id, vendor_name FROM wm_vendor"))
				vendors.put(((Number) row[0]).intValue(), (String) row[1]);
			for (Object[] row : query("SELECT DISTINCT entity_id, vendor_id FROM wmd_field_def WHERE vendor_id IS NOT NULL")) {
				Integer entityId = ((Number) row[0]).intValue();
				if (!entityVendors.containsKey(entityId))
					entityVendors.put(entityId, new ArrayList<Integer>());
				entityVendors.get(entityId).add(((Number) row[1]).intValue());
			}
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sqlerror", e.getMessage());
		}
		Map<Integer, int[]> filter = new HashMap<Integer, int[]>();
		for (Map.Entry<Integer, List<Integer>> entry : entityVendors.entrySet())
			filter.put(entry.getKey(), entry.getValue().stream().mapToInt(Integer::intValue).toArray());
		vendorFilter = new WmVendorFilter(filter);
		kpiNameParser = new KPINameParser(vendors);
	}

	private List<Object[]> query(String sql, Object... values) throws SQLException {
		PreparedStatement st = _connection.prepareStatement(sql);
		ResultSet rs = null;
		try {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			rs = st.executeQuery();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
			return rows;
		} finally {
			WmSqlUtil.close(rs, st);
		}
	}

	/** The vendor definitions of a vendor-neutral KPI name in the KPI cache, or null. */
	public abstract WmCalcField getKPIGroupField(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException;

	public WmEntity entityFromId(int entityId) {
		return entitiesById.get(entityId);
	}

	public WmEntity findEntity(String entityName) throws WmDictionaryException {
		WmEntity entity = findEntityUnchecked(entityName);
		if (entity == null)
			throw new WmDictionaryException("dictionary.entity.notfound", entityName);
		return entity;
	}

	/** Null for an unknown name; names compare ignoring case. */
	public WmEntity findEntityUnchecked(String entityName) {
		return entityName == null ? null : (WmEntity) _entities.get(entityName.toUpperCase());
	}

	/** 0 for no vendor name; an unknown vendor is an error. */
	public int findVendorId(String vendorName) throws WmDictionaryException {
		Integer vendorId = kpiNameParser.getVendorId(vendorName);
		if (vendorId == null)
			throw new WmDictionaryException("dictionary.vendor.notfound", vendorName);
		return vendorId;
	}

	/**
	 * How the named entity stands to the focal one in wmn_entity_map, the nearest link first; null
	 * when they are not linked.
	 */
	public WmEntityRelation findEntityRelation(WmEntity focal, String entityName) throws WmDictionaryException {
		WmEntity other = findEntityUnchecked(entityName);
		if (other == null)
			return null;
		try {
			List<Object[]> rows = query(RELATION_SQL, other.entityId(), focal.entityId(), focal.entityId(), other.entityId());
			return rows.isEmpty() ? null : new WmEntityRelation(((Number) rows.get(0)[0]).intValue() == other.entityId());
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sqlerror", e.getMessage());
		}
	}

	/** A KPI by name, qualified by a vendor name when one is given; a missing KPI is an error. */
	public WmCalcField findKPIField(WmEntity entity, String fieldName, String vendorName) throws WmDictionaryException {
		String name = vendorName == null ? fieldName : vendorName + "." + fieldName;
		WmCalcField field = findKPIFieldUnchecked(entity, name);
		if (field == null)
			throw new WmFieldNotFoundException(entity, name);
		return field;
	}

	public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException {
		try {
			return getKPIGroupField(entity, fieldName);
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sqlerror", e.getMessage());
		}
	}

	/** Lets the connection go; the dictionary reads nothing more afterwards. */
	public void clearConnection() {
		trace.debug(fieldAccesses + " field lookups in " + fieldAccessMillis + " ms, " + dbFieldAccesses + " from the database in "
				+ dbFieldAccessMillis + " ms");
		_connection = null;
	}

	protected void addField(WmEntity entity, WmField field) {
		entity.addField(field);
	}

	/** The entity's vendor field, or null when the entity has none loaded. */
	protected WmField getVendorIdField(WmEntity entity) {
		return entity.findField(VENDOR_FIELD);
	}

	/**
	 * A counter, table expression or function field of the entity: the one already loaded, or else
	 * the one in the dictionary tables; null when there is none.
	 */
	protected WmField getFieldFromDB(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException {
		WmField loaded = entity.findField(fieldName);
		if (loaded != null && !(loaded instanceof WmCalcField))
			return loaded;
		List<Object[]> rows = query(FIELD_SQL, entity.entityId(), fieldName);
		if (rows.isEmpty())
			return null;
		Object[] row = rows.get(0);
		int fieldId = ((Number) row[0]).intValue();
		String type = (String) row[1];
		String column = (String) row[2];
		String aggregator = (String) row[5];
		WmField field;
		if (type.equals("S"))
			field = getDictFunction(fieldId, fieldName, entity, aggregator);
		else {
			String tableName = (String) row[3];
			WmTable table = findTable(tableName);
			if (table == null) {
				table = new WmTable(tableName, "Y".equals(row[4]), row[6] == null ? 0 : ((Number) row[6]).intValue());
				addTable(table);
			}
			if (type.equals("C")) {
				List<String> fileTypes = new ArrayList<String>();
				for (Object[] fileRow : rows)
					if (fileRow[8] != null)
						fileTypes.add((String) fileRow[8]);
				field = new WmStoredField(fieldName, entity, AggregationType.make(aggregator), table, column, fileTypes);
			} else
				field = new WmTableExpressionField(fieldName, entity, AggregationType.make(aggregator), table, column);
			field.setFieldId(fieldId);
		}
		field.setDataType((String) row[7]);
		return field;
	}

	protected void addDBFieldAccess(long startMillis) {
		dbFieldAccesses++;
		dbFieldAccessMillis += System.currentTimeMillis() - startMillis;
	}

	protected void addFieldAccess(long startMillis) {
		fieldAccesses++;
		fieldAccessMillis += System.currentTimeMillis() - startMillis;
	}

	protected WmTable findTable(String tableName) {
		return tableName == null ? null : tables.get(tableName.toUpperCase());
	}

	protected void addTable(WmTable table) {
		tables.put(String.valueOf(table.tableName()).toUpperCase(), table);
	}

	/** A function field of the dictionary, such as the length of a period. */
	protected WmField getDictFunction(int fieldId, String fieldName, WmEntity entity, String aggregator) throws WmDictionaryException {
		WmField field = new WmField(fieldName, entity, AggregationType.make(aggregator));
		field.setFieldId(fieldId);
		return field;
	}
}
