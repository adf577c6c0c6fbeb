/*
 * Reads and writes KPI cache rows, field dependency rows, UDC definitions, technology and
 * aggregation lookups, and field UUID bindings in Oracle dictionary tables, all through the one
 * JDBC connection given to the constructor. Most statements are prepared lazily on first use and
 * kept in fields for reuse; clearConnection closes and nulls them so later calls prepare them
 * again. insertField writes a field's cache row at once but only queues its dependency rows in a
 * JDBC batch, which reaches the database when clearBatchStatements runs. UDC create, update,
 * rename and delete go through stored procedures or plain statements and keep the UUID table in
 * step. Most failures surface as LocalizedException with a message key, while the UUID helpers
 * mostly throw RuntimeException.
 */
package com.valvalia.kpi.mapping.persistence;

import com.valvalia.kpi.mapping.service.FieldTechnologyData;
import com.valvalia.kpi.mapping.service.KPICacheDictionary;
import com.valvalia.kpi.mapping.service.TechnologyData;
import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.valvalia.util.uuid.impl.RandomKeyGeneratorImpl;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.kpi.KPIParsedName;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessageReader;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.common.util.sql.PreparedStatementWrapper;
import com.watchmark.common.util.sql.WmSqlSimpleQuery;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleClobWriter;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

/**
 * Holds per-instance state: one connection, lazily prepared statements, a dependency batch counter
 * and three lookup caches (technologies, aggregation ids, UDC data source id). Nothing here is
 * synchronized, so concurrent calls on one instance would share the same statement objects and
 * caches.
 */
public class PersistenceManagerImpl implements PersistenceManagerInterface
{
	private static final Logger trace = LogHelper.getLogger(PersistenceManagerImpl.class);

	/**
	 * Supplied by the caller and never closed by this class; every statement below is prepared on
	 * it, and getConnection hands it back out.
	 */
	private final Connection conn;
	/**
	 * Filled by populateTechnologyMap on the first technology lookup and kept for the life of the
	 * instance, keyed by upper-cased technology name; clearConnection does not reset it.
	 */
	private HashMap technologyMap = null;
	/**
	 * Filled by populateAggrTable on the first getAggregationType call, mapping upper-cased
	 * aggregator name to aggregator id string; it also survives clearConnection.
	 */
	private HashMap aggrTypeMap = null;
	/**
	 * -1 means not loaded yet; loadUDCDataSourceId replaces it with the id of a data source
	 * flagged for UDC use and returns the cached value from then on.
	 */
	private int	udcDataSourceId = -1;

	/**
	 * Eight inputs in the order insertField binds them: field id, one-character aggregation id,
	 * KPI name, entity id, vendor id or NULL, vnName, expression, and extended expression CLOB or
	 * NULL.
	 */
	private static String	INSERT_INTO_CACHE_TEMPLATE	= "{ call wm_dictionary.update_kpi_cache(?, ?, ?, ?, ?, ?, ?, ?)}";
	/**
	 * Plain insert queued through a JDBC batch by insertDependency; is_udc is 1 when the parent
	 * field is a UDC, else 0. Duplicate pairs are not filtered before queuing.
	 */
	private static String	MERGE_INTO_FIELD_DEPENDS_TEMPLATE	= "insert into wmd_dict_field_depend (parent_field_id, child_field_id, is_udc) values ( ?, ?, ? )";
	private static String	DELETE_CACHE						= "DELETE FROM wmd_kpi_cache WHERE field_id = ?";
	private static String	DELETE_FIELD_DEPEND					= "DELETE FROM wmd_dict_field_depend WHERE parent_field_id = ?";
	/**
	 * Finds dependency rows where the field is the child; joining wmd_field_def means a dependency
	 * only counts while its parent field still exists in that table.
	 */
	private static String	CHECK_FIELD_DEPEND					= "SELECT wd.Child_Field_ID from wmd_dict_field_depend wd, wmd_field_def wf where wd.Child_Field_ID = ? and wd.Parent_Field_ID = wf.field_ID";
	private static String	CLEAN_KPI_CACHE						= "DELETE FROM wmd_kpi_cache";
	private static String	CLEAN_DICT_FIELD_DEPEND				= "DELETE FROM wmd_dict_field_depend";
	/**
	 * Column order (id, name, type, expression, aggregator, vendor, entity, sbh name, sbh rate) is
	 * the one populateKpiFields reads by index. nvl prefers field_calc_source and falls back to
	 * udc_calc_source. The (+) outer joins keep fields that have no UDC or sbh definition, with
	 * null sbh columns. Rows come with higher entity ids first and, within an entity, E rows
	 * before U rows.
	 */
	private static String	GET_KPI_FIELDS_TEMPLATE				= "SELECT df.field_id, df.field_name, df.field_type,\n" +
																   "       nvl(df.field_calc_source, df.udc_calc_source),\n" +
																   "       df.field_aggregator, df.vendor_id, ent.entity_name,\n" +
																   "       bh.sbh_definition_name, bh.rate sbh_rate\n" +
																   "FROM   wmd_dict_field df, wmn_entity ent, wmd_udc_def ud, wmd_udc_sbh_definition bh \n" +
																   " WHERE  df.field_type IN ('E', 'U') AND df.entity_id = ent.entity_id\n" +
																   "AND df.field_id = ud.field_id(+) AND ud.field_id = bh.field_id(+)\n" +
																   "ORDER BY df.entity_id DESC, df.field_type";
	/**
	 * Same columns, joins and order as GET_KPI_FIELDS_TEMPLATE, restricted to fields that have no
	 * row in wmd_kpi_cache yet.
	 */
	private static String	GET_UNRESOLVED_KPI_FIELDS_TEMPLATE	= "SELECT df.field_id, df.field_name, df.field_type,\n" +
																   "       nvl(df.field_calc_source, df.udc_calc_source),\n" +
																   "       df.field_aggregator, df.vendor_id, ent.entity_name,\n" +
																   "       bh.sbh_definition_name, bh.rate sbh_rate\n" +
																   "FROM   wmd_dict_field df, wmn_entity ent, wmd_udc_def ud, wmd_udc_sbh_definition bh \n" +
																   " WHERE  df.field_id NOT IN (SELECT field_id FROM wmd_kpi_cache) \n" +
																   "AND df.field_type IN ('E', 'U') AND df.entity_id = ent.entity_id\n" +
																   "AND df.field_id = ud.field_id(+) AND ud.field_id = bh.field_id(+)\n" +
																   "ORDER BY df.entity_id DESC, df.field_type";
	/**
	 * Promotes the pending udc_source into calc_source and sets status to 'V'; insertField runs it
	 * for UDC fields only after the cache row has been written.
	 */
	private static String	UPDATE_UDC_DEF						= "UPDATE wmd_udc_def SET calc_source = udc_source, status = 'V' WHERE field_id = ?";
	/**
	 * Stores a new pending udc_source only; calc_source stays as it was until insertField runs
	 * UPDATE_UDC_DEF.
	 */
	private static String	UPDATE_UDC_UDC_DEF					= "UPDATE wmd_udc_def SET udc_source = ? WHERE field_id = ?";
	/**
	 * Case-insensitive substring match of the bound text inside each UDC source, so results are
	 * candidates that mention the text, not a parsed dependency list. Only U rows come back, which
	 * populateKpiFields turns into WmUDCField objects.
	 */
	private static String	FIND_POSSIBLE_DEPENDENT_UDC			= "SELECT df.field_id, df.field_name, df.field_type,\n" +
																   "       df.udc_calc_source,\n" +
																   "       df.field_aggregator, df.vendor_id, ent.entity_name,\n" +
																   "       bh.sbh_definition_name, bh.rate sbh_rate\n" +
																   "FROM   wmd_dict_field df, wmn_entity ent, wmd_udc_def ud, wmd_udc_sbh_definition bh\n" +
																   " WHERE  df.field_type = 'U' AND df.entity_id = ent.entity_id AND INSTR(UPPER(df.udc_calc_source),UPPER(?)) != 0\n" +
																   "AND df.field_id = ud.field_id(+) AND ud.field_id = bh.field_id(+)\n" +
																   "ORDER BY df.entity_id DESC";
	/**
	 * Renames by field id in wmd_dict_name; a clash with the dict_name_unq index is recognised
	 * afterwards by isNameAlreadyInUseException.
	 */
	private static String	RENAME_UDC_FIELD					= "UPDATE wmd_dict_name SET name = ? WHERE field_id = ?";
	/**
	 * SYSDATE stamps the rename on the database side; bound as field id, entity id, old name, new
	 * name.
	 */
	private final String	UPDATE_UDC_RENAME_HISTORY			= "INSERT INTO wmd_udc_renamehist \n( field_id, entity_id, OldName, NewName, TStamp ) \n"
																	+ "VALUES \n( ?, ?, ?, ?, SYSDATE )";
	/**
	 * Inner joins to wmd_udc_def and wmd_field_uuid, so a UDC without a definition row or a UUID
	 * row is left out; the UUID row is matched on field and entity names, not on field id. The
	 * select list order must match the running n++ reads in loadUDCList.
	 */
	private static String	LOAD_UDC_LIST						= "SELECT ent.entity_name, df.field_name,\n" +
																   "       df.udc_calc_source,\n" +
																   "       df.field_aggregator, df.field_datatype, vd.vendor_name,\n" +
																   "       df.field_desc, df.field_header, df.field_header2, ud.complex,\n" +
																   "       bh.sbh_definition_name, bh.rate sbh_rate, u.field_uuid \n" +
																   "FROM   wmd_dict_field df, wmn_entity ent, wm_vendor vd, wmd_udc_def ud, wmd_udc_sbh_definition bh, " +
																   				"wmd_field_uuid u \n" +
																   " WHERE  df.field_type = 'U' AND df.entity_id = ent.entity_id " +
																   "AND vd.vendor_id (+)= df.vendor_id AND ud.field_id = df.field_id AND ud.field_id = bh.field_id(+) \n" +
																   " AND u.field_name = df.field_name AND u.entity_name = ent.entity_name\n " +
																   "ORDER BY ent.entity_name";
	/**
	 * Same nine-column layout as GET_KPI_FIELDS_TEMPLATE, so populateKpiFields can read it, but
	 * limited to U fields.
	 */
	private static String	LOAD_UDC_FIELD_LIST					= "SELECT df.field_id, df.field_name, df.field_type,\n" +
																   "       df.udc_calc_source,\n" +
																   "       df.field_aggregator, df.vendor_id, ent.entity_name,\n" +
																   "       bh.sbh_definition_name, bh.rate sbh_rate \n" +
																   "FROM   wmd_dict_field df, wmn_entity ent, wmd_udc_def ud, wmd_udc_sbh_definition bh\n" +
																   " WHERE  df.field_type = 'U' AND df.entity_id = ent.entity_id\n" +
																   "AND df.field_id = ud.field_id(+) AND ud.field_id = bh.field_id(+)\n" +
																   "ORDER BY df.entity_id DESC";
	/**
	 * Bound as entity id, field name and the aggregation id to exclude. Cache rows are joined to
	 * dictionary fields by field_name, and wmd_kpi_cache_expr holds one row per aggregation type,
	 * so the result lists the other aggregation variants of the same named field on that entity.
	 * Column 16 is the aggregator name read by getUDCCollectionFields.
	 */
	private static String	LOAD_SUMMARY_UDC_LIST	  			=
		"SELECT df.field_id, df.field_name, e.aggr_type, df.field_type,\n" +
		"df.udc_calc_source,\n" +
		"df.field_aggregator, vd.vendor_name,n.entity_name,\n" +
		"df.field_header, df.field_header2, df.field_desc,\n" +
		"df.field_datatype, ud.complex,\n" +
		"bh.sbh_definition_name, bh.rate sbh_rate, aggr.aggr_name\n" +
		"FROM wmd_dict_field df, wmd_kpi_cache o, wmd_kpi_cache_expr e, wmn_entity n\n" +
		",wm_vendor vd,wmd_udc_def ud, wmd_udc_sbh_definition bh, wmd_aggregator_base aggr\n" +
		"WHERE df.field_name = o.field_name\n" +
		"AND e.field_id = o.field_id\n" +
		"AND df.field_id = ud.field_id(+) AND ud.field_id = bh.field_id(+)\n" +
		"AND vd.vendor_id (+)= df.vendor_id\n" +
		"AND n.entity_id = df.entity_id\n" +
		"AND n.entity_id = ?\n" +
		"AND e.aggr_type = aggr.aggr_id\n" +
		"AND df.field_name = ? AND e.aggr_type != ?";

	/**
	 * Returns one row per UDC and technology pair, ordered by entity then name, so a UDC mapped to
	 * several technologies appears once per technology.
	 */
	private static String	LOAD_UDC_FIELD_TECHNOLOGY	= "SELECT ent.entity_name, dn.name, tech.tech_name \n" +
		"FROM wmd_field_def fd, wmd_dict_name dn, wmd_field_tech ft, wmd_technology tech, wmn_entity ent \n" +
		"WHERE fd.field_type = 'U' AND fd.entity_id = ent.entity_id AND fd.field_id = dn.field_id AND \n" +
		"      ft.field_id = fd.field_id AND ft.tech_id = tech.tech_id \n" +
		"ORDER BY ent.entity_name, dn.name";
	private static String	LOAD_TECHNOLOGY				= "SELECT tech_id, tech_name, tech_char, tech_bit, tech_desc FROM wmd_technology";
	/**
	 * One OUT parameter for the new field id followed by fifteen inputs, so JDBC indexes run from
	 * 1 to 16 in createUDC.
	 */
	private static String	CREATE_UDC					= "{ ? = call wm_dictionary.new_udc_f( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) }";
	/**
	 * Twelve inputs bound by updateUDC, starting with the existing field id.
	 */
	private static String	UPDATE_UDC					= "{ call wm_dictionary.update_udc( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) }";
	private static String	DELETE_UDC					= "{ call wm_dictionary.delete_udc( ? ) }";
	/**
	 * Names are upper-cased in SQL so getAggregationType can look them up after upper-casing its
	 * argument.
	 */
	private static String	LOAD_AGGREGATION_TYPE		= "SELECT aggr_id, UPPER(aggr_name) FROM wmd_aggregator_base";
	private static String	LOAD_UDC_DATASOURCE			= "SELECT datasource_id FROM wmd_data_source WHERE datasource_use_udc = 1";
	private static String	LOOKUP_USER_ID				= "SELECT id FROM pm_user WHERE name = ?";
	/**
	 * Upsert keyed by field id and aggregation type: an existing expression is overwritten,
	 * otherwise a row is inserted. Bound as field id, aggregation id, expression CLOB.
	 */
	private static String	MERGE_CACHE_EXPR			= "MERGE INTO wmd_kpi_cache_expr e USING (SELECT ? id ,? aggr,? expr FROM dual) id\n" +
															   "ON (e.field_id = id.id AND e.aggr_type = id.aggr)\n" +
															   "WHEN MATCHED THEN UPDATE SET e.expression = id.expr\n" +
															   "WHEN NOT MATCHED THEN INSERT (field_id, aggr_type, expression) VALUES (id.id, id.aggr, id.expr)";

	/**
	 * Matches entity and field by exact name; lookupFieldDataType reads only the first matching
	 * row.
	 */
	private static String   LOOKUP_FIELD_DATA_TYPE =
		"SELECT f.datatype FROM wmd_field_def f, wmd_dict_name d, wmn_entity e WHERE f.field_id = d.field_id AND   f.entity_id = e.entity_id AND   e.entity_name = ? AND   d.name = ?";

	/**
	 * Vendor error codes compared with SQLException.getErrorCode in deleteUDC; a failure with
	 * either code is reported as an existing dependency rather than a generic delete error.
	 */
	private static final int ORACLE_INTEGRITY_CONSTRAINT = 2292;
	private static final int ORACLE_UNIQUE_CONSTRAINT = 1;

	/**
	 * These statements are prepared on first use and reused across calls; clearConnection closes
	 * and nulls all of them. deleteUDCStatement differs in that deleteUDC closes and nulls it
	 * after every call.
	 */
	private PreparedStatement insertCacheStatement;
	private PreparedStatement deleteCacheStatement;
	private PreparedStatement cleanKpiCacheStatement;
	private PreparedStatement cleanDictFieldDependStatement;
	private PreparedStatement getKpiFieldsStatement;
	private PreparedStatement getUnresolvedKpiFieldsStatement;
	private PreparedStatement updateUdcDefStatement;
	private PreparedStatement updateUdcUdcDefStatement;
	private PreparedStatement findDependentUdcStatement;
	private PreparedStatement mergeFieldDependsStatement;
	private PreparedStatement renameUDCField;
	private PreparedStatement renameUDCHistoryInsert;
	private PreparedStatement loadUDCListStatement;
	private PreparedStatement loadUDCTechListStatement;
	private PreparedStatement loadTechStatement;
	private PreparedStatement loadUDCFieldListStatement;
	/**
	 * The three stored-procedure calls are held in PreparedStatementWrapper; createUDC uses
	 * asCallableStatement to register and read its OUT parameter.
	 */
	private PreparedStatementWrapper createUDCStatement;
	private PreparedStatementWrapper updateUDCStatement;
	private PreparedStatementWrapper deleteUDCStatement;
	private PreparedStatement loadAggrTypeStatement;
	private PreparedStatement loadUDCDataSourceStatement;
	private PreparedStatement lookupUserStatement;
	private PreparedStatement findSummaryUdcStatement;
	private PreparedStatement lookupFieldDataType;

	/**
	 * Only stores the connection; no statement is prepared until a method first needs it.
	 */
	public PersistenceManagerImpl(Connection connection)
	{
		conn = connection;
	}

	/**
	 * Writes the cache row for one field through update_kpi_cache, then for UDCs promotes the
	 * pending source, then on updates removes the field's old dependency rows, and last queues one
	 * dependency row per dependency. Each step throws before the next one if its SQL fails. Queued
	 * dependency rows are written only when clearBatchStatements executes the batch. A null
	 * dependencies array ends the method after the cache, UDC and delete steps.
	 */
	public void insertField(WmCalcField field, KPIParsedName name, String expression,
			WmField[] dependencies, boolean isUpdate, AggregationType newAggregationType, String extendedExpression) throws LocalizedException
	{
		try
		{
			if (insertCacheStatement == null)
				insertCacheStatement = conn.prepareCall(INSERT_INTO_CACHE_TEMPLATE);

			insertCacheStatement.setInt(1, field.getFieldId());
			// The aggregation type's id is a single char, sent as a one-character string.
			insertCacheStatement.setString(2, Character.toString(field.aggregationType().getId()));
			insertCacheStatement.setString(3, name.kpiName);
			insertCacheStatement.setInt(4, field.entity().entityId());
			// Vendor 0 is stored as NULL rather than as 0; populateKpiFields reads a NULL vendor
			// back as 0.
			if (field.getVendor() == 0)
				insertCacheStatement.setNull(5, Types.INTEGER);
			else
				insertCacheStatement.setInt(5, field.getVendor());
			insertCacheStatement.setString(6, name.vnName);
			insertCacheStatement.setString(7, expression);
                        // The extended expression is sent as a temporary CLOB built by getCLOB and
                        // freed after the call executes; a null extended expression binds SQL NULL
                        // instead.
                        CLOB extExpressionClob = null;
                        if (extendedExpression != null) {
                            extExpressionClob = getCLOB(extendedExpression, conn);
                            insertCacheStatement.setClob(8, extExpressionClob);
                        } else
                            insertCacheStatement.setNull(8, Types.CLOB);

			insertCacheStatement.execute();
                        if(extExpressionClob != null)
                            extExpressionClob.freeTemporary();
		}
		catch (SQLException e)
		{
			trace.error(INSERT_INTO_CACHE_TEMPLATE, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}

		// Runs after the cache call, so the definition is marked 'V' only once the cache write has
		// succeeded.
		if (field.isUDC())
		{
			try
			{
				if (updateUdcDefStatement == null)
					updateUdcDefStatement = conn.prepareStatement(UPDATE_UDC_DEF);

				updateUdcDefStatement.setInt(1, field.getFieldId());
				updateUdcDefStatement.execute();
			}
			catch (SQLException e)
			{
				trace.error(UPDATE_UDC_DEF, e);
				throw new LocalizedException("dictionary.sqlerror", e.getMessage());
			}
		}

		if (isUpdate == true)
		{
			// since the field already existed we delete all the existing dependencies on it
			PreparedStatement deleteFieldDependStatement = null;
			try
			{
				// Prepared fresh on each update and closed in the finally block rather than kept
				// in a field.
				deleteFieldDependStatement = conn.prepareStatement(DELETE_FIELD_DEPEND);

				deleteFieldDependStatement.setInt(1, field.getFieldId());
				deleteFieldDependStatement.executeUpdate();
			}
			catch (SQLException e)
			{
				trace.error(DELETE_FIELD_DEPEND, e);
				throw new LocalizedException("dictionary.sqlerror", e.getMessage());
			}
			finally
			{
				WmSqlUtil.close(deleteFieldDependStatement);
			}
		}

		// Null means nothing to record; an empty array reaches the loop and queues nothing.
		if (dependencies == null)
			return;

		for (int i = 0; i < dependencies.length; i++)
		{
			// A group field contributes each of its calc fields as a separate dependency; the
			// group itself is not recorded.
			if (dependencies[i] instanceof WmGroupField)
			{
				WmCalcField[] calcs = ((WmGroupField) dependencies[i]).getFields();
				for (int j = 0; j < calcs.length; j++)
				{
					insertDependency(field, calcs[j]);
				}
			}
			else
				insertDependency(field, dependencies[i]);
		}
	}

	/**
	 * Counts rows queued since the last executeBatch; clearBatchStatements resets it to 0.
	 */
	private int dependencyInsertCount = 0;
	/**
	 * Reaching a multiple of this size only writes a debug line; the queued rows are executed by
	 * clearBatchStatements.
	 */
	private static int DEP_INSERT_BATCH_SIZE = 500;

	/**
	 * Queues, without executing, one dependency row holding the parent field id, the child field
	 * id and whether the parent is a UDC. Example: UDC field 10 depending on field 42 queues (10,
	 * 42, 1); a non-UDC parent would queue (10, 42, 0).
	 */
	private void insertDependency(WmCalcField field, WmField depend) throws LocalizedException
	{
		try
		{
			if (mergeFieldDependsStatement == null)
				mergeFieldDependsStatement = conn.prepareStatement(MERGE_INTO_FIELD_DEPENDS_TEMPLATE);

			mergeFieldDependsStatement.setInt(1, field.getFieldId());
			mergeFieldDependsStatement.setInt(2, depend.getFieldId());
			mergeFieldDependsStatement.setInt(3, field.isUDC() ? 1 : 0);
			mergeFieldDependsStatement.addBatch();
		  dependencyInsertCount++;
		  if ((dependencyInsertCount % DEP_INSERT_BATCH_SIZE) == 0)
		  {
		  	trace.debug("insertDependency() executing batch at: " + dependencyInsertCount);
		  }
		}
		catch (SQLException e)
		{
			trace.error(MERGE_INTO_FIELD_DEPENDS_TEMPLATE, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}
	}

	/**
	 * Builds calc objects from a result set in the nine-column layout of GET_KPI_FIELDS_TEMPLATE:
	 * 'E' rows become WmCalcField, 'U' rows become WmUDCField with the sbh name and rate from
	 * columns 8 and 9, and any other type aborts with a LocalizedException naming entity, field
	 * and type. The caller owns and closes the result set.
	 */
	private ArrayList populateKpiFields(ResultSet rs, KPICacheDictionary dictionary) throws SQLException, LocalizedException
	{
		ArrayList ret = new ArrayList();
		while (rs.next())
		{
			int fieldId = rs.getInt(1);
			String fieldName = rs.getString(2);
			String fieldType = rs.getString(3);
			String expr = rs.getString(4);
			String aggr = rs.getString(5);
			AggregationType aggType = AggregationType.makeByTag(aggr);
			// getInt returns 0 for a NULL vendor_id, matching the 0-means-no-vendor rule
			// insertField applies on the way in.
			int vendorId = rs.getInt(6);
			String entityName = rs.getString(7);
			WmEntity fieldEntity = dictionary.findEntity(entityName);
			// fieldType is used without a null check; every query feeding this method restricts
			// field_type to 'E' or 'U'.
			if (fieldType.equals("E"))
			{
				WmCalcField calc = new WmCalcField(fieldName, fieldEntity, expr, aggType, vendorId);
				calc.setFieldId(fieldId);
				ret.add(calc);
			}
			else if (fieldType.equals("U"))
			{
				String sbhDefinitionName = rs.getString(8);
				String sbhRate = rs.getString(9);
				WmUDCField calc = new WmUDCField(fieldName, fieldEntity, expr, aggType, vendorId,
						sbhDefinitionName, sbhRate);
				calc.setFieldId(fieldId);
				ret.add(calc);
			}
			else
				throw new LocalizedException("dictionary.field.unrecognized type", entityName, fieldName,
						fieldType);
		}
		return ret;
	}

	/**
	 * Executes every dependency insert queued by insertDependency since the last call, then resets
	 * the counter. If no dependency statement has been prepared, nothing runs. Call it before
	 * clearConnection, since closing the statement discards rows still waiting in the batch.
	 */
	public void clearBatchStatements() throws LocalizedException
	{
        trace.debug("clearBatchStatements()");
		try
		{
			if (mergeFieldDependsStatement != null)
			{
	        trace.debug("clearBatchStatements() executing batch at " + dependencyInsertCount);
				mergeFieldDependsStatement.executeBatch();
				dependencyInsertCount = 0;
			}
		}
		catch (SQLException e)
		{
			trace.error("clear batch statements", e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}
	}

	/**
	 * Closes every cached statement and nulls the fields so the next method call prepares them
	 * again on the same connection. The connection itself and the technology, aggregation and data
	 * source caches are left untouched.
	 */
	public void clearConnection()
	{
		WmSqlUtil.close(insertCacheStatement);
		WmSqlUtil.close(deleteCacheStatement);
		WmSqlUtil.close(cleanKpiCacheStatement);
		WmSqlUtil.close(cleanDictFieldDependStatement);
		WmSqlUtil.close(getKpiFieldsStatement);
		WmSqlUtil.close(getUnresolvedKpiFieldsStatement);
		WmSqlUtil.close(updateUdcDefStatement);
		WmSqlUtil.close(updateUdcUdcDefStatement);
		WmSqlUtil.close(mergeFieldDependsStatement);
		WmSqlUtil.close(findDependentUdcStatement);
		WmSqlUtil.close(renameUDCField);
		WmSqlUtil.close(renameUDCHistoryInsert);
		WmSqlUtil.close(loadUDCListStatement);
		WmSqlUtil.close(loadUDCTechListStatement);
		WmSqlUtil.close(loadTechStatement);
		WmSqlUtil.close(loadUDCFieldListStatement);
		WmSqlUtil.close(createUDCStatement);
		WmSqlUtil.close(updateUDCStatement);
		WmSqlUtil.close(deleteUDCStatement);
		WmSqlUtil.close(loadAggrTypeStatement);
		WmSqlUtil.close(loadUDCDataSourceStatement);
		WmSqlUtil.close(lookupUserStatement);
		WmSqlUtil.close(findSummaryUdcStatement);
		WmSqlUtil.close(lookupFieldDataType);

		insertCacheStatement = null;
		deleteCacheStatement = null;
		cleanKpiCacheStatement = null;
		cleanDictFieldDependStatement = null;
		getKpiFieldsStatement = null;
		getUnresolvedKpiFieldsStatement = null;
		updateUdcDefStatement = null;
		updateUdcUdcDefStatement = null;
		mergeFieldDependsStatement = null;
		findDependentUdcStatement = null;
		renameUDCField = null;
		renameUDCHistoryInsert = null;
		loadUDCListStatement = null;
		loadUDCTechListStatement = null;
		loadTechStatement = null;
		loadUDCFieldListStatement = null;
		createUDCStatement = null;
		updateUDCStatement = null;
		deleteUDCStatement = null;
		loadAggrTypeStatement = null;
		loadUDCDataSourceStatement = null;
		lookupUserStatement = null;
		findSummaryUdcStatement = null;
		lookupFieldDataType = null;
	}

	/**
	 * Stops when deleteField reports the field as a child of another field; otherwise deleteField
	 * has already removed the field's parent-side dependency rows and cache row, and the
	 * delete_udc procedure removes the definition. A unique or integrity constraint error from the
	 * procedure maps to the same dependency-exists message; any other SQL error becomes
	 * error_on_delete.
	 */
	public void deleteUDC(int fieldId, String entityName, String fieldName) throws LocalizedException
	{
		// 1 means another existing field depends on this one and nothing has been deleted yet.
		int rows = deleteField(fieldId);
		if (rows == 1)
			throw new LocalizedException("udc.remote.dependency_exists", entityName, fieldName);

		try
		{
			if (deleteUDCStatement == null)
			{
				CallableStatement storedProcedure = conn.prepareCall(DELETE_UDC);
				deleteUDCStatement = new PreparedStatementWrapper(storedProcedure);
			}

			deleteUDCStatement.setInt(1, fieldId);
			deleteUDCStatement.execute();
		}
		catch (SQLException ex)
		{
			if (ex.getErrorCode() == ORACLE_UNIQUE_CONSTRAINT || ex.getErrorCode() == ORACLE_INTEGRITY_CONSTRAINT)
			{
				throw new LocalizedException("udc.remote.dependency_exists", entityName, fieldName);
			}
			else
			{
				// Logs the procedure text with the wrapper's string form and the database message
				// before raising the localized error.
				String message = (deleteUDCStatement == null) ? "" : deleteUDCStatement.toString();
				trace.error(DELETE_UDC + " " + message + ex.getMessage(), ex);
				throw new LocalizedException("udc.remote.error_on_delete", entityName, fieldName);
			}
		}
		finally
		{
			WmSqlUtil.close(deleteUDCStatement);
			// the statement is closed, so it must be prepared again on the next call
			deleteUDCStatement = null;
		}
	}

	/**
	 * Returns 1 without changing anything when the field is a child of an existing field;
	 * otherwise deletes the rows where it is the parent in wmd_dict_field_depend and its
	 * wmd_kpi_cache row, and returns 0. Example: field 42 used by field 10 returns 1; an unused
	 * field 42 returns 0 after both deletes.
	 */
	public int deleteField(int fieldId) throws LocalizedException
	{
		ResultSet rs = null;
		PreparedStatement deleteFieldDependStatement = null;
		PreparedStatement checkFieldDependent = null;
		try
		{
			// first check to see whether the field is depended on (is a child of any other fields)
			checkFieldDependent = conn.prepareStatement(CHECK_FIELD_DEPEND);
			checkFieldDependent.setInt(1, fieldId);
			rs = checkFieldDependent.executeQuery();

			// return (1) if the field is depended on
			if (rs.next())
				return 1;

			// we can delete the fields
			deleteFieldDependStatement = conn.prepareStatement(DELETE_FIELD_DEPEND);
			deleteFieldDependStatement.setInt(1, fieldId);
			deleteFieldDependStatement.execute();

			// Only the cache delete statement is kept in a field; the two dependency statements
			// are prepared and closed on each call.
			if (deleteCacheStatement == null)
				deleteCacheStatement = conn.prepareStatement(DELETE_CACHE);
			deleteCacheStatement.setInt(1, fieldId);
			deleteCacheStatement.execute();
		}
		catch (SQLException e)
		{
			trace.error(DELETE_CACHE, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
			WmSqlUtil.close(checkFieldDependent);
			if (deleteFieldDependStatement != null)
				WmSqlUtil.close(deleteFieldDependStatement);
		}
		return 0;
	}

	/**
	 * Empties wmd_kpi_cache and wmd_dict_field_depend, then loads every E and U field from the
	 * dictionary as calc objects, so the cache can be rebuilt from nothing. Each phase logs its
	 * elapsed milliseconds at debug level. If either clean step fails, the method throws before
	 * loading anything.
	 */
	public ArrayList startSync(KPICacheDictionary dictionary) throws LocalizedException
	{
	     long now = System.currentTimeMillis();

		try
		{
			// No WHERE clause: every cache row goes. No commit is issued here, so when the delete
			// becomes permanent depends on the connection's commit mode.
			if (cleanKpiCacheStatement == null)
				cleanKpiCacheStatement = conn.prepareStatement(CLEAN_KPI_CACHE);
			cleanKpiCacheStatement.execute();
		}
		catch (SQLException e)
		{
			trace.error(CLEAN_KPI_CACHE, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}

		trace.debug("Clean wmd_kpi_cache takes " + (System.currentTimeMillis()-now) + " ms");
		// The timer restarts between phases so each debug line reports only its own step.
		now = System.currentTimeMillis();

		try
		{
			if (cleanDictFieldDependStatement == null)
				cleanDictFieldDependStatement = conn.prepareStatement(CLEAN_DICT_FIELD_DEPEND);
			cleanDictFieldDependStatement.execute();
		}
		catch (SQLException e)
		{
			trace.error(CLEAN_DICT_FIELD_DEPEND, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}

		trace.debug("Clean wmd_dict_field_depend takes " + (System.currentTimeMillis()-now) + " ms");
		now = System.currentTimeMillis();

		ResultSet rs = null;
		try
		{
			if (getKpiFieldsStatement == null)
				getKpiFieldsStatement = conn.prepareStatement(GET_KPI_FIELDS_TEMPLATE);

			// populateKpiFields consumes the whole result set before the finally block closes it.
			rs = getKpiFieldsStatement.executeQuery();
			ArrayList ret = populateKpiFields(rs, dictionary);
			trace.debug("KPI load takes " + (System.currentTimeMillis()-now) + " ms");
			return ret;
		}
		catch (SQLException e)
		{
			trace.error(GET_KPI_FIELDS_TEMPLATE, e);
			throw new LocalizedException("dictionary.sqlerror", e.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	/**
	 * Loads only fields that have no cache row, in the same order and shape as startSync, without
	 * deleting anything first.
	 */
	public ArrayList loadUnresolved(KPICacheDictionary dictionary) throws LocalizedException
	{
	     long now = System.currentTimeMillis();

		ResultSet rs = null;

		try
		{
			try
			{
				if (getUnresolvedKpiFieldsStatement == null)
					getUnresolvedKpiFieldsStatement = conn.prepareStatement(GET_UNRESOLVED_KPI_FIELDS_TEMPLATE);

				rs = getUnresolvedKpiFieldsStatement.executeQuery();
				ArrayList ret = populateKpiFields(rs, dictionary);
				// The isDebugEnabled guard skips building the message when debug logging is off.
				if (trace.isDebugEnabled())
					trace.debug("unresolved KPI load takes " + (System.currentTimeMillis() - now) + " ms");
				return ret;
			}
			catch (SQLException e)
			{
				trace.error(GET_UNRESOLVED_KPI_FIELDS_TEMPLATE, e);
				throw new LocalizedException("dictionary.sqlerror", e.getMessage());
			}
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	public Connection getConnection()
	{
		return conn;
	}

	/**
	 * Finds UDCs whose source contains pattern, ignoring case, and returns them as an array; no
	 * match gives an empty array. Storing into a WmUDCField array holds because
	 * FIND_POSSIBLE_DEPENDENT_UDC returns only U rows, which populateKpiFields builds as
	 * WmUDCField.
	 */
	public WmUDCField[] getDependentUdcFields(String pattern, KPICacheDictionary dictionary) throws LocalizedException
	{
		ResultSet rs = null;

		try
		{
			if (findDependentUdcStatement == null)
				findDependentUdcStatement = conn.prepareStatement(FIND_POSSIBLE_DEPENDENT_UDC);
			findDependentUdcStatement.setString(1, pattern);
			rs = findDependentUdcStatement.executeQuery();

			ArrayList ret = populateKpiFields(rs, dictionary);
			WmUDCField[] fields = new WmUDCField[ret.size()];
			ret.toArray(fields);
			return fields;
		}
		catch (SQLException ex)
		{
			trace.error(FIND_POSSIBLE_DEPENDENT_UDC, ex);
			throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	/**
	 * Lists the other aggregation variants stored in the cache for field's name on entity,
	 * excluding the variant whose aggregation matches field's aggregator name. Each row becomes a
	 * UDCImpExpData whose expression is copied from field rather than read from the database, and
	 * whose aggregator is the aggregator name from column 16.
	 */
	public List getUDCCollectionFields(UDCImpExpData field, WmEntity entity, KPICacheDictionary dictionary)
			throws LocalizedException
	{
		ResultSet rs = null;

		try
		{
			if (findSummaryUdcStatement == null)
				findSummaryUdcStatement = conn.prepareStatement(LOAD_SUMMARY_UDC_LIST);

			// The aggregator name is turned into its one-character id, the form
			// wmd_kpi_cache_expr.aggr_type holds, so the query can exclude that variant.
			String aggregatorId = Character.toString(AggregationType.makeByName(field.getAggregator()).getId());
			findSummaryUdcStatement.setInt(1, entity.entityId());
			findSummaryUdcStatement.setString(2, field.getFieldName());
			findSummaryUdcStatement.setString(3, aggregatorId);
			rs = findSummaryUdcStatement.executeQuery();
			List fieldList = new ArrayList();
			UDCImpExpData fieldItem;
			while (rs.next())
			{
				fieldItem = new UDCImpExpData();
				fieldItem.setEntityName(rs.getString(8));
				fieldItem.setFieldName(rs.getString(2));
				fieldItem.setExpression(field.getExpression());
				fieldItem.setAggregator(rs.getString(16));
				fieldItem.setVendorName(rs.getString(7));
				fieldItem.setFieldDesc(rs.getString(11));
				fieldItem.setHeader1(rs.getString(9));
				fieldItem.setHeader2(rs.getString(10));
				fieldItem.setDataType(rs.getString(12));
				// Only the exact value 'Y' counts as complex; NULL or any other value gives false.
				fieldItem.setComplex(("Y".equals(rs.getString(13))));
				fieldItem.setSbhDefinitionName(rs.getString(14));
				fieldItem.setSbhRate(rs.getString(15));

				fieldList.add(fieldItem);
			}

			return fieldList;
		}
		catch (SQLException ex)
		{
			trace.error(LOAD_SUMMARY_UDC_LIST, ex);
			throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

    /**
     * Saves the new UDC source as pending, then rewrites the cache row through insertField with
     * isUpdate true, which replaces the field's dependency rows and, when field.isUDC() reports
     * true, copies the pending source into calc_source. If the first update fails, insertField is
     * never reached.
     */
    public void updateUDCExpression(WmUDCField field, String udcExpression,
                                    String kpiExpression, WmField[] dependencies, AggregationType newAggregationType, String extendedExpression)
        throws LocalizedException
    {
        try
        {
            if (updateUdcUdcDefStatement ==  null)
                updateUdcUdcDefStatement = conn.prepareStatement(UPDATE_UDC_UDC_DEF);

            updateUdcUdcDefStatement.setString(1,udcExpression);
            updateUdcUdcDefStatement.setInt(2,field.getFieldId());
            updateUdcUdcDefStatement.execute();
        }
        catch (SQLException ex)
        {
            trace.error(UPDATE_UDC_UDC_DEF, ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }

        insertField(
            field,
            new KPIParsedName(field.fieldName()),
            kpiExpression,
            dependencies,
            true,
            newAggregationType,
            extendedExpression);
    }


        /**
         * Rename an existing {@link WmUDCField}.
         * 1 - rename to the new UDC name
         * 2 - add rename history
         * 3 - delete field metadata (deleteField)
         * 4 - insert field as new UDCName (insertField)
         * 5 - rebind the UUID to the new name
         *
         * @param field The {@link WmUDCField} that needs to have its name updated.
         * @param oldName The old name of the {@link WmUDCField} to be renamed.
         * @throws LocalizedException The <samp>dictionary.sqlerror</samp> message to indicate an error occurred while persisting
         * the new UDC name.
         */
     public void renameUDCField(WmUDCField field, String oldName) throws LocalizedException
    {
        try
        {
            if (renameUDCField == null)
                renameUDCField = conn.prepareStatement(RENAME_UDC_FIELD);

            renameUDCField.setString(1, field.fieldName());
            renameUDCField.setInt(2, field.getFieldId());
            renameUDCField.execute();
        }
        catch (SQLException ex)
        {
        	trace.error(RENAME_UDC_FIELD, ex);
        	// The failure is logged first; a dict_name_unq clash is reported as the name already
        	// being in use on that entity, every other error as a generic SQL error.
        	if ( isNameAlreadyInUseException( ex ) ) {
        		throw new LocalizedException( "udc.remote.name_already_in_use", field.entityName(), field.fieldName() );
        	}
        	throw new LocalizedException( "dictionary.sqlerror", ex.getMessage() );
        }

		// History is written only after the rename succeeded, recording field id, entity id, old
		// name and new name.
		try
		{
			if (renameUDCHistoryInsert == null)
				renameUDCHistoryInsert = conn.prepareStatement( UPDATE_UDC_RENAME_HISTORY );
			renameUDCHistoryInsert.setInt( 1, field.getFieldId() );
			renameUDCHistoryInsert.setInt( 2, field.entity().entityId() );
			renameUDCHistoryInsert.setString( 3, oldName );
			renameUDCHistoryInsert.setString( 4, field.fieldName() );
			renameUDCHistoryInsert.execute();
		}
		catch ( SQLException ex )
		{
			trace.error( UPDATE_UDC_RENAME_HISTORY, ex );
			throw new LocalizedException( "dictionary.sqlerror", ex.getMessage() );
		}

		// Clears the field's parent-side dependency rows and cache row when nothing depends on it,
		// as deleteField decides, before the cache row is rebuilt under the new name.
		deleteField(field.getFieldId());

		// Rebuilds the cache row under the new name from the field's current source, as a fresh
		// insert with no dependencies and no extended expression.
		insertField(field, new KPIParsedName(field.fieldName()), field.getSource(), new WmField[0], false, field.aggregationType(),null);

		// Moves the UUID binding from the old name to the new one last, so the UUID table changes
		// only after the rename, history and cache steps have succeeded.
		rebindUUID(conn, field, oldName);
    }

	/**
	 * Exports every UDC that has both a definition row and a UUID row, ordered by entity name,
	 * reading columns with a running index that must stay in step with LOAD_UDC_LIST's select
	 * list. No rows give an empty array.
	 */
	public UDCImpExpData[] loadUDCList(KPICacheDictionary dictionary) throws LocalizedException
	{
		ResultSet rs = null;
		try
		{
			if (loadUDCListStatement == null)
				loadUDCListStatement = conn.prepareStatement(LOAD_UDC_LIST);

			rs = loadUDCListStatement.executeQuery();
			ArrayList ret = new ArrayList();
			while (rs.next())
			{
				UDCImpExpData data = new UDCImpExpData();
				int n = 1;
				data.setEntityName(rs.getString(n++));
				data.setFieldName(rs.getString(n++));
				data.setExpression(rs.getString(n++));
				data.setAggregator(rs.getString(n++));
				data.setDataType(rs.getString(n++));
				data.setVendorName(rs.getString(n++));
				data.setFieldDesc(rs.getString(n++));
				data.setHeader1(rs.getString(n++));
				data.setHeader2(rs.getString(n++));
				data.setComplex(("Y".equals(rs.getString(n++))));
				data.setSbhDefinitionName(rs.getString(n++));
				data.setSbhRate(rs.getString(n++));
				data.setUuid(rs.getString(n++));

				ret.add(data);
			}

			UDCImpExpData[] fields = new UDCImpExpData[ret.size()];
			ret.toArray(fields);
			return fields;
		}
		catch (SQLException ex)
		{
			trace.error(LOAD_UDC_LIST, ex);
			throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	/**
	 * Returns one entity, field and technology triple per row, in the query's entity-then-name
	 * order; no UDC technology rows give an empty array.
	 */
	public FieldTechnologyData[] loadUDCFieldTechnolody() throws LocalizedException{
		ResultSet rs = null;
		try
		{
			if (loadUDCTechListStatement == null)
				loadUDCTechListStatement = conn.prepareStatement(LOAD_UDC_FIELD_TECHNOLOGY);

			rs = loadUDCTechListStatement.executeQuery();
			ArrayList res = new ArrayList();
			while (rs.next())
			{
				FieldTechnologyData data = new FieldTechnologyData();

				data.setEntityName(rs.getString(1));
				data.setFieldName(rs.getString(2));
				data.setTechName(rs.getString(3));

				res.add(data);
			}

			FieldTechnologyData[] data = new FieldTechnologyData[res.size()];
			res.toArray(data);
			return data;
		}
		catch (SQLException ex)
		{
			trace.error(LOAD_UDC_FIELD_TECHNOLOGY, ex);
			throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	// loads the technologies keyed by upper-case name; callers cache the result
	private HashMap populateTechnologyMap() throws LocalizedException
	{
		HashMap ret = new HashMap();
		ResultSet rs = null;
		try
		{
			try
			{
				if (loadTechStatement == null)
					loadTechStatement = conn.prepareStatement(LOAD_TECHNOLOGY);

				rs = loadTechStatement.executeQuery();
				while (rs.next())
				{
					TechnologyData data = new TechnologyData();
					data.setTechId(rs.getInt(1));
					data.setName(rs.getString(2));
					data.setTechChar(rs.getString(3));
					data.setTechBit(rs.getInt(4));
					data.setTechDescription(rs.getString(5));
					// Keys are upper-cased so lookups ignore case; two technologies whose names
					// differ only by case leave the later row in the map.
					ret.put(data.getName().toUpperCase(), data);
				}
				return ret;
			}
			catch (SQLException ex)
			{
				trace.error(LOAD_TECHNOLOGY, ex);
				throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
			}
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

	/**
	 * Case-insensitive lookup that returns -1 for an unknown technology instead of throwing,
	 * unlike getTechMask. The first call loads the whole technology table into technologyMap.
	 */
	public int findTechnologyIdUnchecked(String technology) throws LocalizedException
	{
		if (technologyMap == null)
			technologyMap = populateTechnologyMap();
		TechnologyData techData = (TechnologyData) technologyMap.get(technology.toUpperCase());
		return (techData == null) ? -1 : techData.getTechId();
	}

	/**
	 * Builds a bit mask in which each technology name sets bit techBit-1. Example: technologies
	 * with tech_bit 1 and 3 give 1 | 4 = 5. An unknown name is logged and rejected. Because a
	 * found technology always sets a nonzero bit, the zero-result branch is reached only for an
	 * empty array, which is rejected with the same generic error.
	 */
	private int getTechMask(String[] technologies) throws LocalizedException
	{
		if (technologyMap == null)
			technologyMap = populateTechnologyMap();
		int result = 0;
		for (int i = 0; i < technologies.length; i++)
		{
			TechnologyData techData = (TechnologyData) technologyMap.get(technologies[i].toUpperCase());
			if (techData == null)
			{
				trace.error("No technology found: " + technologies[i]);
				throw new LocalizedException("general.unexpected.error");
			}
			// Java int shifts use only the low five bits of the count, so tech_bit values outside
			// 1 to 32 wrap onto another bit rather than failing.
			result |= 1 << (techData.getTechBit() - 1);
		}
		if (result == 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < technologies.length; i++)
			{
				if (i > 0)
					sb.append(",");
				sb.append(technologies[i]);
			}
			trace.error("Invalid technologyMapping: " + sb.toString());
			throw new LocalizedException("general.unexpected.error");
		}
		return result;
	}

    /**
     * Loads every UDC as a WmUDCField, highest entity id first; the array store holds because
     * LOAD_UDC_FIELD_LIST returns only U rows.
     */
    public WmUDCField[] loadUDCFieldList(KPICacheDictionary dictionary) throws LocalizedException
    {
		ResultSet rs = null;
        try
        {
			if (loadUDCFieldListStatement == null)
				loadUDCFieldListStatement = conn.prepareStatement(LOAD_UDC_FIELD_LIST);

			rs = loadUDCFieldListStatement.executeQuery();
			ArrayList res = populateKpiFields(rs, dictionary);
			WmUDCField[] ret = new WmUDCField[res.size()];
			res.toArray(ret);
			return ret;
        }
        catch (SQLException ex)
        {
            trace.error(LOAD_UDC_FIELD_LIST, ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }
		finally
		{
			WmSqlUtil.close(rs);
		}
    }

	/**
	 * Returns the open result set instead of objects, so the caller must close it. It comes from
	 * the shared loadUDCFieldListStatement, so a later call to loadUDCFieldList or to this method
	 * re-executes that statement, which under JDBC closes the result set handed out earlier.
	 */
	public ResultSet loadUDCFieldResultSet(KPICacheDictionary dictionary) throws LocalizedException
	{
        ResultSet rs = null;
        try
        {
			if (loadUDCFieldListStatement == null)
				loadUDCFieldListStatement = conn.prepareStatement(LOAD_UDC_FIELD_LIST);

			rs = loadUDCFieldListStatement.executeQuery();
			return rs;
        }
        catch (SQLException ex)
        {
            trace.error(LOAD_UDC_FIELD_LIST, ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }
	}

	/**
	 * Reads a data source flagged for UDC use once and caches its id. With no ORDER BY, which row
	 * counts as first is up to the database when several qualify. A missing row throws
	 * udc.remote.datasourceid.notfound, which passes straight through because only SQLException is
	 * caught here.
	 */
	private int loadUDCDataSourceId() throws LocalizedException
	{
		if (udcDataSourceId != -1)
			return udcDataSourceId;

		ResultSet rs = null;
		try
		{
			if (loadUDCDataSourceStatement == null)
				loadUDCDataSourceStatement = conn.prepareStatement(LOAD_UDC_DATASOURCE);

			rs = loadUDCDataSourceStatement.executeQuery();
			if (!rs.next())
				throw new LocalizedException("udc.remote.datasourceid.notfound");

			udcDataSourceId = rs.getInt(1);
			return udcDataSourceId;
		}
		catch (SQLException ex)
		{
			trace.error(LOAD_UDC_DATASOURCE, ex);
			throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
		}
		finally
		{
			WmSqlUtil.close(rs);
		}
	}

    /**
     * Creates a UDC through new_udc_f and returns the new field id, which is also set on field;
     * complexData decides the 'Y' or 'N' flag. Afterwards the UUID is settled: hasUUID adopts a
     * UUID already stored for the entity and name, or fails on a conflicting one; otherwise the
     * given uuid, or a freshly generated one when it is null or empty, is inserted into
     * wmd_field_uuid.
     */
    public int createUDC(WmUDCField field, boolean complexData, int userId, String dataType,
                         String heading1, String heading2, String description, String[] technologies,
                         String uuid)
        throws LocalizedException
    {
        try
        {
            if (createUDCStatement == null)
                createUDCStatement = new PreparedStatementWrapper(conn.prepareCall(CREATE_UDC));

            // The OUT parameter is registered before execute on every call because the statement
            // object is reused between calls.
            createUDCStatement.asCallableStatement().registerOutParameter(1,Types.INTEGER);

            createUDCStatement.setString(2,field.fieldName());
            createUDCStatement.setString(3,field.entityName());
       	    createUDCStatement.setInt(4, loadUDCDataSourceId());
            createUDCStatement.setInt(5,userId);
            createUDCStatement.setString(6,dataType);
            createUDCStatement.setString(7,field.getSource());
            createUDCStatement.setString(8,heading1);
            createUDCStatement.setString(9,heading2);
            createUDCStatement.setString(10,description);
            // Technology names become a bit mask here; an unknown name or an empty list aborts
            // before the procedure runs.
            createUDCStatement.setInt(11,getTechMask(technologies));
            createUDCStatement.setString(12,Character.toString(field.aggregationType().getId()));
            if (complexData == true)
                createUDCStatement.setString(13,"Y");
            else
                createUDCStatement.setString(13,"N");

            // Parameter 14 is bound as NULL on every call of this overload.
            createUDCStatement.setNull(14,Types.VARCHAR);
            // The sbh rate is sent only when a definition name is present; with no name both
            // parameters are NULL even if a rate is set.
            if (field.getSbhDefinitionName() != null)
            {
                createUDCStatement.setString(15, field.getSbhDefinitionName());
                createUDCStatement.setString(16, field.getSbhRate());
            }
            else
            {
                createUDCStatement.setNull(15,Types.VARCHAR);
                createUDCStatement.setNull(16,Types.VARCHAR);
            }

            createUDCStatement.execute();

            // Reads the id returned by new_udc_f through the OUT parameter registered before
            // execute.
            int fieldId = createUDCStatement.asCallableStatement().getInt(1);
            field.setFieldId(fieldId);
            field.setUuid(uuid);
            // hasUUID may replace field's UUID with the stored one, so the null or empty check
            // below sees the final value.
            if ( hasUUID(conn,field) == false ) {
              if ( field.getUuid()==null || field.getUuid().length()==0 ) {
                field.setUuid(generateUUID());
              }
              // storeUUID throws a RuntimeException, which this method's SQLException handler does
              // not catch, if the insert fails or affects other than one row.
              storeUUID(conn,field);
            }
            return fieldId;
        }
        catch (SQLException ex)
        {
            // The null check covers a failure inside prepareCall, when no wrapper has been stored
            // yet.
            trace.error(CREATE_UDC + ((createUDCStatement == null) ? "" : createUDCStatement
                    .toString()), ex);
			// A dict_name_unq violation means the name is taken on that entity; any other SQL
			// error becomes error_on_save.
			if ( isNameAlreadyInUseException( ex ) ) {
				throw new LocalizedException("udc.remote.name_already_in_use", field.entityName(), field.fieldName() );
			}
            throw new LocalizedException("udc.remote.error_on_save", field.entityName(), field.fieldName() );
        }
    }

    /**
     * Same steps as the other createUDC overload, except the complex flag comes from
     * field.isComplex() instead of a parameter.
     */
    public int createUDC(WmUDCField field,
                         int userId, String dataType,
                         String heading1, String heading2,
                         String description, String[] technologies,
                         String uuid)
        throws LocalizedException
    {
        try
        {
            if (createUDCStatement == null)
                createUDCStatement = new PreparedStatementWrapper(conn.prepareCall(CREATE_UDC));

            createUDCStatement.asCallableStatement().registerOutParameter(1,Types.INTEGER);

            createUDCStatement.setString(2,field.fieldName());
            createUDCStatement.setString(3,field.entityName());
       	    createUDCStatement.setInt(4, loadUDCDataSourceId());
            createUDCStatement.setInt(5,userId);
            createUDCStatement.setString(6,dataType);
            createUDCStatement.setString(7,field.getSource());
            createUDCStatement.setString(8,heading1);
            createUDCStatement.setString(9,heading2);
            createUDCStatement.setString(10,description);
            createUDCStatement.setInt(11,getTechMask(technologies));
            createUDCStatement.setString(12,Character.toString(field.aggregationType().getId()));
            createUDCStatement.setString(13, field.isComplex() ? "Y" : "N");

            createUDCStatement.setNull(14,Types.VARCHAR);
            if (field.getSbhDefinitionName() != null)
            {
                createUDCStatement.setString(15, field.getSbhDefinitionName());
                createUDCStatement.setString(16, field.getSbhRate());
            }
            else
            {
                createUDCStatement.setNull(15,Types.VARCHAR);
                createUDCStatement.setNull(16,Types.VARCHAR);
            }

            createUDCStatement.execute();

            int fieldId = createUDCStatement.asCallableStatement().getInt(1);
            field.setFieldId(fieldId);
            field.setUuid(uuid);
            if ( hasUUID(conn,field) == false ) {
              if ( field.getUuid()==null || field.getUuid().length()==0 ) {
                field.setUuid(generateUUID());
              }
              storeUUID(conn,field);
            }

            return fieldId;
        }
        catch (SQLException ex)
        {
            trace.error(CREATE_UDC + ((createUDCStatement == null) ? "" : createUDCStatement
                    .toString()), ex);
			if ( isNameAlreadyInUseException( ex ) ) {
				throw new LocalizedException("udc.remote.name_already_in_use", field.entityName(), field.fieldName() );
			}
            throw new LocalizedException("udc.remote.error_on_save", field.entityName(), field.fieldName() );
        }
    }

    /**
     * Updates an existing UDC by field id through update_udc. The parameter layout follows
     * createUDC without the name, entity, data source and user, and parameter 10 is bound as NULL
     * on every call. No UUID handling happens on update; name clashes map to name_already_in_use,
     * other errors to error_on_save.
     */
    public void updateUDC(WmUDCField field, boolean complexData, int userId, String dataType,
                          String heading1, String heading2, String description, String[] technologies)
        throws LocalizedException
    {
        try
        {
            if (updateUDCStatement == null)
                updateUDCStatement = new PreparedStatementWrapper(conn.prepareCall(UPDATE_UDC));

            updateUDCStatement.setInt(1,field.getFieldId());
            updateUDCStatement.setString(2,dataType);
            updateUDCStatement.setString(3,field.getSource());
            updateUDCStatement.setString(4,heading1);
            updateUDCStatement.setString(5,heading2);
            updateUDCStatement.setString(6,description);
            updateUDCStatement.setInt(7, getTechMask(technologies));
            updateUDCStatement.setString(8,Character.toString(field.aggregationType().getId()));
            if (complexData == true)
                updateUDCStatement.setString(9,"Y");
            else
                updateUDCStatement.setString(9,"N");
            updateUDCStatement.setNull(10,Types.VARCHAR);
            if (field.getSbhDefinitionName() != null)
            {
                updateUDCStatement.setString(11, field.getSbhDefinitionName());
                updateUDCStatement.setString(12, field.getSbhRate());
            }
            else
            {
                updateUDCStatement.setNull(11,Types.VARCHAR);
                updateUDCStatement.setNull(12,Types.VARCHAR);
            }

            updateUDCStatement.execute();
        }
        catch (SQLException ex)
        {
			trace.error(UPDATE_UDC +
			    ((updateUDCStatement == null) ? "" : updateUDCStatement.toString())
			    , ex);
			if ( isNameAlreadyInUseException( ex ) ) {
				throw new LocalizedException("udc.remote.name_already_in_use", field.entityName(), field.fieldName() );
			}
            throw new LocalizedException("udc.remote.error_on_save", field.entityName(), field.fieldName() );
        }
    }

    /**
     * Same steps as the other updateUDC overload, except the complex flag comes from
     * field.isComplex() instead of a parameter.
     */
    public void updateUDC(WmUDCField field,
                          int userId, String dataType,
                          String heading1, String heading2,
                          String description, String[] technologies)
        throws LocalizedException
    {
        try
        {
            if (updateUDCStatement == null)
                updateUDCStatement = new PreparedStatementWrapper(conn.prepareCall(UPDATE_UDC));

            updateUDCStatement.setInt(1,field.getFieldId());
            updateUDCStatement.setString(2,dataType);
            updateUDCStatement.setString(3,field.getSource());
            updateUDCStatement.setString(4,heading1);
            updateUDCStatement.setString(5,heading2);
            updateUDCStatement.setString(6,description);
            updateUDCStatement.setInt(7, getTechMask(technologies));
            updateUDCStatement.setString(8,Character.toString(field.aggregationType().getId()));
            updateUDCStatement.setString(9, field.isComplex() ? "Y" : "N");
            updateUDCStatement.setNull(10,Types.VARCHAR);
            if (field.getSbhDefinitionName() != null)
            {
                updateUDCStatement.setString(11, field.getSbhDefinitionName());
                updateUDCStatement.setString(12, field.getSbhRate());
            }
            else
            {
                updateUDCStatement.setNull(11,Types.VARCHAR);
                updateUDCStatement.setNull(12,Types.VARCHAR);
            }

            updateUDCStatement.execute();
        }
        catch (SQLException ex)
        {
			trace.error(UPDATE_UDC +
			    ((updateUDCStatement == null) ? "" : updateUDCStatement.toString())
			    , ex);
			if ( isNameAlreadyInUseException( ex ) ) {
				throw new LocalizedException("udc.remote.name_already_in_use", field.entityName(), field.fieldName() );
			}
            throw new LocalizedException("udc.remote.error_on_save", field.entityName(), field.fieldName() );
        }
    }

    // loads the aggregation ids keyed by upper-case name; callers cache the result
    private HashMap populateAggrTable() throws LocalizedException
    {
        HashMap ret = new HashMap();
        ResultSet rs = null;

        try
        {
            try
            {
                if (loadAggrTypeStatement == null)
                    loadAggrTypeStatement = conn.prepareStatement(LOAD_AGGREGATION_TYPE);

                rs = loadAggrTypeStatement.executeQuery();
                while (rs.next())
                    ret.put(rs.getString(2),rs.getString(1));
                return ret;
            }
            catch (SQLException ex)
            {
                trace.error(LOAD_AGGREGATION_TYPE,ex);
                throw new LocalizedException("dictionary.sqlerror",ex.getMessage());
            }
        }finally
        {
            WmSqlUtil.close(rs);
        }
    }

    /**
     * Case-insensitive lookup from aggregator name to AggregationType; an unknown name falls back
     * to the id "S" instead of failing. The first call loads the aggregator table into
     * aggrTypeMap.
     */
    public AggregationType getAggregationType(String type)
        throws LocalizedException
    {
        if (aggrTypeMap == null)
            aggrTypeMap = populateAggrTable();
        String ret = (String)aggrTypeMap.get(type.toUpperCase());
        if (ret==null)
            ret = "S";
        return AggregationType.make(ret);
    }

    /**
     * Returns the id of the user with exactly that name; no match is logged and raised as
     * general.unexpected.error, and with several matches the first row returned wins.
     */
    public int lookupUserId(String userName) throws LocalizedException {
        ResultSet rs = null;
        try {
            if (lookupUserStatement == null)
                lookupUserStatement = conn.prepareStatement(LOOKUP_USER_ID);
            lookupUserStatement.setString(1, userName);
            rs = lookupUserStatement.executeQuery();
            if (!rs.next()) {
                trace.error("No user name found: " + userName);
                throw new LocalizedException("general.unexpected.error");
            }
            return rs.getInt(1);
        } catch (SQLException ex) {
            trace.error(LOOKUP_USER_ID, ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }
        finally {
            WmSqlUtil.close(rs);
        }

    }

	/**
	 * Looks up an object's data type from the data dictionary.
	 * @param entityName the entity name of the field being looked up.
	 * @param fieldName the field name being looked up.
	 * @return the field data type read from the data dictionary, or <tt>null</tt> if the field is not found.
	 */
   public String lookupFieldDataType(String entityName, String fieldName) throws LocalizedException {
        String dataType = null;
        ResultSet rs = null;
        try {
            if (lookupFieldDataType == null)
                lookupFieldDataType = conn.prepareStatement(LOOKUP_FIELD_DATA_TYPE);
            lookupFieldDataType.setString(1, entityName);
            lookupFieldDataType.setString(2, fieldName);
            rs = lookupFieldDataType.executeQuery();
            // If several rows match, the first one returned wins.
            if (rs.next()) {
                dataType = rs.getString(1);
            }
            if (trace.isDebugEnabled()) trace.debug("lookupFieldDataType(" + entityName +
                ", " + fieldName + ") : " + dataType);
        } catch (SQLException ex) {
        	trace.error(ex.toString(), ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }
        finally {
            WmSqlUtil.close(rs);
        }
        return dataType;
    }
    /**
     * Runs the parameterless dict_analyze procedure through runproc, which times it and maps
     * failures to dictionary.sqlerror.
     */
    public void analyzeDictionary() throws LocalizedException
    {
        String sql = "{ call wm_dictionary.dict_analyze }";
        runproc(sql, "Analyze dictionary");
    }

    /**
     * Runs the parameterless cache_analyze procedure through runproc in the same way.
     */
    public void analyzeCache() throws LocalizedException
    {
        String sql = "{ call wm_dictionary.cache_analyze }";
        runproc(sql, "Analyze cache");
    }

    /**
     * Prepares, runs and closes one parameterless call, then logs the elapsed time in whole
     * seconds at info level. Integer division truncates: 1999 ms logs as 1sec, and anything under
     * a second logs as 0sec. A failure is logged with the SQL and rethrown as dictionary.sqlerror.
     */
    public void runproc(String sql, String name) throws LocalizedException
    {
        long start = System.currentTimeMillis();
        CallableStatement st = null;
        try
        {
            st = conn.prepareCall(sql);
            st.execute();
        }
        catch (SQLException ex)
        {
            trace.error(sql,ex);
            throw new LocalizedException("dictionary.sqlerror",ex.getMessage());
        }finally
        {
            WmSqlUtil.close(st);
        }
        long spent = (System.currentTimeMillis()-start) / 1000;
        trace.info(name + ": " + spent + "sec");
    }

    /**
     * Adds one localized loadmap.no.mapping.found message to msgs for each column of a time-series
     * table whose table:column pair, compared upper-case, has no lc_loadmap entry; tables listed
     * in wmd_summary_table are skipped. Example: table T with column C and no 'T:C' load map row
     * adds one message.
     */
    public void validateTrafficColumns(ArrayList msgs) throws LocalizedException
    {
        String sql =
            "SELECT t.table_name, c.col_name \n" +
			"FROM wmd_dict_table t, wmd_col_def c \n" +
			"WHERE c.table_id = t.table_id AND t.is_time_series = 'Y' \n" +
			"AND UPPER(t.table_name || ':' || c.col_name) NOT IN (\n" +
			"SELECT UPPER(tabname || ':' || colname) FROM lc_loadmap) \n" +
			"AND t.table_id NOT IN (SELECT table_id FROM wmd_summary_table) ORDER BY t.table_name\n";
        loadCols(sql,msgs);
    }

    /**
     * Runs a query returning table name and column name and formats each row into a message
     * appended to msgs. The args array can be reused because each message is built before the next
     * row overwrites it.
     */
    private void loadCols(String sql, ArrayList msgs) throws LocalizedException
    {
        PreparedStatement s = null;
        ResultSet rs = null;
        String[] args = new String[2];
        try
        {
            s = conn.prepareStatement(sql);
            rs = s.executeQuery();
            while(rs.next())
            {
                args[0] = rs.getString(1);
                args[1] = rs.getString(2);
                String msg = LocalizedMessageReader.getMessage("loadmap.no.mapping.found",args);
                msgs.add(msg);
            }
        }
        catch (SQLException ex)
        {
            trace.error(sql,ex);
            throw new LocalizedException("dictionary.sqlerror",ex.getMessage());
        }finally
        {
            WmSqlUtil.close(s,rs);
        }
    }

    /**
     * Same check as validateTrafficColumns for non-time-series tables, without the summary-table
     * exclusion.
     */
    public void validateNCColumns(ArrayList msgs) throws LocalizedException
    {
        String sql =
            "SELECT t.table_name, c.col_name \n" +
			"FROM wmd_dict_table t, wmd_col_def c \n" +
			"WHERE c.table_id = t.table_id AND t.is_time_series = 'N' \n" +
			"AND UPPER(t.table_name || ':' || c.col_name) NOT IN (\n" +
			"SELECT UPPER(tabname || ':' || colname) FROM lc_loadmap) ORDER BY t.table_name\n";
            loadCols(sql,msgs);
    }

    /**
     * Creates an Oracle temporary CLOB through DBMS_LOB.CREATETEMPORARY with caching on, writes
     * data into it and returns it. The caller owns the CLOB and must call freeTemporary after use,
     * as insertField and updateAggegates do. Any failure frees the partly built CLOB and is
     * rethrown as SQLException carrying the original cause.
     */
    private static CLOB getCLOB(final String data, final Connection conn) throws SQLException {
        CLOB tempClob = null;
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall("{ call DBMS_LOB.CREATETEMPORARY(?, TRUE)}");
            stmt.registerOutParameter(1, Types.CLOB);
            stmt.execute();
            tempClob = (CLOB) stmt.getObject(1);
            final OracleClobWriter tempClobWriter = new OracleClobWriter(tempClob);
            tempClobWriter.write(data);
            tempClobWriter.flush();
            tempClobWriter.close();
        }
        catch (final Exception exp) {
            if (tempClob != null)
                tempClob.freeTemporary();
            throw new SQLException(exp.getMessage(), exp);
        }
        finally {
            if (stmt != null) {
                try {
                    // Errors while closing the call statement are ignored so they do not replace
                    // the result or the original failure.
                    stmt.close();
                }
                catch (final Throwable t) {}
            }
        }
        return tempClob;
    }

    /**
     * Upserts one wmd_kpi_cache_expr row per field, keyed by field id and aggregation id, with the
     * field's source sent as a temporary CLOB. Each row executes at once rather than in a batch,
     * so rows before a failure have already been written.
     */
    public void updateAggegates(final WmCalcField[] fields) throws LocalizedException {
        PreparedStatement st = null;
        int i = 0;
        try {
            st = conn.prepareStatement(MERGE_CACHE_EXPR);
            for (i = 0; i < fields.length; ++i) {
                final CLOB clob = getCLOB(fields[i].getSource(), conn);
                st.setInt(1, fields[i].getFieldId());
                st.setString(2, Character.toString(fields[i].aggregationType().getId()));
                st.setClob(3, clob);
                st.execute();
                clob.freeTemporary();
            }
        }
        catch (SQLException ex) {
            // i names the field being processed when the error occurred; the fallback text "batch"
            // appears only when i is not below the array length, as with an empty array.
            trace.error("Failed to process " + ((i < fields.length) ? fields[i].fieldName() : "batch") + ": " + ex.getMessage());
            trace.error(MERGE_CACHE_EXPR, ex);
            throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
        }
        finally {
            WmSqlUtil.close(st);
        }
    }

	/**
	 * <p>Determine if a UUID is stored for the field's
	 * {@link com.watchmark.common.expressions.WmEntity} and
	 * {@link com.watchmark.common.expressions.WmField} names. If so, the stored UUID
	 * is set on the field.</p>
	 *
	 * @param c the connection to query with.
	 * @param field the UDC field to check.
	 * @return <tt>true</tt> if the field has a UUID, <tt>false</tt> otherwise.
	 */
    private boolean hasUUID(Connection c, WmUDCField field) {
      boolean hasUUID = false;
      PreparedStatement st = null;
      ResultSet rs = null;
      String sql = "SELECT field_uuid FROM wmd_field_uuid WHERE entity_name = ? AND field_name = ?";
      try {
          st = c.prepareStatement(sql);
          st.setString(1, field.entityName());
          st.setString(2, field.fieldName());
          rs = st.executeQuery();
          if (rs.next()) {
            String uuid = rs.getString(1);
            // When a row exists, a null or blank UUID on the field takes the stored one, the blank
            // case with a warning; a different non-blank UUID throws a RuntimeException; an equal
            // one is kept. This comparison is case-sensitive.
            if ( field.getUuid()!=null ) {
              if ("".equals(field.getUuid().trim())) {
                String warnMessage = "Attempting to load UDC " + field.fieldName() +
                    " without a UUID. However the UUID " + uuid +
                    " already exists for this UDC. Rebinding UDC with the existing UUID.";
                trace.warn(warnMessage);
              } else if (false == field.getUuid().equals(uuid) ) {
                String exceptionText = "hasUUID() consistency error, UDC " + field.fieldName() +
                    " already exists and has UUID " +  field.getUuid() + " which does not match ";
                trace.error(exceptionText);
                throw new RuntimeException(exceptionText);
              }
            }
            field.setUuid(uuid);
            trace.debug("hasUUID() field: "
                + field.fieldName()
                + " has UUID: " + field.getUuid());
            hasUUID = true;
          }
      } catch (SQLException e) {
        // SQL errors are wrapped in RuntimeException, so the SQLException handlers in createUDC do
        // not see them.
        throw new RuntimeException("could not check UUID: " + sql, e);
      } finally {
        WmSqlUtil.close(rs,st);
      }
      return hasUUID;
    }

    /**
     * Delegates to RandomKeyGeneratorImpl, creating a new generator instance on each call.
     */
    private String generateUUID() {
      return new RandomKeyGeneratorImpl().generateUUID();
    }

    /**
     * Attempts to determine if the uuid specified
     * is already present in the field UUID table.
     *
     * @param c A valid {@link java.sql.Connection}.
     * @param uuid The uuid that will be searched for.
     * @throws IllegalArgumentException if the specified <tt>uuid</tt> is null or an empty String.
     * @throws RuntimeException if the specified <tt>uuid</tt> is already assigned
     * to another entity field.
     */
    protected void assertUUIDNotUsed( final Connection c, final String uuid ) {
		if ( uuid == null ) {
			throw new IllegalArgumentException( "the specified uuid cannot be null" );
		} else if ( uuid.length() == 0 ) {
			throw new IllegalArgumentException( "the specified uuid cannot be empty" );
		}
		// The UUID is upper-cased and each single quote is doubled before the value is placed
		// inside the string literal, so a quote in the value stays part of the literal.
		final WmSqlSimpleQuery query =
			new WmSqlSimpleQuery("SELECT entity_name || '!' || field_name FROM wmd_field_uuid WHERE field_uuid = '"
									  + uuid.toUpperCase().replace("'", "''")
									  + "'");
		final String found = query.executeForString( c );
		// Any non-empty result, formatted as entity!field, means the UUID is already taken.
		if ( found != null && found.length() > 0 ) {
			throw new RuntimeException( "uuid " + uuid + " is already used by field " + found );
		}
    }

    /**
     * Checks an imported UUID against wmd_field_uuid and returns an error text, or null when both
     * checks pass; a null UUID skips both. The first check fails when the UUID, matched ignoring
     * case, belongs to another entity or field; the second fails when the target field already
     * holds a different UUID. Example: importing u for A.x fails if u is bound to B.y, or if A.x
     * is bound to v, not u.
     */
    public String validateUUID(String entityName, String fieldName, String UUID) {
         String errorString = null;
      if ( UUID == null ) {
         return errorString;
      }
      
      String currentFieldName = null;
         String currentEntity = null;
      String sql = "SELECT entity_name, field_name FROM wmd_field_uuid WHERE upper(field_uuid) = upper(?)";
         PreparedStatement ps = null;
         ResultSet rs = null;

         try {
             ps = conn.prepareStatement(sql);
             ps.setString(1, UUID);

             rs = ps.executeQuery();
             if (rs.next()) {
                currentEntity = rs.getString(1);
                currentFieldName = rs.getString(2);
             
                // Entity and field names are compared case-sensitively here, while the UUID match
                // ignores case.
                if ( !currentEntity.equals(entityName) || !currentFieldName.equals(fieldName) ) {
               errorString = "import failed as UUID " + UUID + " is already assigned to field " + currentEntity + "." + currentFieldName;
               trace.error("validateUUID() " + errorString);
            }
             }
         } catch (Exception e) {
      	trace.error("validateUUID() error executing: " + sql, e);
         	throw new RuntimeException("could not validate UUID using: " + sql, e);
         } finally {
             WmSqlUtil.close(ps, rs);
         }
         // The second query runs only when the first found no conflict.
         if ( errorString != null ) {
      return errorString;
    }
      
      sql = "SELECT field_uuid FROM wmd_field_uuid WHERE entity_name = ? and field_name = ?";
         ps = null;
         rs = null;

         try {
             ps = conn.prepareStatement(sql);
             ps.setString(1, entityName);
             ps.setString(2, fieldName);

             rs = ps.executeQuery();
             if (rs.next()) {
                String currentUUID = rs.getString(1);
               if ( !UUID.equalsIgnoreCase(currentUUID) ) {
                  errorString = "import failed as field " + entityName + "." + fieldName + " already has UUID " + currentUUID + " assigned";
                  trace.error("validateUUID() " + errorString);
               }
             }
         } catch (Exception e) {
      	trace.error("validateUUID() error executing: " + sql, e);
         	throw new RuntimeException("could not validate UUID using: " + sql, e);
         } finally {
             WmSqlUtil.close(ps, rs);
         }
      return errorString;
    }

    /**
     * Inserts the name-to-UUID binding for the field's entity and name; exactly one row must be
     * inserted, and any other count or any exception becomes a RuntimeException.
     */
    private void storeUUID(Connection c, WmUDCField field){
        PreparedStatement st = null;
          trace.info("storeUUID() field: " + field.fieldName() + " uuid " + field.getUuid());
        String sql = "INSERT INTO wmd_field_uuid ( field_name, entity_name, field_uuid ) VALUES ( ?, ?, ? )";
        int insertedRows = 0;
        try {
              st = c.prepareStatement(sql);
              st.setString(1, field.fieldName());
              st.setString(2, field.entityName());
              st.setString(3, field.getUuid());
              insertedRows = st.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("could not insert UUID: " + sql, e);
        } finally {
            WmSqlUtil.close(st);
        }

        if (insertedRows != 1) {
            throw new RuntimeException("Insert UUID statement did not insert one row ("
                  + insertedRows + "): " + sql);
    }
      }

	  /**
	   * Moves the UUID binding from oldName to the field's current name on the same entity. Any
	   * exception is reported as name_already_in_use_deleted; an update touching other than
	   * exactly one row, such as none when no binding exists under oldName, throws a
	   * RuntimeException.
	   */
	  private void rebindUUID(Connection c, WmUDCField field, String oldName) throws LocalizedException{
		  	PreparedStatement st = null;
			String sql = "UPDATE wmd_field_uuid SET field_name = ? WHERE entity_name = ? AND field_name = ?";
			int updatedRows = 0;
			try {
				st = c.prepareStatement(sql);
				st.setString(1, field.fieldName());
				st.setString(2, field.entityName());
				st.setString(3, oldName);
				updatedRows = st.executeUpdate();
			} catch (Exception e) {
				trace.error("could not rebind UUID: " + sql);
				throw new LocalizedException("udc.remote.name_already_in_use_deleted", field.entityName(), field.fieldName() );
			} finally {
				WmSqlUtil.close(st);
			}
			if (updatedRows != 1) {
				throw new RuntimeException("Update UUID statement did not update 1 row ("
					+ updatedRows + "): " + sql);
			}

	}

	/**
	 * <p>Determines if the specified {@link SQLException} was thrown because
	 * of a violation of the <tt>dict_name_unq</tt> index in the database.</p>
	 * @param sqle the exception to inspect.
	 * @return <tt>true</tt> if the <tt>dict_name_unq</tt> criteria has been
	 * violated, <tt>false</tt> otherwise.
	 */
    private boolean isNameAlreadyInUseException( final SQLException sqle ) {
	    // A null exception, or one whose message is null or empty, counts as no name clash.
	    if (sqle == null || sqle.getMessage() == null || sqle.getMessage().length() == 0) {
		    return false;
	    }
	    // Case-insensitive whole-word search for the index name anywhere in the message; the
	    // pattern is compiled again on each call.
	    final Pattern pattern = Pattern.compile( "\\bDICT_NAME_UNQ\\b", Pattern.CASE_INSENSITIVE );
	    return pattern.matcher( sqle.getMessage() ).find();
    }	
}
