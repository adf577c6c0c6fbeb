/*
 * Exercises the dictionary and field model as the service uses them on the sample dictionary. It
 * checks what dumpUDC writes, and that an empty wmd_field_uuid dumps nothing. RollupBuilder links
 * entities only through NC columns and reports pairs without a path. Vendor-prefixed KPI names are
 * parsed to a shared vendor-neutral name, under which fields registered as unresolved are first
 * kept alone and then merged into a group.
 */
package com.valvalia.kpi.mapping.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.kpi.SampleDatabase;
import com.valvalia.kpi.mapping.mbean.KPICacheService;
import com.valvalia.kpi.util.RollupBuilder;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.kpi.KPIParsedName;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dictionary and field model as the service uses them, on the sample dictionary.
 */
public class DictionaryTest extends SampleDatabase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dumpUDCWritesEveryUDCWithItsTechnologies() throws Exception {
		File file = folder.newFile("udcs.xml");
		// dumpUDC takes the data source name and returns how many UDCs it wrote.
		assertEquals(2, new KPICacheService().dumpUDC(file.getPath(), dataSource));
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("[Cell]![traffic] * 2") && xml.contains("[Cell]![udc_traffic] + [Cell]![drop_rate]"));
		assertTrue(xml, xml.contains("5F0B7C2E-3A41-4D8E-9C6B-2E7A1F000301"));
		// Splitting on a token and subtracting one counts its occurrences: "aGSMbGSMc" splits into
		// three parts, which gives 2. Trailing empty parts are dropped, so the count holds only
		// while the text does not end with the token.
		assertEquals(2, xml.split("GSM").length - 1);
		assertEquals(1, xml.split("UMTS").length - 1);
	}

	@Test
	public void dumpUDCWritesNothingWithoutUDCs() throws Exception {
		// Emptying only wmd_field_uuid is enough for dumpUDC to find no UDCs and to leave the file
		// at zero bytes.
		execute("DELETE FROM wmd_field_uuid");
		File file = folder.newFile("none.xml");
		assertEquals(0, new KPICacheService().dumpUDC(file.getPath(), dataSource));
		assertEquals(0, file.length());
	}

	@Test
	public void rollupLinksEntitiesThroughNCColumnsOnly() throws Exception {
		Map errors = new RollupBuilder(connection, new KPICacheDictionary(connection)).process();
		// The single row is concatenated into one string, with NVL printing null column ids as
		// 'null'. The expected map is parent 1 to child 2 through column 102, at distance 1.
		assertEquals("1 2 102 null null 1", queryString(
				"SELECT parent_entity || ' ' || child_entity || ' ' || column_id || ' ' || NVL(TO_CHAR(column_id1), 'null') || ' ' "
						+ "|| NVL(TO_CHAR(column_id2), 'null') || ' ' || distance FROM wmn_entity_map"));
		assertEquals(1, count("SELECT COUNT(*) FROM wmn_entity_map"));
		Map expected = new HashMap();
		// process returns the entity pairs it could not link, keyed "child->parent". Here BSC and
		// Cell have no NC path to Region.
		expected.put("BSC->Region", "No NC path exists");
		expected.put("Cell->Region", "No NC path exists");
		assertEquals(expected, errors);
	}

	@Test
	public void vendorKpisShareTheirVendorNeutralName() throws Exception {
		KPICacheDictionary dictionary = new KPICacheDictionary(connection, false);
		WmEntity cell = dictionary.findEntity("Cell");
		// parseKPIName strips the vendor prefix into vnName and resolves the prefix to a vendor
		// id. A name without a prefix keeps its own name as vnName.
		KPIParsedName nokia = dictionary.parseKPIName("Nokia.success", 1);
		KPIParsedName ericsson = dictionary.parseKPIName("Ericsson.success", 0);
		assertEquals("success", nokia.vnName);
		assertEquals(2, ericsson.vendorId);
		assertEquals("drop_rate", dictionary.parseKPIName("drop_rate", 0).vnName);

		WmCalcField nokiaField = new WmCalcField(nokia.kpiName, cell, "1", AggregationType.sumsum, 1);
		WmCalcField ericssonField = new WmCalcField(ericsson.kpiName, cell, "2", AggregationType.sumsum, 2);
		dictionary.addUnresolvedField(nokia.vnName, nokiaField);
		// With one field under a vendor-neutral name, the lookup returns that field itself, and
		// the name matches regardless of case.
		assertEquals(nokiaField, dictionary.findKPIGroupFieldUnchecked(cell, "SUCCESS"));
		// A second field under the same name turns the entry into a group field, which holds both
		// fields in the order they were added.
		dictionary.addUnresolvedField(ericsson.vnName, ericssonField);
		WmCalcField[] group = ((WmGroupField) dictionary.findKPIGroupFieldUnchecked(cell, "success")).getFields();
		assertEquals(nokiaField, group[0]);
		assertEquals(ericssonField, group[1]);
	}
}
