/*
 * Resolves field names for the expression engine by checking in-memory maps of unresolved KPI
 * fields first and then SQL lookups in the KPI cache, field dictionary and provisioned-KPI tables.
 * Database hits become WmCalcField, WmUDCField, WmGroupField or WmStoredField objects attached to
 * their WmEntity. Callers register fields with addUnresolvedField, and findKPIFieldUnchecked and
 * findKPIGroupFieldUnchecked reach the database after a map miss only when lookupCache is set.
 * Non-null results of findFieldUnchecked, findKPIFieldUnchecked and findKPIGroupFieldUnchecked are
 * recorded in references, and map hits also in unresolvedReferences, so resetDependencies and
 * resetUnresolvedReferences can drain them after a parse. preloadCounters bulk-loads stored, table
 * expression and function fields.
 */
package com.valvalia.kpi.mapping.service;

import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmTableExpressionField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.WmUnresolvedKpiField;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.exception.WmFieldNotFoundException;
import com.watchmark.common.expressions.kpi.KPIParsedName;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The KPICacheDictionary is a subclass of the WmProspectDictionary that
 * is used to support the expression engine's extensibility to the KPI cache.
 * DO NOT BE CONFUSED BETWEEN KPI Cache FIELDS AND CACHED CalcFields.  KPI Cache
 * fields are read from the wmd_kpi_cache table and are only used by the resolver
 * and parser internally when the names of the fields are encountered.<br><br>
 *
 * The KPICacheDictionary extends the behavior of the WmProspectDictionary with caching
 * unresolved fields.  Part of the resolution of WmUnresolvedFields is to add them
 * to a KPICacheDictionary and reparse the expressions.<br><br>
 *
 * The fields referenced during parsing are tracked so they can be collected
 * with resetDependencies and resetUnresolvedReferences.
 */
public class KPICacheDictionary
		extends WmProspectDictionary
{
	private static final Logger _logger = LogHelper.getLogger(KPICacheDictionary.class);

	/**
	 *  used to merge multiple vendor definitions for a single best field.
	 */
	private final HashMap unresolvedFieldMap = new HashMap();
	/**
	 *  used to merge alternate calculations to each vendor, keyed by the
	 *  upper cased ENTITY.VNNAME.
	 */
	private final HashMap unresolvedGroupFieldMap = new HashMap();
	/**
	 * Fields served from the two in-memory unresolved maps since the last drain; emptied by
	 * resetUnresolvedReferences and resetReferences.
	 */
	private HashSet unresolvedReferences = new HashSet();
	/**
	 * Non-null fields returned by findFieldUnchecked, findKPIFieldUnchecked and
	 * findKPIGroupFieldUnchecked since the last drain; a HashSet, so a field hit twice is kept
	 * once as far as its equals and hashCode allow.
	 */
	private HashSet references = new HashSet();

	/**
	 * When false, findKPIFieldUnchecked and findKPIGroupFieldUnchecked return null after a miss in
	 * the in-memory maps instead of querying the database; findFieldUnchecked does not check this
	 * flag.
	 */
	private final boolean lookupCache;

	/**
	 * Create a KPICacheDictionary to use to resolve ambiguities for
	 * a specifc prospect.   The default behavior will use the persistent
	 * cache (active database) to fill in any fields that are unresolved.
	 */
	public KPICacheDictionary(Connection connection) throws WmDictionaryException
	{
		super(connection);
		lookupCache = true;
	}

	/**
	 * Create a KPICacheDictionary to use to resolve ambiguities for
	 * a specifc prospect.
	 *
	 * @param lookupCache If true, this Dictionary will use the database
	 * to resolve persistent KPI fields, otherwise field must be entirely
	 * found in memory.
	 */
	public KPICacheDictionary(Connection connection, boolean lookupCache) throws WmDictionaryException
	{
		super(connection);
		this.lookupCache = lookupCache;
	}


	public boolean isParsed()
	{
		return false;
	}

	/**
	 * Builds one calc field per matching KPI cache row, matched on vn_field_name, and returns a
	 * lone vendor-0 field directly or otherwise a WmGroupField over all kept rows. Returns null
	 * when no row survives the vendor filter; SQL errors propagate to the caller.
	 */
	public WmCalcField getKPIGroupField(WmEntity entity, String fieldName)
		throws SQLException, WmDictionaryException
	{
		PreparedStatement _kpiCacheSelect = null;

		// NULLS LAST puts rows with a null vendor_id at the end, and getInt reads a null as 0. The
		// (+) outer joins keep rows that have no UDC or sbh definition, leaving those columns
		// null.
		_kpiCacheSelect =
			_connection.prepareStatement(
				"SELECT c.field_name, c.vendor_id, c.expression, df.field_type, df.datatype, df.field_aggregator, "+
	        "       df.field_id, bh.sbh_definition_name, bh.rate sbh_rate, fg.field_group_short "+
	        "FROM wmd_kpi_cache c, wmd_field_def df, wmd_udc_def ud, "+
	        "     wmd_udc_sbh_definition bh, wmd_field_group fg "+
         	"WHERE c.entity_id = ? "+
	        "  AND UPPER(c.vn_field_name) = UPPER(?) "+
				"  AND c.field_id = df.field_id "+
				"  AND fg.field_group_id = df.field_group_id "+
				"  AND df.field_id = ud.field_id(+) "+
				"  AND ud.field_id = bh.field_id(+) "+
				"ORDER BY c.vendor_id NULLS LAST");

		// A null filter keeps every row. vendorsFound counts rows that matched the filter, and
		// vnIndex records where the vendor-0 row sits in fields, -1 if there is none.
		int[] vendors = vendorFilter == null ? null : vendorFilter.getEntityVendors(entity.entityId());
		int vendorsFound = 0;
		int vnIndex = -1;

		ResultSet rs = null;
		try
		{
			_kpiCacheSelect.setInt(1, entity.entityId());
			_kpiCacheSelect.setString(2, fieldName);
			ArrayList fields = new ArrayList();
			rs = _kpiCacheSelect.executeQuery();

			while (rs.next())
			{
				int vendorId = rs.getInt(2);
				int fieldId = rs.getInt(7);

				// A vendor-0 row is always kept; fields.size() is read before the add below, so it
				// is exactly the index the row will get.
				if (vendorId == 0)
				{
					vnIndex = fields.size();
				}
				else if (vendors != null)
				{
					boolean found = false;
					for (int i = 0; i < vendors.length; i++)
					{
						if (vendors[i] == vendorId)
						{
							found = true;
							vendorsFound++;
							break;
						}
					}
					// Rows for vendors outside the filter are dropped before any field is built.
					if (!found)
						continue;
				}
				String calcSource = rs.getString(3);
				String fieldType = rs.getString(4);
				String dataType = rs.getString(5);
				String entityAggregator = rs.getString(6);

				String sbhDefinitionName = rs.getString(8);
				String sbhRate = rs.getString(9);

				String fieldGroup = rs.getString(10);
				WmCalcField f;
				// Type 'U' rows become WmUDCField carrying the sbh definition name and rate; every
				// other type becomes a plain WmCalcField.
				if ("U".equals(fieldType))
				{
					f =
						new WmUDCField(
							fieldName,
							entity,
							calcSource,
							fieldGroup,
							AggregationType.make(entityAggregator),
							vendorId,
							sbhDefinitionName,
							sbhRate);
				}
				else
				{
					f =
						new WmCalcField(
							fieldName,
							entity,
							calcSource,
							fieldGroup,
							AggregationType.make(entityAggregator),
							vendorId);
				}
				f.setFieldId(fieldId);
				f.setDataType(dataType);
				fields.add(f);
			}
			if (fields.size() == 0)
			{
				return null;
			}

			// remove the v0 if we have found them all.
			if (vendors != null && vendorsFound == vendors.length && vnIndex >= 0)
			{
				fields.remove(vnIndex);
			}

			// a single vendor-neutral field needs no group.
			if (fields.size() == 1)
			{
				WmCalcField field = (WmCalcField) fields.get(0);

				// A lone field for a specific vendor is not returned here; it falls through and is
				// wrapped in a one-member group.
				if (field.getVendor() == 0)
				{
					addField(entity, field);
					return field;
				}
			}

			WmCalcField[] calcs = new WmCalcField[fields.size()];
	        fields.toArray(calcs);

			// The group switches on the entity's vendor id field; both the group and that vendor
			// field are added to the entity.
			WmGroupField field = new WmGroupField(fieldName, getVendorIdField(entity), calcs);
			entity.addField(field);
			entity.addField(field.getVendorField());
			return field;
		}
		finally
		{
			// The statement is prepared anew on each call and closed here even when building a
			// field throws.
			WmSqlUtil.closeResultSet(rs);
			WmSqlUtil.closeStatement(_kpiCacheSelect);
		}
	}


	/**
	 * Any hit is recorded in references for resetDependencies; a miss and a database error both
	 * come back as null.
	 */
	public WmField findFieldUnchecked(WmEntity entity, String fieldName)
	{

		WmField ref = cachedFindFieldUnchecked(entity, fieldName);

		if (ref != null)
		{
			references.add(ref);
		}

		return ref;
	}

	/**
	 * addFieldAccess gets the start time on every call, hit or miss, while addDBFieldAccess gets
	 * the database start time only when getFieldFromDB returns a field. Dictionary and SQL
	 * exceptions are swallowed and reported as null.
	 */
	private WmField cachedFindFieldUnchecked(WmEntity entity, String fieldName)
	{

		long start = System.currentTimeMillis();

		WmField result = null;

		if (result == null )
		{

			long dbStart = System.currentTimeMillis();

			try
			{
				result = getFieldFromDB(entity, fieldName);

				if ( result != null )
				{
					addDBFieldAccess( dbStart );
					addField(entity, result);
				}
			}
			catch (WmDictionaryException ex)
			{
				result = null;
			}
			catch (SQLException e)
			{
				result = null;
			}
		}

		addFieldAccess( start );
		return result;
	}

	public WmCalcField findKPIField(WmEntity entity, String fieldName)
		throws WmDictionaryException
	{
		return super.findKPIField(entity, fieldName, null);
	}

	/**
	 * Select the KPI field with the given name from the KPI cache table
	 * in the database and add it to the entity.
	 */
	public WmCalcField getKPIField(WmEntity entity, String fieldName)
		throws SQLException, WmDictionaryException
	{
		PreparedStatement _kpiCacheExactSelect = null;

		// Matches c.field_name case-insensitively rather than vn_field_name as getKPIGroupField
		// does, and only the first returned row is used.
		_kpiCacheExactSelect =
			_connection.prepareStatement(
				"SELECT c.vendor_id, c.expression, df.field_type, df.datatype, df.field_aggregator,\n"+
	        "        df.field_id, bh.sbh_definition_name, bh.rate sbh_rate, fg.field_group_short\n"+
	        " FROM wmd_kpi_cache c, wmd_field_def df, wmd_udc_def ud,\n"+
	        "      wmd_udc_sbh_definition bh, wmd_field_group fg\n"+
	        " WHERE c.entity_id = ?\n"+
	        "   AND UPPER(c.field_name) = UPPER(?)\n"+
	        "   AND c.field_id = df.field_id\n"+
				"   AND fg.field_group_id = df.field_group_id\n"+
				"   AND df.field_id = ud.field_id(+)\n"+
				"   AND ud.field_id = bh.field_id(+)");



		ResultSet rs = null;
		try
		{
			_kpiCacheExactSelect.setInt(1, entity.entityId());
			_kpiCacheExactSelect.setString(2, fieldName);
			rs = _kpiCacheExactSelect.executeQuery();
			if (!rs.next())
			{
				return null;
			}

			int vendorId = rs.getInt(1);
			String calcSource = rs.getString(2);
			String fieldType = rs.getString(3);
			String dataType = rs.getString(4);
			String entityAggregator = rs.getString(5);
			int fieldId = rs.getInt(6);
			String sbhDefinitionName = rs.getString(7);
			String sbhRate = rs.getString(8);
			String fieldGroup = rs.getString(9);

			WmCalcField calc;
			// Same type rule as getKPIGroupField: 'U' gives a WmUDCField with its sbh values,
			// anything else a WmCalcField.
			if ("U".equals(fieldType))
			{
				calc =
					new WmUDCField(
						fieldName,
						entity,
						calcSource,
						fieldGroup,
						AggregationType.make(entityAggregator),
						vendorId,
						sbhDefinitionName,
						sbhRate);
			}
			else
			{
				calc =
					new WmCalcField(
						fieldName,
						entity,
						calcSource,
						fieldGroup,
						AggregationType.make(entityAggregator),
						vendorId);
			}
			calc.setFieldId(fieldId);
			calc.setDataType(dataType);
			// The field is added directly to the entity, whatever its vendor.
			entity.addField(calc);
			return calc;
		}
		finally
		{
			WmSqlUtil.close(rs, _kpiCacheExactSelect);
		}
	}

	//TODO this should handle custom translation functions and such
	public KPIParsedName parseKPIName(String kpiName, int vendorId) throws WmDictionaryException
	{
		return kpiNameParser.parse(kpiName, vendorId);
	}

	public String getVendorName(int vendorId) throws WmDictionaryException
	{
		return kpiNameParser.getVendorName( vendorId );
	}

	/**
	 * Finds a dictionary field by entity name and field name, both compared case-insensitively,
	 * and wraps the first row in a WmUnresolvedKpiField holding the raw expression. Returns null
	 * when nothing matches.
	 */
	public WmUnresolvedKpiField getProvisionedKpi(WmEntity entity, String fieldName)
		throws WmDictionaryException, SQLException
	{
		PreparedStatement _kpiProvisionedSelect = null;

		// nvl uses field_calc_source and falls back to udc_calc_source when it is null. The
		// aggregator is selected twice; column 4 is read and discarded and column 5 is used.
		String sql =	"SELECT df.field_id, df.field_type,\n"+
	       "       nvl(df.field_calc_source, df.udc_calc_source),\n"+
	       "       df.field_aggregator, df.field_aggregator, df.vendor_id\n"+
	  		 "  FROM wmn_entity e, wmd_dict_field df\n"+
				 " WHERE UPPER(e.entity_name) = UPPER(?) \n"+
				 "   AND UPPER(df.field_name) = UPPER(?) \n"+
				 "   AND df.entity_id = e.entity_id\n" ;

		_kpiProvisionedSelect =
			_connection.prepareStatement(sql);



		ResultSet rs = null;
		try
		{
			_kpiProvisionedSelect.setString(1, entity.entityName());
			_kpiProvisionedSelect.setString(2, fieldName);
			rs = _kpiProvisionedSelect.executeQuery();
			if (!rs.next())
			{
				return null;
			}

			int fieldId = rs.getInt(1);

			// Only the first character of field_type is tested, so any type starting with 'U'
			// counts as a UDC.
			boolean isUDC = rs.getString(2).charAt(0) == 'U';
			String expression = rs.getString(3);
			rs.getString(4);
			String entityAggregator = rs.getString(5);
			int vendorId = rs.getInt(6);

			WmUnresolvedKpiField kpi =
				new WmUnresolvedKpiField(
						fieldName,
						entity,
						expression,
						AggregationType.make(entityAggregator),
						vendorId);
			kpi.setFieldId(fieldId);
			kpi.setUdc(isUDC);


			return kpi;
		}
		finally
		{
			WmSqlUtil.close(rs);
			WmSqlUtil.closeStatement(_kpiProvisionedSelect);
		}
	}

	/**
	 * Checks the in-memory unresolved fields first, using a probe WmCalcField built from the name
	 * and entity as the key; it matches fields stored by addUnresolvedField through WmCalcField's
	 * equals and hashCode.
	 */
	public WmCalcField findKPIFieldUnchecked(WmEntity entity, String fieldName)
		throws WmDictionaryException
	{
		WmCalcField lookup = new WmCalcField(fieldName, entity, null, null, 0);
		WmCalcField ret = (WmCalcField) unresolvedFieldMap.get(lookup);

		// Map hits go into both unresolvedReferences and references.
		if ( ret != null)
		{
			unresolvedReferences.add(ret);
			references.add(ret);
			return ret;
		}

		// With lookupCache off, a map miss ends the lookup here.
		if (!lookupCache )
			return null;

		try
		{
			// this also adds the found field to the entity.
			ret = getKPIField(entity, fieldName);

			if (ret != null)
			{
			  // Database hits are recorded only in references, never in unresolvedReferences.
			  references.add(ret);
			}
		}
		catch (SQLException ex)
		{
			// The SQL error is logged and reported as WmFieldNotFoundException, so callers see it
			// as a missing field.
			_logger.error(ex);
			throw new WmFieldNotFoundException(entity, fieldName);
		}

		return ret;
	}

	@Override
	public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName)
		throws WmDictionaryException
	{
		// Built the same way as in addUnresolvedField so keys line up; e.g. entity Cell and name
		// drops give CELL.DROPS.
		String fqVnName = (entity.entityName() + "." + fieldName).toUpperCase();

		WmCalcField ret = (WmCalcField) unresolvedGroupFieldMap.get(fqVnName);

		if (ret != null )
		{
			unresolvedReferences.add( ret );
			references.add(ret);
			return ret;
		}

		if (!lookupCache )
			return null;

		// The superclass lookup runs only when lookupCache is on, and its result goes only into
		// references.
		ret = super.findKPIGroupFieldUnchecked(entity, fieldName);

		if (ret != null )
		{
			references.add(ret);
		}

		return ret;
	}

  /**
   * Logs any SQLException and rethrows it as a WmDictionaryException with key dictionary.sqlerror;
   * the result is not recorded in references.
   */
  public WmUnresolvedKpiField findProvisionedKpiUnchecked(WmEntity entity, String fieldName)
          throws WmDictionaryException
  {
      try
      {
          return getProvisionedKpi(entity, fieldName);
      }
      catch (SQLException ex)
      {
          _logger.error(ex);
          throw new WmDictionaryException("dictionary.sqlerror", ex.getMessage());
      }
  }

  @Override
  public void clearConnection()
	{
		super.clearConnection();
	}

	/**
	 * Registers f for exact-name lookup and, when vnName is given, merges it under ENTITY.VNNAME
	 * for group lookup: the first field is stored as it is, a second turns the entry into a
	 * WmGroupField of both, and each later one rebuilds the group with f appended.
	 */
	public void addUnresolvedField(String vnName, WmCalcField f)
	{
		// Keyed by the field itself; putting an equal field again replaces the stored value.
		unresolvedFieldMap.put(f, f);

		if (vnName == null)
		{
			return;
		}

		String fqVnName = (f.entityName() + "." + vnName).toUpperCase();

		// put in the group field too.
		WmCalcField field = (WmCalcField) unresolvedGroupFieldMap.get(fqVnName);

		if (field == null)
		{
			unresolvedGroupFieldMap.put(fqVnName, f);
			return;
		}

		WmGroupField g;

		// Example: fields A then B under the same vnName give a group {A, B}; a third field C then
		// yields a new group {A, B, C}.
		if (field instanceof WmGroupField == false)
		{
			g =
				new WmGroupField(
					vnName,
					getVendorIdField(field.entity()),
					new WmCalcField[] { field, f });
			unresolvedGroupFieldMap.put(fqVnName, g);
			return;
		}

		g = (WmGroupField) field;

		// The group is rebuilt rather than changed in place: the old calcs are copied and f is
		// appended at the end.
		WmCalcField[] oldCalcs = g.getFields();
		WmCalcField[] newCalcs = new WmCalcField[oldCalcs.length + 1];
		System.arraycopy(oldCalcs, 0, newCalcs, 0, oldCalcs.length);
		newCalcs[oldCalcs.length] = f;

		// replace the entry with a groupfield.
		unresolvedGroupFieldMap.put(
			fqVnName,
			new WmGroupField(vnName, getVendorIdField(field.entity()), newCalcs));
	}

	/**
	 * Returns null, not an empty array, when nothing was referenced; otherwise copies the set in
	 * HashSet iteration order, which is undefined, and clears it.
	 */
	public WmCalcField[] resetUnresolvedReferences()
	{
		if (unresolvedReferences.size() == 0)
		{
			return null;
		}

		// reset unresolvedFields
		WmCalcField[] ret = new WmCalcField[unresolvedReferences.size()];

		Iterator it = unresolvedReferences.iterator();

		int count = 0;

		while (it.hasNext())
		{
			ret[count++] = (WmCalcField) it.next();
		}
		unresolvedReferences.clear();
		return ret;
	}

	/**
	 * Unlike resetUnresolvedReferences, an empty set gives an empty array; draining references
	 * here leaves unresolvedReferences untouched.
	 */
	public WmField[] resetDependencies()
	{
		if (references.size() == 0)
		{
			return new WmField[0];
		}

		WmField[] ret = new WmField[references.size()];

		Iterator it = references.iterator();

		int count = 0;

		while (it.hasNext())
		{
			ret[count++] = (WmField) it.next();
		}
		references.clear();
		return ret;
	}

	public void resetReferences()
	{
		references.clear();
		unresolvedReferences.clear();
	}

	/**
	 * Calls resetFields on every entity in the inherited _entities map; the reference sets and the
	 * unresolved maps are left as they are.
	 */
	public void reset()
	{
		Iterator it = super._entities.values().iterator();

		while (it.hasNext())
		{
			WmEntity entity = (WmEntity) it.next();
			entity.resetFields();
		}
	}

  /**
   * Returns the vendor id for the vendor name, or -1 if it is unknown.
   */
  public int findVendorIdUnchecked(String vendorName)
  {
    Integer vendor = super.kpiNameParser.getVendorId(vendorName);
    return vendor == null ? -1 : vendor.intValue();
  }

	/**
	 * Selects stored ('C'), table expression ('F') and function ('S') fields with their entity
	 * name. The (+) outer joins keep fields with no table, table group or file mapping, so those
	 * columns may be null, and decode turns is_time_series 'Y' into 1 and anything else into 0. A
	 * field mapped to several file types yields one row per file type.
	 */
	private static final String FIELD_SELECT_SQL =
		"SELECT df.field_id, df.field_type,\n" +
		"       df.table_column,\n" +
		"       t.table_name, decode(t.is_time_series, 'Y', 1, 0),\n" +
		"       df.field_aggregator, df.field_aggregator, g.frequency_id,\n" +
		"       df.field_name, e.entity_name,\n" +
    "       fctrl.file_type\n" +
		"  FROM wmn_entity e, wmd_dict_field df, wmd_table_group g,\n" +
		"       wmd_dict_table t,\n" +
    "       wm_file_table_map ftm,\n" +
    "       wm_file_control fctrl\n" +
		" WHERE df.field_type IN ('C', 'F', 'S') " +
		"  AND df.entity_id = e.entity_id\n"+
		"   AND df.table_id = g.table_id(+)\n" +
    "   AND df.table_id = t.table_id(+)\n" +
    "   AND t.summary_id (+)= 0\n"+
    "   AND df.table_id = ftm.table_id (+)\n"+
    "   AND ftm.file_type_id = fctrl.file_type_id (+)";

  /**
	 * Loads all stored, table expression and function fields of the dictionary
	 * into their entities and returns the number of fields added.
	 */
	public int preloadCounters() throws WmDictionaryException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		int count = 0;

		try
		{
			statement = _connection.prepareStatement(FIELD_SELECT_SQL);

			rs = statement.executeQuery();

			while (rs.next())
			{
				// a walks the columns in select order; the first aggregator column is read and
				// discarded, and the last column, file_type, is read without a further increment.
				int a = 1;
				int fieldId = rs.getInt(a++);

				String fieldType = rs.getString(a++);
				String columnName = rs.getString(a++);
				String tableName = rs.getString(a++);
				boolean timeSeries = rs.getInt(a++) == 1;
				rs.getString(a++);
				String entityAggregator = rs.getString(a++);
				int frequencyId = rs.getInt(a++);
				String fieldName = rs.getString(a++);
				String entityName = rs.getString(a++);

				WmEntity entity = findEntity(entityName);
        String fileType = rs.getString(a);

				// Both 'C' and 'F' need a table: an existing WmTable is reused, or one is built
				// from this row's time-series flag and frequency and registered.
				if (fieldType.equals("C") || fieldType.equals("F"))
				{
					WmTable table = findTable(tableName);
					if (table == null)
					{
						table = new WmTable(tableName, timeSeries, frequencyId);
						addTable(table);
					}

					if (fieldType.equals("C"))
					{
						// A stored field already on the entity gains this row's file type instead
						// of a second field. Example: a field mapped to two file types gives two
						// rows, one WmStoredField holding both types, and count 1.
						WmField existingField = entity.findField(fieldName);

						if ( existingField != null)
						{
							if ( existingField instanceof WmStoredField)
							{
								((WmStoredField)existingField).addFileType( fileType);
							}
							else
								_logger.debug("Invalid state for field " + fieldName);
						}
						else
						{
							ArrayList fileTypes = new ArrayList(3);
							fileTypes.add(fileType);
              WmStoredField field = new WmStoredField( fieldName, entity, AggregationType.make( entityAggregator), table, columnName, fileTypes );
							field.setFieldId(fieldId);
							entity.addField(field);
							count++;
            }
					}
					else
					{
						// Each 'F' row builds a new WmTableExpressionField and counts it.
						WmTableExpressionField field =
							new WmTableExpressionField(
								fieldName,
								entity,
								AggregationType.make(entityAggregator),
								table,
								columnName);
							field.setFieldId(fieldId);
						entity.addField(field);
						count++;
					}
				}
				else
				{

					// Any other type, which the query limits to 'S', is built by getDictFunction
					// from the field id, name, entity and aggregator.
					WmField field = getDictFunction(fieldId, fieldName, entity, entityAggregator);
					entity.addField(field);
					count++;

				}

			}
		}
		catch (WmDictionaryException x)
		{
			// Dictionary errors are logged and rethrown as they are, while SQL errors and any
			// other exception are logged and wrapped in WmDictionaryException, so callers see one
			// exception type.
			_logger.error("KPICacheDictionary.preloadCounters - " + x, x);
			throw x;
		}
		catch (SQLException x)
		{
			_logger.error("KPICacheDictionary.preloadCounters - " + x, x);
			throw new WmDictionaryException("dictionary.sqlerror",x );
		}
		catch (Exception x)
		{
			_logger.error("KPICacheDictionary.preloadCounters - " + x, x);
			throw new WmDictionaryException(
				x,
				"KPICacheDictionary.preloadCounters - failed to preload counters.");
		}
		finally
		{
			WmSqlUtil.close(statement, rs);
		}

		_logger.debug("preloadCounter() preloaded kpi count: " + count);
		// count holds fields newly added to entities, not rows read.
		return count;
	}

}
