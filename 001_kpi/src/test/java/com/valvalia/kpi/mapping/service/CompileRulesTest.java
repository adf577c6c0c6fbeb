/*
 * Runs sync on the sample dictionary, with KPIs added per test, to check two compile rules. An
 * unknown field or a cycle fails the field itself and every field that uses it, including through
 * a vendor group. An aggregator is placed either around the whole calculation or onto each counter
 * reference, depending on the ForceOverrideCounterTimeAggregator system value.
 */
package com.valvalia.kpi.mapping.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvalia.kpi.SampleDatabase;

import java.util.Map;

import org.junit.Test;

/**
 * The rules that compiling KPIs rests on, through the sync job on the sample dictionary.
 */
public class CompileRulesTest extends SampleDatabase {

	/**
	 * The timeout turns a cycle that compiling does not detect into a failed test instead of a
	 * hang.
	 */
	@Test(timeout = 10000)
	public void failuresAndRecursionSpreadToTheFieldsThatUseThem() throws Exception {
		addKPI(206, "broken", "sumsum", "[Cell]![nothing]");
		addKPI(207, "uses_broken", "sumsum", "[Cell]![broken] * 2");
		addKPI(208, "ping", "sumsum", "[Cell]![pong] + 1");
		addKPI(209, "pong", "sumsum", "[Cell]![ping] - 1");
		// success_rate uses the group success, whose Ericsson member now waits on the recursion.
		execute("UPDATE wmd_field_def SET field_calc_source = '[Cell]![attempts] - [Cell]![ping]' WHERE field_id = 203");
		Map<String, Object> errors = sync();
		// Six fields fail. Five of them are checked by key below: success_rate, broken,
		// uses_broken, ping and pong.
		assertEquals(6, errors.size());
		assertEquals(message("dictionary.recursive.calc", "Cell", "success_rate"), errors.get("Cell.success_rate"));
		assertEquals(message("dictionary.field.notfound", "Cell", "nothing"), errors.get("Cell.broken"));
		assertTrue(errors.containsKey("Cell.uses_broken"));
		assertEquals(message("dictionary.recursive.calc", "Cell", "ping"), errors.get("Cell.ping"));
		assertEquals(message("dictionary.recursive.calc", "Cell", "pong"), errors.get("Cell.pong"));
		// A field that fails gets no cache row, and queryString returns null when no row comes
		// back.
		assertEquals(null, cached(207));
	}

	@Test
	public void aggregatorsGoAroundTheCalculationOrOntoItsReferences() throws Exception {
		addKPI(206, "peak_ratio", "maxmax", "[Cell]![drops] / [Cell]![attempts]");
		addKPI(207, "peak_difference", "maxmax", "[Cell]![attempts] - [Cell]![drops]");
		assertEquals(0, sync().size());
		// By default, maxmax field 206 puts emax around the whole ratio with tsum on each counter,
		// while sumsum field 201 wraps every counter separately.
		assertEquals("esum(tsum([CELL]![drops])) / esum(tsum([CELL]![attempts])) * 100", extended(201));
		assertEquals("emax(tsum([CELL]![drops]) / tsum([CELL]![attempts]))", extended(206));

		// With the override value set to Y, maxmax fields instead put the element max on each
		// counter and the time max around the calculation. Sumsum field 201 is unchanged.
		execute("UPDATE wm_system_values SET value_text = 'Y' WHERE value_name = 'ForceOverrideCounterTimeAggregator'");
		assertEquals(0, sync().size());
		assertEquals("tmax(emax([CELL]![drops]) / emax([CELL]![attempts]))", extended(206));
		assertEquals("emax(tmax([CELL]![attempts] - [CELL]![drops]))", extended(207));
		assertEquals("esum(tsum([CELL]![drops])) / esum(tsum([CELL]![attempts])) * 100", extended(201));
	}

	/**
	 * Reads the extended expression of a field without filtering on aggr_type, so it returns the
	 * first row when a field has several.
	 */
	private String extended(int fieldId) throws Exception {
		return queryString("SELECT expression FROM wmd_kpi_cache_expr WHERE field_id = " + fieldId);
	}
}
