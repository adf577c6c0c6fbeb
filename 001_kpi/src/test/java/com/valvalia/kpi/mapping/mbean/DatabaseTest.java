/*
 * Runs single SQL paths of the KPI cache service and of the persistence manager against the sample
 * dictionary that SampleDatabase opens fresh for each test. The tests check the order of the
 * loadmap messages, that loading UDCs keeps rows that have no vendor or busy hour, and that
 * deleting a UDC is refused while a dependency row names it as a child.
 */
package com.valvalia.kpi.mapping.mbean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valvalia.kpi.SampleDatabase;
import com.valvalia.kpi.mapping.persistence.PersistenceManagerImpl;
import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.watchmark.common.exception.LocalizedException;

import org.junit.Test;

/**
 * The service's SQL against the sample dictionary of the database stand-in.
 */
public class DatabaseTest extends SampleDatabase {

	@Test
	public void validateLoadmapListsUnmappedTrafficColumnsBeforeNCColumns() throws Exception {
		// validateLoadmap takes the data source name rather than the open connection. It is
		// expected to report the missing traffic mapping of CELL_TRAFFIC before the missing
		// bsc_ref mapping of CELL_NC.
		String[] messages = new KPICacheService().validateLoadmap(dataSource);
		assertArrayEquals(new String[] {
				message("loadmap.no.mapping.found", "CELL_TRAFFIC", "traffic"),
				message("loadmap.no.mapping.found", "CELL_NC", "bsc_ref") }, messages);
	}

	@Test
	public void outerJoinKeepsRowsWithoutVendorOrBusyHour() throws Exception {
		UDCImpExpData[] udcs = new PersistenceManagerImpl(connection).loadUDCList(null);
		assertEquals(2, udcs.length);
		// The test does not rely on the order of the returned array: it tells the two UDCs apart
		// by field name and then checks that the one without a busy hour has null busy hour, rate
		// and vendor.
		UDCImpExpData withBusyHour = udcs[0].getFieldName().equals("udc_traffic") ? udcs[0] : udcs[1];
		UDCImpExpData without = udcs[0] == withBusyHour ? udcs[1] : udcs[0];
		assertEquals("BH1", withBusyHour.getSbhDefinitionName());
		assertEquals("udc_double", without.getFieldName());
		assertNull(without.getSbhDefinitionName());
		assertNull(without.getSbhRate());
		assertNull(without.getVendorName());
	}

	@Test
	public void deleteUDCRefusesWhileAnotherFieldDependsOnIt() throws Exception {
		// This makes 302 a parent of 301, so deleting 301 must throw and leave its wmd_dict_field
		// row in place.
		execute("INSERT INTO wmd_dict_field_depend VALUES (302, 301, 1)");
		KPICacheService service = new KPICacheService();
		try {
			service.deleteUDC(connection, 301, "Cell", "udc_traffic");
			fail("deleted a UDC that another one uses");
		} catch (LocalizedException e) {
			assertEquals(message("udc.remote.dependency_exists", "Cell", "udc_traffic"), e.getMessage());
		}
		assertEquals(1, count("SELECT COUNT(*) FROM wmd_dict_field WHERE field_id = 301"));

		// 302 has no dependents, so it deletes. Its own dependency rows, where it is the parent,
		// are removed with it.
		service.deleteUDC(connection, 302, "Cell", "udc_double");
		assertEquals(0, count("SELECT COUNT(*) FROM wmd_dict_field WHERE field_id = 302"));
		assertEquals(0, count("SELECT COUNT(*) FROM wmd_dict_field_depend WHERE parent_field_id = 302"));
	}
}
