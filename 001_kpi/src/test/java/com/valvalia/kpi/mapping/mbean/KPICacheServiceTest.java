/*
 * Drives each job of KPICacheService the way the server calls it (sync, load, validate, create,
 * rename, dump and import of UDCs) on the sample dictionary, then reads the tables back with
 * SampleDatabase's query helpers. Compiled expressions in wmd_kpi_cache have their entity names
 * upper-cased ([Cell] becomes [CELL]), while sources and validated prints keep the case they were
 * written in. Most tests call sync first, so that cache and dependency rows exist before the job
 * under test changes them.
 */
package com.valvalia.kpi.mapping.mbean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.kpi.SampleDatabase;
import com.valvalia.kpi.mapping.service.KPICacheDictionary;
import com.valvalia.kpi.mapping.service.KPIMappingServiceImpl;
import com.valvalia.kpi.mapping.service.UDCImpExpData;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmUDCField;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's jobs, each through KPICacheService as the server calls it, on the sample
 * dictionary.
 */
public class KPICacheServiceTest extends SampleDatabase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A single service instance serves every call in a test. Each call is given either the test's
	 * connection or its data source name.
	 */
	private final KPICacheService service = new KPICacheService();

	@Test
	public void syncCompilesEveryKPIAndUDCAndReportsTheBrokenOne() throws Exception {
		// The added KPI refers to a field that Cell does not have, so sync must report it while
		// still compiling the rest.
		addKPI(206, "broken", "sumsum", "[Cell]![nothing] + 1");
		Map<String, Object> errors = sync();
		assertEquals(1, errors.size());
		assertEquals(message("dictionary.field.notfound", "Cell", "nothing"), errors.get("Cell.broken"));
		// The broken field gets no cache row, and the other seven fields each get one.
		assertEquals(7, count("SELECT COUNT(*) FROM wmd_kpi_cache"));
		assertEquals(0, count("SELECT COUNT(*) FROM wmd_kpi_cache WHERE field_id = 206"));
		assertEquals("[CELL]![drops] / [CELL]![attempts] * 100", cached(201));
		assertEquals("[CELL]![success] / [CELL]![attempts]", cached(204));
		// In the sumsum variant, each counter reference is wrapped in tsum and then esum, and the
		// rest of the expression, including * 100, stays outside the wrappers.
		assertEquals("esum(tsum([CELL]![drops])) / esum(tsum([CELL]![attempts])) * 100",
				queryString("SELECT expression FROM wmd_kpi_cache_expr WHERE field_id = 201 AND aggr_type = 'S'"));
		// Field 204 is expected to have three dependency rows as parent. Field 302, a UDC, depends
		// on UDC 301.
		assertEquals(3, count("SELECT COUNT(*) FROM wmd_dict_field_depend WHERE parent_field_id = 204"));
		assertEquals(1, count("SELECT COUNT(*) FROM wmd_dict_field_depend WHERE parent_field_id = 302 AND child_field_id = 301"));
	}

	@Test
	public void loadCompilesNewDefinitionsWithTheUnresolvedOnes() throws Exception {
		// sync fills the cache before the load, so the load runs on top of compiled fields rather
		// than an empty cache.
		sync();
		addKPI(206, "drop_ratio", "sumsum", "[Cell]![drop_rate] / 100");
		WmEntity cell = new KPICacheDictionary(connection).findEntity("Cell");
		// This is a new definition for the existing field 201. setFieldId ties it to that row, so
		// the cache entry changes and no new field is added.
		WmCalcField changed = new WmCalcField("drop_rate", cell, "[Cell]![drops] * 100 / [Cell]![attempts]", AggregationType.sumsum, 0);
		changed.setFieldId(201);
		// A given field that is also unresolved is compiled as given.
		addKPI(207, "half_drops", "sumsum", "[Cell]![drops] / 2");
		// The dictionary holds / 2 for field 207 but the caller passes / 4. The cached result at
		// the end shows which definition wins.
		WmCalcField quarter = new WmCalcField("half_drops", cell, "[Cell]![drops] / 4", AggregationType.sumsum, 0);
		quarter.setFieldId(207);
		// An empty error map means that every field the load compiled succeeded.
		assertEquals(new HashMap(), service.load(connection, new WmCalcField[] { changed, quarter }, true));
		assertEquals("[CELL]![drops] * 100 / [CELL]![attempts]", cached(201));
		// Field 206 was added to the dictionary but not passed to load, and it is still compiled
		// from its dictionary source.
		assertEquals("[CELL]![drop_rate] / 100", cached(206));
		assertEquals("[CELL]![drops] / 4", cached(207));
	}

	@Test
	public void validateUDCPrintsTheExpressionOrRefusesIt() throws Exception {
		sync();
		// validateUDC returns a reformatted print, with spaces around operators and the entity
		// name in its original case. The {&drops} reference passes through as written.
		assertEquals("[Cell]![traffic] * (2 + [Cell]![{&drops}])", service.validateUDC(connection, "Cell", "[Cell]![traffic]*(2+[Cell]![{&drops}])"));
		// Each row pairs an expression that must be refused with the exact message expected: an
		// unrelated entity, a string operand in arithmetic, a literal division by zero, and an
		// unclosed parenthesis.
		String[][] refused = {
				{ "[Cell]![drops] + [Region]![area]", message("udc.validation.invalid.field.selection.entity.unrelated", "Region", "area", "Cell") },
				{ "[Cell]![cell_name] + 1", message("expression.operand.string", "[Cell]![cell_name]") },
				{ "[Cell]![drops] / 0", message("expression.division.zero", "[Cell]![drops] / 0") },
				{ "([Cell]![drops] + 1", message("expression.syntax.error", "20", "([Cell]![drops] + 1") } };
		for (String[] expression : refused) {
			try {
				service.validateUDC(connection, "Cell", expression[0]);
				// fail throws an AssertionError, which is not a LocalizedException, so an accepted
				// expression escapes the catch below and fails the test.
				fail("accepted " + expression[0]);
			} catch (LocalizedException e) {
				assertEquals(expression[1], e.getMessage());
			}
		}
	}

	/**
	 * Builds an import/export record for a Cell UDC with aggregator sumsum, data type Integer and
	 * a header. Callers vary only the name and the expression, and may change fields afterwards.
	 */
	private static UDCImpExpData udc(String name, String expression) throws Exception {
		UDCImpExpData data = new UDCImpExpData();
		data.setEntityName("Cell");
		data.setFieldName(name);
		data.setExpression(expression);
		data.setAggregator("sumsum");
		data.setDataType("Integer");
		data.setHeader1("Header");
		return data;
	}

	@Test
	public void createUDCCreatesAndThenUpdatesTheUDC() throws Exception {
		// Field id 0 makes createUDC create a new field. It returns the record with its translated
		// expression and a new UUID.
		UDCImpExpData created = service.createUDC(connection, udc("fails", "[Cell]![drops]-[Cell]![attempts]"), 1, 0, new String[] { "GSM" });
		assertEquals("[CELL]![drops] - [CELL]![attempts]", created.getTranslatedExpression());
		assertNotNull(created.getUuid());
		// count parses the first column as an int, so here it reads the new field id rather than a
		// count.
		int id = count("SELECT field_id FROM wmd_dict_field WHERE field_name = 'fails'");
		assertEquals(created.getUuid(), queryString("SELECT field_uuid FROM wmd_field_uuid WHERE field_name = 'fails'"));
		assertEquals("[CELL]![drops] - [CELL]![attempts]", cached(id));

		// Passing the existing id updates the same field. The technology list replaces the earlier
		// one: two rows remain for UMTS and LTE, and the GSM row is gone.
		service.createUDC(connection, udc("fails", "[Cell]![drops] * 2"), 1, id, new String[] { "UMTS", "LTE" });
		assertEquals("[Cell]![drops] * 2", queryString("SELECT udc_calc_source FROM wmd_dict_field WHERE field_id = " + id));
		assertEquals("[CELL]![drops] * 2", cached(id));
		assertEquals(2, count("SELECT COUNT(*) FROM wmd_field_tech WHERE field_id = " + id));
		try {
			// This builds a string of 101 'h' characters: the nul characters of a new char array
			// are replaced one for one. setHeader2 must refuse it with a message that contains the
			// length.
			udc("long", "1").setHeader2(new String(new char[101]).replace('\0', 'h'));
			fail("took a header of 101 characters");
		} catch (LocalizedException e) {
			assertTrue(e.getMessage().contains("101"));
		}
	}

	@Test
	public void renameUDCRewritesAndRecompilesTheUDCsUsingIt() throws Exception {
		sync();
		// renameUDC returns the UDCs whose expressions used the old name. Here only 302 uses it,
		// and 302's source is rewritten and recompiled.
		WmUDCField[] dependents = service.renameUDC(connection, "Cell", "udc_traffic", "traffic2");
		assertEquals(1, dependents.length);
		assertEquals("[Cell]![traffic2] + [Cell]![drop_rate]", dependents[0].getSource());
		assertEquals("traffic2", queryString("SELECT field_name FROM wmd_dict_field WHERE field_id = 301"));
		assertEquals("[Cell]![traffic2] + [Cell]![drop_rate]", queryString("SELECT udc_calc_source FROM wmd_dict_field WHERE field_id = 302"));
		assertEquals("[CELL]![traffic2] + [CELL]![drop_rate]", cached(302));
		// The UUID row matched by this pattern is renamed together with the dictionary row.
		assertEquals("traffic2", queryString("SELECT field_name FROM wmd_field_uuid WHERE field_uuid LIKE '%301'"));
		// The dependency of 302 on 301 survives the rename.
		assertTrue(count("SELECT COUNT(*) FROM wmd_dict_field_depend WHERE parent_field_id = 302 AND child_field_id = 301") > 0);

		// The renamed UDC keeps the dependencies of its own expression.
		assertEquals(0, service.renameUDC(connection, "Cell", "udc_double", "double2").length);
		assertEquals(1, count("SELECT COUNT(*) FROM wmd_dict_field_depend WHERE parent_field_id = 302 AND child_field_id = 201"));
	}

	@Test
	public void loadUDCImportsWhatDumpUDCWrote() throws Exception {
		sync();
		File file = folder.newFile("udcs.xml");
		service.dumpUDC(file.getPath(), dataSource);
		// The header is changed after the dump, so only a successful import of the file can
		// restore it.
		execute("UPDATE wmd_field_def SET field_header = 'old' WHERE field_id = 301");
		// An empty array means that no line of the import failed. Afterwards the header is
		// restored and there are still two UDCs, so the import updated the existing fields rather
		// than adding copies.
		assertArrayEquals(new String[0], service.loadUDC(file.getPath(), "admin", dataSource));
		assertEquals("Traffic x2", queryString("SELECT field_header FROM wmd_dict_field WHERE field_id = 301"));
		assertEquals(2, count("SELECT COUNT(*) FROM wmd_dict_field WHERE field_type = 'U'"));
	}

	@Test
	public void loadUDCReportsUnknownEntityVendorAndTechnology() throws Exception {
		File file = folder.newFile("errors.xml");
		FileWriter writer = new FileWriter(file);
		// Three UDCs, each with a different problem: u1 names an entity that does not exist, u2
		// names a vendor that does not exist, and u3 is valid but lists one known and one unknown
		// technology.
		writer.write("<UDCImpExpSet>"
				+ "<udc-data><entity-name>Nowhere</entity-name><field-name>u1</field-name><expression>1</expression><aggregator>sumsum</aggregator><data-type>I</data-type></udc-data>"
				+ "<udc-data><entity-name>Cell</entity-name><field-name>u2</field-name><expression>1</expression><aggregator>sumsum</aggregator><data-type>I</data-type><vendor-name>Acme</vendor-name></udc-data>"
				+ "<udc-data><entity-name>Cell</entity-name><field-name>u3</field-name><expression>[Cell]![drops]</expression><aggregator>sumsum</aggregator><data-type>I</data-type></udc-data>"
				+ "<technology-data><entity-name>Cell</entity-name><field-name>u3</field-name><tech-name>GSM</tech-name></technology-data>"
				+ "<technology-data><entity-name>Cell</entity-name><field-name>u3</field-name><tech-name>WIMAX</tech-name></technology-data>"
				+ "</UDCImpExpSet>");
		writer.close();
		// Errors are expected with the technology error first, then one error per rejected UDC in
		// file order. u3 is still imported and compiled despite its unknown technology.
		assertArrayEquals(new String[] { "ERROR: No such technology Cell.u3 WIMAX", "ERROR: Nowhere.u1: Unknown entity", "ERROR: Cell.u2: Unknown vendor" },
				service.loadUDC(file.getPath(), "admin", dataSource));
		assertEquals("[CELL]![drops]", queryString("SELECT c.expression FROM wmd_kpi_cache c, wmd_dict_field f WHERE c.field_id = f.field_id AND f.field_name = 'u3'"));
	}

	@Test
	public void addKPIAggregatorsStoresVariantsThatCreateUDCRecompiles() throws Exception {
		sync();
		KPICacheDictionary dictionary = new KPICacheDictionary(connection);
		// AggregationType.make("maxmax") resolves the name to the type with id 'X'. This is the
		// aggr_type key that the variant query below reads back.
		WmCalcField peak = new WmUDCField("udc_traffic", dictionary.findEntity("Cell"), "[Cell]![traffic] / [Cell]![drops]", AggregationType.make("maxmax"), 0, null, null);
		peak.setFieldId(301);
		// addKPIAggregators stores an aggregator variant of field 301 that is not its own sumsum
		// aggregation.
		new KPIMappingServiceImpl(connection).addKPIAggregators(dictionary, new WmCalcField[] { peak });
		String variant = "SELECT expression FROM wmd_kpi_cache_expr WHERE field_id = 301 AND aggr_type = 'X'";
		assertEquals("emax(tavg([CELL]![traffic]) / tsum([CELL]![drops]))", queryString(variant));

		UDCImpExpData update = udc("udc_traffic", "[Cell]![traffic] * 3");
		update.setAggregator("avgavg");
		// The update changes both the expression and the field's own aggregator. The stored 'X'
		// variant is then expected to be recompiled with the new expression, keeping emax and
		// tavg.
		service.createUDC(connection, update, 1, 301, new String[] { "GSM" });
		assertEquals("emax(tavg([CELL]![traffic]) * 3)", queryString(variant));
	}
}
