/*
 * Rebuilds the wmn_entity_map table of entity-to-entity connections. process first empties the
 * table and loads one single-field connection for each referencing column in the dictionary
 * tables. It then extends those connections, level by level from the topmost entities, into
 * multi-hop paths of at most three fields. Next it loads the relations of contexts whose
 * context_use is 'R', matches each relation to one of those paths and extends the relations the
 * same way. Every connection that has a field path is then inserted in one batch. Relations with
 * no field path are collected in the errors map that process returns, keyed by the two entity
 * names.
 */
package com.valvalia.kpi.util;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpDictionary;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This buildet a table wmn_entity_map which represents connections between
 * entities based on NC relations.
 * <p/>
 * <table> <tr><td><b>Column</b></td><td><b>Description</b></td></tr> <tr><td><b>PARENT_ENTITY</b></td>
 * <td>Starting(base) entity of this connection.</td></tr> <tr><td><b>CHILD_ENTITY</b></td>
 * <td>End(target) entity of this connection.</td></tr> <tr><td><b>COLUMN_ID</b></td> <td>ID of the first NC-indexed field in this connection (if available).</td></tr>
 * <tr><td><b>COLUMN_ID1</b></td> <td>ID of the second NC-indexed field in this connection (if available).</td></tr>
 * <tr><td><b>COLUMN_ID2</b></td> <td>ID of the third NC-indexed field in this connection (if available).</td></tr>
 * <tr><td><b>DISTANCE</b></td> <td>The distanse( number of entities)
 * between Parent and Child entities.</td></tr> </table>
 */
public class RollupBuilder {

	/**
	 * Used for every query and for the batch insert; this class never opens or closes it, and
	 * never commits on it.
	 */
	private final Connection connection;
	/**
	 * Resolves the entity ids read from the database into entity objects.
	 */
	private final WmExpDictionary dictionary;
	/**
	 * Context-based connections from the last process call; null until then, which
	 * getConnectionsSize reports as 0.
	 */
	private ConnectionIndex connections;
	/**
	 * Maps "Child->Parent" entity names to a message; a repeated pair overwrites its entry, and
	 * the map is never cleared, so repeated process calls accumulate entries.
	 */
	private HashMap errors = new HashMap();
	private static final Logger trace = LogHelper.getLogger(RollupBuilder.class);

	public RollupBuilder(Connection connection,
	        WmExpDictionary dictionary) throws LocalizedException {
		this.connection = connection;
		this.dictionary = dictionary;
	}

	public int getConnectionsSize() {
		// Counts the context connections, including path-less ones that store does not write.
		return connections == null ? 0 : connections.links.size();
	}

	/**
	 * Walks trough the entities hierarchy and creates a table which represent NC relationship between entities.
	 * 
	 * @throws LocalizedException
	 *             in case of any error.
	 */
	public HashMap process() throws LocalizedException {
		// The table is emptied before anything is loaded, so a failure later in process leaves it
		// empty unless the caller rolls back.
		cleanEntityMap();

		ConnectionIndex entityConnectionsMap = loadEntityConnections();
		// Must be sorted before the context relations are loaded, because
		// EntityConnectionIndex.connect looks up multi-hop paths that only this sort adds.
		entityConnectionsMap.sort();
		connections = loadEntityContexts(entityConnectionsMap);

		connections.sort();
		store(connections);
		return errors;
	}

	/**
	 * Clears wmn_entity_map table to get ready for rebuild.
	 */
	private void cleanEntityMap() throws LocalizedException {
		Statement st = null;
		String sql = "DELETE FROM wmn_entity_map";
		try {
			st = connection.createStatement();
			int nr = st.executeUpdate(sql);
			if (trace.isDebugEnabled()) {
				trace.debug(nr + " records was deleted from wmn_entity_map table");
			}
		}
		catch (SQLException ex) {
			trace.error(sql, ex);
			throw new LocalizedException("dictionary.sqlerror", ex);
		}
		finally {
			WmSqlUtil.close(st);
		}
	}

	/**
	 * Loads NC relationships from wmd_col_def table.
	 * 
	 * @return prepared structure to be used to load entity hierarchy.
	 * @throws LocalizedException
	 *             if could not load fields info from database.
	 */
	private ConnectionIndex loadEntityConnections() throws LocalizedException {
		long start = System.currentTimeMillis();

		Statement statement = null;
		ResultSet rs = null;
		// Selects only columns with ref_entity_id set, in tables not flagged as time series, for
		// entities present in wmn_entity.
		String sql = "SELECT f.entity_id, f.field_id, t.table_name, c.col_name, c.ref_entity_id \n"
		        + "FROM wmd_field_def f, wmd_dict_table t, wmd_col_def c ,wmn_entity w\n"
		        + "WHERE f.field_id = c.field_id AND c.table_id = t.table_id AND w.entity_id = f.entity_id AND\n"
		        + "c.ref_entity_id IS NOT NULL AND t.is_time_series = 'N'";

		// Holds one WmTable per upper-cased table name, so that fields from the same table share
		// one object.
		HashMap tables = new HashMap();
		ConnectionIndex entityConnectionsMap = new ConnectionIndex();

		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			while (rs.next()) {
				int entityID = rs.getInt(1);
				int fieldID = rs.getInt(2);
				String tableName = rs.getString(3);
				String columnName = rs.getString(4);
				int refEntityID = rs.getInt(5);

				tableName = tableName.toUpperCase();
				WmTable table = (WmTable)tables.get(tableName);
				if (table == null) {
					table = new WmTable(tableName, false, 0);
					tables.put(tableName, table);
				}

				WmEntity entity = dictionary.entityFromId(entityID);
				// An owning entity that cannot be resolved aborts the whole rebuild.
				if (entity == null) {
					String error = "loadEntityConnections() could not resolve entity for " + tableName + '.'
					        + columnName + " entity id " + entityID;
					trace.error(error);
					throw new LocalizedException("dictionary.sqlerror", new IllegalArgumentException(error));
				}

				WmEntity targetEntity = dictionary.entityFromId(refEntityID);
				WmNCField field = new WmNCField(columnName, entity, table, targetEntity);
				field.setFieldId(fieldID);
				// Each column becomes a one-field connection of distance 1 from the owning entity
				// to the referenced entity. loadEntityContexts and connect later look it up with
				// path-less keys for the same entity pair.
				EntityConnection conn = new EntityConnection(entity, targetEntity, new WmNCField[] { field });
				conn.setDistance(1);
				entityConnectionsMap.links.put(conn, conn);
			}

			if (trace.isDebugEnabled()) {
				// Uses integer division, so a load of 1500 ms is logged as 1 sec.
				trace.debug(entityConnectionsMap.links.size() + " NC indexed fields were loaded in "
				        + (System.currentTimeMillis() - start) / 1000 + " sec");
			}
		}

		catch (SQLException ex) {
			trace.error(sql, ex);
			throw new LocalizedException("dictionary.sqlerror", ex);
		}
		finally {
			WmSqlUtil.close(statement, rs);
		}

		return entityConnectionsMap;
	}

	/**
	 * Loads Entity Contexts and adds them to the map.
	 * 
	 * @param entityConnectionsMap
	 *            connections prepared based nc-index.
	 * @return list of connections for entity hierarchy.
	 * @throws LocalizedException
	 *             if error occurs.
	 */
	private ConnectionIndex loadEntityContexts(ConnectionIndex entityConnectionsMap)
	        throws LocalizedException {

		long start = System.currentTimeMillis();
		String sql = "SELECT e.entity_id, e.parent_entity_id \n"
		        + "FROM wmn_entity_context e, wmn_context c \n" + "WHERE e.context_id = c.context_id \n"
		        + "AND   c.context_use = 'R' AND e.parent_entity_id IS NOT NULL";
		ResultSet rs = null;
		Statement statement = null;

		EntityConnectionIndex connections = new EntityConnectionIndex();
		// Lets the overridden connect take its paths from the already sorted NC index.
		connections.ncIndex = entityConnectionsMap;

		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			while (rs.next()) {
				int entityID = rs.getInt(1);
				int parentEntityID = rs.getInt(2);
				WmEntity child = dictionary.entityFromId(entityID);
				WmEntity parent = dictionary.entityFromId(parentEntityID);
				EntityConnection conn = new EntityConnection(child, parent, null);
				// Reuses the NC connection object for the pair, so its multi-hop path carries
				// over. The same object stays in the NC index, so setDistance(1) below changes it
				// there too.
				EntityConnection indexed = (EntityConnection)entityConnectionsMap.links.get(conn);
				// Without an NC path the path-less relation is still kept, so the hierarchy is
				// walked through it; store skips it.
				if (indexed == null) {
					indexed = conn;
					errors.put(child.entityName() + "->" + parent.entityName(), "No NC path exists");
					trace.error(child.entityName() + "->" + parent.entityName() + ": No NC path exists");
				}
				indexed.setDistance(1);
				connections.links.put(indexed, indexed);
			}

			if (trace.isDebugEnabled()) {
				trace.debug(connections.links.size() + " context relations were loaded in "
				        + (System.currentTimeMillis() - start) / 1000 + " sec");
			}
		}

		catch (SQLException ex) {
			trace.error(sql, ex);
			throw new LocalizedException("dictionary.sqlerror", ex);
		}
		finally {
			WmSqlUtil.close(statement, rs);
		}

		return connections;
	}

	/**
	 * Stores connections to the table storage.
	 * 
	 * @param connections
	 *            the list of connections to be stored.
	 * @throws LocalizedException
	 *             - in case of any storage issues.
	 */
	private void store(ConnectionIndex connections) throws LocalizedException {
		String sql = "INSERT INTO wmn_entity_map \n"
		        + "(parent_entity, child_entity, column_id, column_id1, column_id2, distance) \n"
		        + "VALUES (?, ?, ?, ?, ?, ?)";

		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			Iterator it = connections.links.values().iterator();
			while (it.hasNext()) {
				EntityConnection ec = (EntityConnection)it.next();
				// Path-less connections produce no row.
				if (ec.getPath() == null) {
					continue;
				}

				statement.setInt(1, ec.getParent().entityId());
				statement.setInt(2, ec.getChild().entityId());
				// Paths have one to three fields: NC paths are capped at three by
				// ConnectionIndex.connect, and context paths are copied from NC paths, so the
				// switch covers every length.
				statement.setInt(3, ec.getPath()[0].getFieldId());
				switch (ec.getPath().length) {
					case 1:
						statement.setNull(4, Types.INTEGER);
						statement.setNull(5, Types.INTEGER);
						break;
					case 2:
						statement.setInt(4, ec.getPath()[1].getFieldId());
						statement.setNull(5, Types.INTEGER);
						break;
					case 3:
						statement.setInt(4, ec.getPath()[1].getFieldId());
						statement.setInt(5, ec.getPath()[2].getFieldId());
				}
				statement.setInt(6, ec.getDistance());

				statement.addBatch();
			}

			// A failure in the batch surfaces as a LocalizedException after the table has already
			// been emptied.
			statement.executeBatch();
		}
		catch (SQLException ex) {
			trace.error(sql, ex);
			throw new LocalizedException("dictionary.sqlerror", ex);
		}
		finally {
			WmSqlUtil.close(statement);
		}
	}

	private void debugPath(String prefix, WmNCField[] path1, WmNCField[] path2) throws NullPointerException {
		// A null first path is reported at info level even when debug logging is off; otherwise it
		// builds "prefix: TABLE.column ..." from both paths, but only when debug is enabled.
		if (path1 == null) {
			if (trace.isInfoEnabled()) {
				trace.info("cannot debug path: p1 is null ");
			}
			return;
		}
		if (!trace.isDebugEnabled()) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(prefix);
		sb.append(": ");
		for (int i = 0; i < path1.length; i++) {
			sb.append(path1[i].getTable().tableName());
			sb.append('.');
			sb.append(path1[i].getColumnName());
			sb.append(" ");
		}
		if (path2 != null) {
			for (int i = 0; i < path2.length; i++) {
				sb.append(path2[i].getTable().tableName());
				sb.append('.');
				sb.append(path2[i].getColumnName());
				sb.append(" ");
			}
		}
		trace
		        .debug(sb.toString());
	}

	/**
	 * Container class for connection between two entities.
	 * Based on NC-indexed columns.
	 */
	private class ConnectionIndex {

		/**
		 * Maps each connection to itself; sort adds derived connections to it while it runs.
		 */
		final HashMap links = new HashMap();
		/**
		 * Maps each WmEntity to its WeightedEntity; built by addLinks.
		 */
		final HashMap entities = new HashMap();
		
		/**
		 *  Prepares list of connections to build entity hierarchy from.
		 */
		private void addLinks() {
			// For each connection, its parent entity records it in chields and its child entity
			// records it in parents.
			Iterator it = links.keySet().iterator();
			while (it.hasNext()) {
				EntityConnection ec = (EntityConnection)it.next();

				WeightedEntity p = (WeightedEntity)entities.get(ec.getParent());
				if (p == null) {
					p = new WeightedEntity(ec.getParent());
					entities.put(ec.getParent(), p);
				}
				p.chields.add(ec);

				WeightedEntity c = (WeightedEntity)entities.get(ec.getChild());
				if (c == null) {
					c = new WeightedEntity(ec.getChild());
					entities.put(ec.getChild(), c);
				}
				c.parents.add(ec);
			}
		}

		/**
		 * Creates a connection between two entities.
		 *
		 * @param we1 one side of the final connection.
		 * @param we2 another side of the final  connection.
		 * @return new connection between two entities.
		 */
		EntityConnection connect(WeightedEntity we1, WeightedEntity we2) {
			// c1 links the child to the middle entity and c2 links the middle entity to the
			// parent; the joined path lists c1's fields first. Lengths 2+1=3 are accepted, while
			// 2+2=4 returns null, so that pair gets no path through this middle entity.
			EntityConnection c1 = we1.currentConnection;
			EntityConnection c2 = we2.currentConnection;
			if (c1.getPath().length + c2.getPath().length > 3) {
				debugPath("Skipping NC path which is too long ", c1.getPath(), c2.getPath());
				return null;
			}
			debugPath("Adding a NC path ", c1.getPath(), c2.getPath());

			WmNCField[] path = new WmNCField[c1.getPath().length + c2.getPath().length];
			System.arraycopy(c1.getPath(), 0, path, 0, c1.getPath().length);
			System.arraycopy(c2.getPath(), 0, path, c1.getPath().length, c2.getPath().length);

			return new EntityConnection(c1.getChild(), c2.getParent(), path);
		}

		/**
		 * Sorts connections.
		 */
		private void sort() {
			// Example: connections A->B and B->C, each with one field. Level 1 processes C, which
			// has no parents, and queues B. Level 2 processes B, which joins child A with parent C
			// into A->C with fields [A->B, B->C] and distance 2, then queues A. Level 3 processes
			// A, which has no children, and the walk ends.
			addLinks();
			int level = 0;
			HashSet toProcess = new HashSet();
			// Starts from the entities that are no connection's child.
			Iterator it = entities.values().iterator();
			while (it.hasNext()) {
				WeightedEntity entity = (WeightedEntity)it.next();
				if (entity.parents.size() == 0) {
					toProcess.add(entity);
				}
			}
			EntityComparator entityComparator = new EntityComparator();

			entityComparator.links = links;
			// Each round processes the entities queued by the previous round; level counts the
			// rounds.
			while (toProcess.size() > 0) {
				WeightedEntity[] data = new WeightedEntity[toProcess.size()];
				toProcess.toArray(data);
				Arrays.sort(data, entityComparator);
				level++;
				if (trace.isDebugEnabled()) {
					trace.debug("Processing level " + level);
				}

				toProcess.clear();
				for (int i = 0; i < data.length; i++) {
					// The weight is set only on the first visit, so it records the earliest level,
					// and requeued entities keep it.
					if (data[i].weight == 0) {
						data[i].weight = level;
						if (trace.isDebugEnabled()) {
							trace.debug("Processing map for " + data[i].entity.entityName());
						}
					}
					else {
						if (trace.isDebugEnabled()) {
							trace.debug("Updating map for " + data[i].entity.entityName());
						}
					}
					// currentConnection holds the link between each neighbour and data[i]. It is
					// overwritten whenever that shared entity object is collected again, so it is
					// read only inside this iteration.
					WeightedEntity[] chields = new WeightedEntity[data[i].chields.size()];
					it = data[i].chields.iterator();
					int n = 0;
					while (it.hasNext()) {
						EntityConnection ec = (EntityConnection)it.next();
						chields[n] = (WeightedEntity)entities.get(ec.getChild());
						chields[n].currentConnection = ec;
						n++;
					}
					Arrays.sort(chields, entityComparator);

					WeightedEntity[] parents = new WeightedEntity[data[i].parents.size()];
					it = data[i].parents.iterator();
					n = 0;
					while (it.hasNext()) {
						EntityConnection ec = (EntityConnection)it.next();
						parents[n] = (WeightedEntity)entities.get(ec.getParent());
						parents[n].currentConnection = ec;
						n++;
					}
					Arrays.sort(parents, entityComparator);

					for (int j = 0; j < chields.length; j++) {
						if (trace.isDebugEnabled()) {
							trace.debug("Processing " + data[i].entity.entityName() + " -> "
							        + chields[j].entity.entityName());
						}

						// An unvisited child is queued even if no new connection is added for it.
						boolean updated = chields[j].weight == 0;
						for (int k = 0; k < parents.length; k++) {

							if (trace.isDebugEnabled()) {
								trace.debug("Processing " + data[i].entity.entityName() + " -> "
								        + chields[j].entity.entityName() + " <- " + parents[k].entity.entityName());
							}

							// Pairs the child with the grandparent, using the same entity order
							// that connect gives its result.
							EntityConnection key = new EntityConnection(chields[j].currentConnection.getChild(),
							        parents[k].currentConnection.getParent(), null);
							if (key.getChild().entityId() == 54 && key.getParent().entityId() == 55) {
								System.out.println();
							}
							// Any connection already stored for the pair, direct or derived
							// earlier, is kept and this path through data[i] is skipped.
							EntityConnection result = (EntityConnection)links.get(key);
							if (result != null) {
								debugPath("Skipping alternate path ",
								        chields[j].currentConnection.getPath(), 
								        parents[k].currentConnection.getPath());
							}
							else {
								result = connect(chields[j], parents[k]);
								if (result != null) {
									// Sums both distances; for example, two direct links of
									// distance 1 give 2.
									result.setDistance(parents[k].currentConnection.getDistance()
									        + chields[j].currentConnection.getDistance());
									links.put(result, result);
									// The new connection goes only into the child's parents, and
									// the child is requeued so that its own children are extended
									// to the grandparent in the next round.
									if (chields[j].parents.add(result)) {
										updated = true;
									}
								}
							}
						}
						if (updated) {
							toProcess.add(chields[j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Container class for connection between two entities.
	 * Based on hierarchy relationships.
	 */
	private class EntityConnectionIndex extends ConnectionIndex {

		/**
		 * Sorted NC index supplying the field paths for context relations.
		 */
		ConnectionIndex ncIndex;

		/**
		 * Creates a connection between two entities.
		 * 
		 * @param we1 one side of the final connection.
		 * @param we2 another side of the final  connection.
		 * @return new connection between two entities.
		 */
		EntityConnection connect(WeightedEntity we1, WeightedEntity we2) {
			// Ignores the current connections' paths and takes the whole path from the NC index
			// for the two entities. A missing path is recorded as an error, and the path-less key
			// is returned so that sort still stores it and walks through it, while store skips it.
			EntityConnection key = new EntityConnection(we1.entity, we2.entity, null);
			EntityConnection result = (EntityConnection)ncIndex.links.get(key);
			if (result == null) {
				errors.put(we1.entity.entityName() + "->" + we2.entity.entityName(), "No NC path exists");
				trace.error(we1.entity.entityName() + "->" + we2.entity.entityName() + ": No NC path exists");
				return key;
			}
			debugPath("Adding entity path: ", result.getPath(), null);

			return new EntityConnection(we1.entity, we2.entity, result.getPath());
		}
	}

	/**
	 * Container for entity. Provides additional info for sorting.
	 */
	private static class WeightedEntity {

		private final WmEntity entity;
		/**
		 * 0 means not yet visited; otherwise this is the level of the first visit.
		 */
		int weight;

		/**
		 * The connection to the entity currently being processed in sort; valid only within that
		 * step.
		 */
		EntityConnection currentConnection;

		/**
		 * Connections in which this entity is the child.
		 */
		HashSet parents = new HashSet();
		/**
		 * Connections in which this entity is the parent.
		 */
		HashSet chields = new HashSet();

		WeightedEntity(WmEntity entity) {
			this.entity = entity;
		}

		public boolean equals(Object obj) {
			// Matches only the same WmEntity instance.
			WeightedEntity ent = (WeightedEntity)obj;
			return entity == ent.entity;
		}

		public int hashCode() {
			return entity.hashCode();
		}
	}

	/**
	 * Comparator class for weighted connections.
	 */
	private class EntityComparator implements Comparator {

		/**
		 * Set by sort to the index's live links map, so connections derived during sort affect
		 * later comparisons.
		 */
		HashMap links;

		public int compare(Object o1, Object o2) {
			WeightedEntity e1 = (WeightedEntity)o1;
			WeightedEntity e2 = (WeightedEntity)o2;

			// With keys built child-first as in loadEntityContexts, an entity sorts after an
			// entity it is linked to as a child.
			EntityConnection ec = new EntityConnection(e1.entity, e2.entity, null);
			if (links.get(ec) != null) {
				return 1;
			}

			ec = new EntityConnection(e2.entity, e1.entity, null);
			if (links.get(ec) != null) {
				return -1;
			}

			if (e1.weight != e2.weight) {
				// Otherwise the lower weight comes first (weights 2 and 3 give -1), and entity
				// names break ties.
				return e1.weight - e2.weight;
			}

			return e1.entity.entityName().compareTo(e2.entity.entityName());
		}
	}
}
