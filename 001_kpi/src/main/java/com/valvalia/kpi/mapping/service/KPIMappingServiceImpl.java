/*
 * Compiles calculated KPI fields and user-defined counters (UDCs) against a KPICacheDictionary and
 * stores the results through a PersistenceManagerInterface. For batches of KPIs (load, sync,
 * doCalcList), each field's KPI name is parsed and the field is registered as unresolved in the
 * dictionary. compileAll then translates every expression and settles references between fields of
 * the batch by repeated passes. generateParsedExpression wraps each clean tree in time and entity
 * aggregators, and insertField persists it. The UDC paths (validate, parseUDC, renameUDC, loadUDC,
 * addKPIAggregators) reuse the same parse, prepareCache and print sequence and the same aggregator
 * wrapping, whose choices depend on two flags fixed at construction.
 */
package com.valvalia.kpi.mapping.service;

import com.ibm.tivoli.tnpmw.common.util.timer.ElapsedTimer;
import com.valvalia.kpi.mapping.persistence.PersistenceManagerImpl;
import com.valvalia.kpi.mapping.persistence.PersistenceManagerInterface;
import com.valvalia.kpi.util.RollupBuilder;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmEntityRelation;
import com.watchmark.common.expressions.WmExpFactory;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpFilterableAttrNode;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.exception.WmFieldNotFoundException;
import com.watchmark.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.watchmark.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.watchmark.common.expressions.kpi.KPIParsedName;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;
import com.watchmark.common.expressions.udc.WmUDCIdentifier;
import com.watchmark.common.expressions.udc.WmUDCIdentifierAttrNode;
import com.watchmark.common.expressions.visitor.NodeEntityVisitor;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.FieldGroup;
import com.watchmark.common.util.LocalizedMessageReader;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.common.dao.GetSystemValueBooleanDAO;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl;

/**
 * Shared state is only the persistence manager and the two force flags; every method either builds
 * its own KPICacheDictionary on the manager's connection or takes one from the caller.
 */
public class KPIMappingServiceImpl {
	
	/**
	 * All database reads and writes in this class go through this manager; it is assigned once in
	 * the constructor and the public entry points that open a dictionary clear its connection when
	 * they finish.
	 */
	private PersistenceManagerInterface persistenceManager = null;
    public final static String VENDOR_NEUTRAL = "Neutral";
    public final static String VENDOR_NEUTRAL_SHORT_NAME = "VNL";	
	
	/**
	 * Reads the two boolean system values "ForceOverrideCounterTimeAggregator" and
	 * "ForceSumSummarisation" on the given connection and builds a PersistenceManagerImpl on that
	 * same connection.
	 */
	public KPIMappingServiceImpl(Connection dbConnection) throws LocalizedException {
		this(dbConnection, new PersistenceManagerImpl(dbConnection), GetSystemValueBooleanDAO.execute(dbConnection, null, "ForceOverrideCounterTimeAggregator"), GetSystemValueBooleanDAO.execute(dbConnection, null, "ForceSumSummarisation"));
	}
	
	private static final Logger trace = LogHelper.getLogger(KPIMappingServiceImpl.class);
	
	/**
	 * The two flags stored here steer generateParsedExpression for every compile done by this
	 * instance, so changing them needs a new instance.
	 */
	public KPIMappingServiceImpl(Connection dbConnection, PersistenceManagerInterface persistenceMgr, boolean forceOverrideCounterAggregator, boolean forceSumSummarisation) throws LocalizedException {
		persistenceManager = persistenceMgr;
		
		this.forceOverrideCounterAggregator = forceOverrideCounterAggregator;
		this.forceSumSummarisation = forceSumSummarisation;
		
		trace.info("KPIMappingServiceImpl() forceOverrideCounterAggregation? " + forceOverrideCounterAggregator + " forceSumSummarisation? " + forceSumSummarisation);
	}
	
	public PersistenceManagerInterface persistence() {
	    return this.persistenceManager;
	}

    /**
     * Working record for one field as it moves through the stages: name parsing fills struct,
     * compileAll fills tree, expression, unresolved and references, and generateParsedExpression
     * fills parsedExpression and overridenAggregationType. Entries of unresolved are set to null
     * one by one as their targets resolve, and the whole array becomes null once nothing is
     * outstanding.
     */
    private static class ParsedField {
        String name;   //Used in error reporting
        WmCalcField field;
        KPIParsedName struct;
        String expression;
        String counterExpression;
        boolean updated = false;
        boolean failed = false;
        String error;
        WmCalcField[] unresolved;
        WmField[] references;
        WmExpNode tree;			// expression translated by dictionary
        String parsedExpression;	// expression parsed by dictionary
        AggregationType overridenAggregationType;

        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only the wrapped field, so a HashSet of records holds at most
            // one record per field, which load relies on to merge its two sources.
            return this == obj || field.equals(((ParsedField)obj).field);
        }

        @Override
        public int hashCode() {
            return field.hashCode();
        }
    }
    
    /*
     * Handle one unresolved field.
     * Return value:
     *   -1 - if referenced field failed
     *    0 - if unresolved field refers to another unresolved field
     *    1 - if unresolved field does not refer to another unresolved field
     */
    private int processRef(HashMap dependencyMap, ParsedField parsed, WmCalcField unresolved) {
        // Looks up the referenced field's record in the map built by compileAll; the map holds
        // only fields of the current batch.
        ParsedField ref = (ParsedField)dependencyMap.get(unresolved);
        // A reference to a field outside the batch marks the referring field failed with a
        // field-not-found message.
        if (ref == null) {
            trace.error("Field lost from dependency: " +
                    unresolved.descriptiveString() + " refered by " +
                    parsed.field.descriptiveString());
            WmFieldNotFoundException ex = new WmFieldNotFoundException(unresolved);
            parsed.failed = true;
            parsed.error = ex.getLocalizedMessage();
            return -1;
        }
        // Failure propagates upward: a field that refers to a failed field fails too, and its
        // message embeds the referenced entity, field name and error.
        if (ref.failed) {
            trace.error(parsed.field.descriptiveString() + " refers to failed " + ref.field.descriptiveString());
            parsed.failed = true;
            parsed.error = LocalizedMessageReader.getMessage("dictionary.field.processing_error", new Object[]{ref.field.entity().entityName(), ref.field.fieldName(), ref.error});
            return -1;
        }
        // A referenced field with no outstanding references of its own counts as resolved (1); one
        // still waiting keeps this reference open (0).
        return ref.unresolved == null ? 1 : 0;
    }

    /*
     * Process List of new/changed KPI for compile
     */
    private void compileAll(KPICacheDictionary dictionary, ParsedField[] parsed) throws LocalizedException {
    	ElapsedTimer timer = new ElapsedTimer("compileAll");
    	timer.setCount(parsed.length);
    	
        // Key is the WmCalcField, so processRef can find the record of any referenced field in
        // this batch by the field object the dictionary reports.
        HashMap dependencyMap = new HashMap();
        for (int i = 0; i < parsed.length; i++)
            dependencyMap.put(parsed[i].field, parsed[i]);

        WmExpFactory factory = new WmExpFactory(dictionary);
        // First pass: translate each field that has not already failed during name parsing.
        for (int i = 0; i < parsed.length; i++)
            if (!parsed[i].failed)
                if (parsed[i].field.getSource() == null) {
                    parsed[i].failed = true;
                    parsed[i].error = "No expression";
                } else
                    try {
                        // The dictionary records the unresolved references and dependencies it
                        // meets while this field is parsed and printed; the two reset calls right
                        // after collect them, so they must run after each field and before the
                        // next parse, or lists of different fields would mix.
                        parsed[i].tree = factory.parse(parsed[i].field.entity(), parsed[i].field.getSource(), parsed[i].field.isUDC());
                        WmExpCacheParser parser = new WmExpCacheParser(dictionary, parsed[i].field.entity(), parsed[i].struct);
                        WmExpNode tree = parsed[i].tree.prepareCache(parser);
                        tree.print(parser);
                        parsed[i].expression = parser.getExpression();
                        parsed[i].unresolved = dictionary.resetUnresolvedReferences();
                        parsed[i].references = dictionary.resetDependencies();
                    } catch (LocalizedException ex) {
                        trace.error("compileAll() Failed to parse: " + parsed[i].field.fieldName() + ": " + ex.getMessage());
                        ex.printStackTrace();
                        parsed[i].failed = true;
                        parsed[i].error = ex.getMessage();
                        // On a parse failure the references gathered so far are discarded so they
                        // do not leak into the next field's lists.
                        dictionary.resetReferences();
                    }

        /*
         * At this point new and modified fields are translated and parsed.
         * Some of the fields have unresolved references (dependencies)
         */

        int processed = 0;
        // Fixed-point loop: each pass resolves references whose target has no outstanding
        // references, and passes repeat until one changes nothing. Example: A refers to B, B
        // refers to C, C refers to nothing; B's reference to C resolves, B's array becomes null,
        // then A's reference to B resolves in the same pass if A comes later in the array,
        // otherwise in the next. A cycle such as A and B referring to each other never resolves,
        // the loop stops, and both keep a non-null unresolved array.
        do {
            processed = 0;
            nextField:
            for (int i = 0; i < parsed.length; i++) {
                if (parsed[i].failed || parsed[i].unresolved == null)
                    continue;
                int count = 0;
                for (int j = 0; j < parsed[i].unresolved.length; j++) {
                    if (parsed[i].unresolved[j] == null)
                        continue;

                    // A group reference is cleared only when every member field is resolved; one
                    // member still waiting keeps the whole entry open, and any failed member fails
                    // the referring field.
                    if (parsed[i].unresolved[j] instanceof WmGroupField) {
                        WmCalcField[] calcs = ((WmGroupField)parsed[i].unresolved[j]).getFields();
                        int cc = 0;
                        for (int k = 0; k < calcs.length; k++)
                            switch (processRef(dependencyMap, parsed[i], calcs[k])) {
                                case -1:
                                    processed++;
                                    // The field has just failed, so its remaining references are
                                    // skipped; counting it as processed forces another pass so
                                    // fields that refer to it see the failure.
                                    continue nextField;
                                case 0:
                                    break;
                                case 1:
                                    cc++;
                                    break;
                            }
                        if (cc == calcs.length) {
                            parsed[i].unresolved[j] = null;
                            processed++;
                        } else
                            count++;
                    } else
                        switch (processRef(dependencyMap, parsed[i], parsed[i].unresolved[j])) {
                            case -1:
                                processed++;
                                continue nextField;
                            case 0:
                                count++;
                                break;
                            case 1:
                                parsed[i].unresolved[j] = null;
                                processed++;
                                break;
                        }
                }
                // No open entries remain, so the array is nulled; that null is what processRef
                // checks when other fields refer to this one.
                if (count <= 0) {
                    parsed[i].unresolved = null;
                    processed++;
                }
            }
        } while (processed > 0);
        
        timer.stop();
        trace.info("compileAll stats: " + timer);
    }
    
	/**
	 * When true, non-simple expressions are summarised with the sumsum aggregation instead of the
	 * field's own.
	 */
	private boolean forceSumSummarisation = false;
	/**
	 * When true, the counter aggregator override is switched on for every expression passed to
	 * generateParsedExpression.
	 */
	private boolean forceOverrideCounterAggregator = false;
	
    /*
     * pushEntityAggregator() and pushTimeAggregator()
     */
    private boolean generateParsedExpression(KPICacheDictionary dictionary, ParsedField parsed) {
    	try {
			WmExpCacheParser parser = new WmExpCacheParser(dictionary, parsed.field.entity(), parsed.struct);
			parsed.tree = (WmExpNode) parsed.tree.clone(); // work on a copy of the tree
			WmExpNode reduced = parsed.tree.reduce(parser);
			
			boolean isSimple = false;
			// Only a reduced tree that is a single attribute node can count as simple; any other
			// shape is treated as not simple.
			if (reduced instanceof WmExpFilterableAttrNode || reduced instanceof WmExpNamedAttributeNode) {
				isSimple = reduced.isSimple();
			}
							
			// Example: with forceSumSummarisation on, a non-simple field whose own aggregation is
			// avg is wrapped as sumsum, while a simple one keeps avg.
			AggregationType aggregationType = this.forceSumSummarisation && !isSimple ? AggregationType.sumsum : parsed.field.aggregationType();
				
			parsed.overridenAggregationType = aggregationType;
			
	        // The aggregator node name is "t" followed by the time part, for example "tsum" for a
	        // time part of sum.
	        WmTimeAggregationFunctionNode timeAggr = new WmTimeAggregationFunctionNode("t" + aggregationType.time(), aggregationType.time());
	        timeAggr.setFocalEntityObject(parsed.field.entity());
	
	        // Override is on when it is forced globally, or when sum summarisation is forced for a
	        // non-simple expression.
	        boolean counterOverride = this.forceOverrideCounterAggregator || (!isSimple && this.forceSumSummarisation);
	        parser.setOverrideCounterAggregator(counterOverride);
			
	        NodeEntityVisitor nodeEntityVisitor = new NodeEntityVisitor(parsed.field.entity());			
			// The visitor walks the tree from the field's entity and reports whether it reaches
			// attributes on more than one entity level; that result blocks both "before"
			// placements below.
			parsed.tree.acceptVisitor(nodeEntityVisitor);
			boolean multipleLevelEntity = nodeEntityVisitor.isMultipleLevelEntity();
			
			timeAggr.setMultipleEntityAggregation(multipleLevelEntity);
			
			trace.debug("generateParsedExpression() multi entity level: " + multipleLevelEntity);
			
			// Time aggregation goes before the calculation only for a single-level, non-simple
			// expression, with sum summarisation off, counter override forced, and a time part of
			// min or max in any case. Example: override on, sum off, time part "MAX" gives true;
			// time part "sum" gives false.
			boolean beforeTimeCalculation = !multipleLevelEntity && !isSimple && !this.forceSumSummarisation && this.forceOverrideCounterAggregator && counterOverride && (aggregationType.time().compareToIgnoreCase("min") == 0 || aggregationType.time().compareToIgnoreCase("max") == 0);
			
			// Entity aggregation goes before the calculation when the element part is min or max,
			// the expression is non-simple and single-level, sum summarisation is off, and either
			// the time aggregator was not placed before or the tree is not protectable.
			boolean beforeEntityCalculation = (aggregationType.element().compareToIgnoreCase("min") == 0 || aggregationType.element().compareToIgnoreCase("max") == 0) && !isSimple && !this.forceSumSummarisation && !multipleLevelEntity && (!beforeTimeCalculation || (beforeTimeCalculation && !parsed.tree.isProtectable()));
	        
	        WmExpNode tree = null;
			// Either the aggregator wraps the tree from outside or the tree places the aggregator
			// inside itself; the result feeds the entity step.
			if (beforeTimeCalculation) {
				tree = timeAggr.pushBeforeTimeAggregator(parser, parsed.tree);
			} else {
				tree = parsed.tree.pushTimeAggregator(parser, timeAggr);
			}
	        
	        //e-aggregator
	        WmEntityAggregationFunctionNode entityAggr = new WmEntityAggregationFunctionNode("e" + aggregationType.element(), aggregationType.element());
	        // Entity aggregator, named "e" plus the element part, is placed by the same two-way
	        // choice on the tree that already carries the time aggregator.
	        if (beforeEntityCalculation) {
	        	tree = entityAggr.pushBeforeEntityAggregator(parser, tree);
	        } else {
	        	tree = tree.pushEntityAggregator(parser, entityAggr);
	        }
	        // Printed only after both aggregators are in place, so the stored text includes them.
	        parsed.parsedExpression = tree.printParsedExpression(parser);
	        		        
	        trace.debug("generateParsedExpression() field: " + parsed.name + " original: " + parsed.expression + " parsed to: " + parsed.parsedExpression);
	        
	        return false;
    	} catch (WmDictionaryException ex) {
    		trace.error("generateParsedExpression() " + ex);
    		parsed.error = ex.getMessage();
    		ex.printStackTrace();
    	}
    	
    	return true;
    }

    /*
     * KPI recompile entry point
     * Returns: map of failed KPI to error message
     */
    public HashMap doCalcList(KPICacheDictionary dictionary, ParsedField[] parsed, boolean failOnError, boolean isUpdate) throws LocalizedException {
        // Stages run in a fixed order: name parsing, compileAll, error collection, aggregator
        // wrapping, storing. failOnError can stop before storing after either of the two error
        // checks; the returned map is keyed by WmCalcField with an error message.
        trace.info("doCalcList() " + parsed.length + " KPIs to compile");
        ElapsedTimer timer = new ElapsedTimer("time KPI compile ");
        timer.setCount(parsed.length);

        try {
	        /*
	         * Parse KPI names and add compile list
	         */
	        for (int i = 0; i < parsed.length; i++) {
	            try { 
	                // A name that fails to parse marks the field failed but still gets a fallback
	                // struct built from the raw field name and vendor, so the registration below
	                // has a vnName to use.
	                parsed[i].struct = dictionary.parseKPIName(parsed[i].field.fieldName(), parsed[i].field.getVendor());
	            } catch (LocalizedException ex) {
	                trace.error(parsed[i].field.entityName() + "." + parsed[i].field.fieldName() + ": " + ex.getMessage(), ex);
	                parsed[i].failed = true;
	                parsed[i].error = ex.getMessage();
	                parsed[i].struct = new KPIParsedName(parsed[i].field.fieldName(), null, null, null,
	                        dictionary.getVendorName(parsed[i].field.getVendor()), null, parsed[i].field.getVendor());
	            }

	            // Every field of the batch is registered before compileAll runs, so expressions in
	            // the batch can name each other whatever their order in the array.
	            dictionary.addUnresolvedField(parsed[i].struct.vnName, parsed[i].field);
	        }

	        /*
	         * Compile list fields
	         */
	        compileAll(dictionary, parsed);

	        /*
	         * Errors handling
	         */
	        HashMap errors = new HashMap();        
	        boolean failed = false;
	        for (int i = 0; i < parsed.length; i++) {
	            if (parsed[i].failed) {
	                // Only failures of fields marked updated trigger the early return; other
	                // fields in the batch can fail and still appear in the map without stopping
	                // the store stage.
	                failed = failed || parsed[i].updated;
	                errors.put(parsed[i].field, parsed[i].error);
	            }

	            // References still open after compileAll come from a cycle or a chain into one,
	            // and are reported with the recursion message.
	            if (parsed[i].unresolved != null) {
	                failed = failed || parsed[i].updated;
	                /*
	                 * Another compilation issue
	                 */
	                for (int j = 0; j < parsed[i].unresolved.length; j++)
	                    if (parsed[i].unresolved[j] != null)
	                        trace.debug(parsed[i].field.descriptiveString() + " refers to (reqursive?) " + parsed[i].unresolved[j].descriptiveString());
	                errors.put(parsed[i].field, LocalizedMessageReader.getMessage("dictionary.recursive.calc", 
	                		new Object[]{parsed[i].field.entityName(), parsed[i].field.fieldName()}));
	            }
	        }
	        
	        // Returning here skips aggregator wrapping and storing for the whole batch.
	        if (failOnError && failed)
	            return errors;
	        
	        /*
	         * Parsing section. All defined fields and dependencies are parsed at this point
	         */
	        for (int i = 0; i < parsed.length; i++) {
	        	// Only fields that compiled and resolved fully are wrapped with aggregators and
	        	// later stored.
	        	if (parsed[i].failed || parsed[i].unresolved != null)
	        		continue;
	        	
	            // A failure here counts whether or not the field was marked updated.
	            parsed[i].failed = generateParsedExpression(dictionary, parsed[i]);
	            //Parsing error
	            if (parsed[i].failed) {
	                failed = true;
	                errors.put(parsed[i].field, parsed[i].error);
	            }
	        }
	        
	        if (failOnError && failed)
	            return errors;
	        
	        /*
	         * Store the compiled fields
	         */
	        int numFailed = 0;
	        // Only records that are neither failed nor waiting on references are stored; every
	        // other record adds to numFailed for the log line.
	        for (int i = 0; i < parsed.length; i++) { 
	            if (!parsed[i].failed && parsed[i].unresolved == null) {
	            	
	            	String parsedExpression = null;
        			if (!parsed[i].failed)
        				parsedExpression = parsed[i].parsedExpression;
	            	
	                // isUpdate is passed through unchanged; load passes true and sync passes
	                // false.
	                persistenceManager.insertField(parsed[i].field, parsed[i].struct, parsed[i].expression, parsed[i].references, isUpdate, parsed[i].overridenAggregationType, parsedExpression);
	                
	                if (parsed[i].references != null) {
	                    List entities = new ArrayList(parsed[i].references.length);
	                    for (int j = 0; j < parsed[i].references.length; j++) {
	                        String entity = parsed[i].references[j].entityName();
	                        if (entities.contains(entity) == false)
	                            entities.add(entity);
	                    }
	                    String[] entitiesStr = new String[entities.size()];
	                    entities.toArray(entitiesStr);
	                }
	            } else {
	                numFailed++;
	            }
	        }
	        // Called once after the loop, following every insertField of the batch.
	        persistenceManager.clearBatchStatements();
	        timer.stop();
	        if (numFailed > 0) {
	        	trace.info(numFailed + " KPI out of " + parsed.length + " KPI were not compiled because of errors");
	        } else {
	        	trace.info("doCalcList() " + parsed.length + " KPIs were compiled statistics " + timer);
	        }
	        return errors;
        } finally {
        	// Runs on both early returns and on exceptions, so the manager's connection is cleared
        	// however the method ends.
        	persistenceManager.clearConnection();
        }
    }

    /*
     * KPI load entry point
     * Returns: map of failed KPI to error message
     */
    public HashMap load(Connection connection, WmCalcField[] fields, boolean force) throws LocalizedException
    {
        trace.info("KPICache: loading " + fields.length + " New KPI");
        
        KPICacheDictionary dictionary = null;
        
        try {       	
            // The dictionary is built on the persistence manager's connection.
            dictionary = new KPICacheDictionary(persistenceManager.getConnection());

            // Entity links are built before counters are preloaded and before unresolved KPIs are
            // read, all ahead of compilation.
            RollupBuilder builder = new RollupBuilder(persistenceManager.getConnection(), dictionary);
            builder.process();
            trace.info(builder.getConnectionsSize() + " entity links were generated");
            int counters = dictionary.preloadCounters();
            trace.info(counters + " counters were preloaded");

            // KPIs already marked unresolved in the store are recompiled together with the new
            // fields, so that fields blocked earlier can resolve against them.
            ArrayList unresolved = persistenceManager.loadUnresolved(dictionary);
            trace.info(unresolved.size() + " unresolved KPI were loaded from dictionary");

            HashSet unique = new HashSet();
            for (int i = 0; i < unresolved.size(); i++) {
                ParsedField parsed = new ParsedField();
                parsed.field = (WmCalcField)unresolved.get(i);
                parsed.name = parsed.field.descriptiveString();
                // ParsedField equality uses only the field, and HashSet.add keeps the first entry,
                // so a given field that is also in the unresolved list replaces the stored one below.
                unique.add(parsed);
            }
            for (int i = 0; i < fields.length; i++) {
                ParsedField parsed = new ParsedField();
                parsed.field = fields[i];
                parsed.name = parsed.field.descriptiveString();
                // updated marks fields the caller asked for; only their failures trigger
                // doCalcList's early return.
                parsed.updated = true;
                unique.remove(parsed);
                unique.add(parsed);
            }

            ParsedField[] resultingFields = new ParsedField[unique.size()];
            unique.toArray(resultingFields);

            // force becomes failOnError and isUpdate is true, so a failing requested field blocks
            // storing the whole batch when force is set.
            return doCalcList(dictionary, resultingFields, force, true);
        } finally {
            // Both the dictionary and the manager release their connection whether compilation
            // succeeded or threw.
            if (dictionary != null)
                dictionary.clearConnection();
        	persistenceManager.clearConnection();
        }
    }

    /*
     * Validate formulas in the UDC expr (also &kpi, &udc &innerUdc )
     */
    public String validate(KPICacheDictionary dictionary, String entityName, String kpiName, int vendorId, String expression, boolean isUDC) throws LocalizedException
    {
        // Passing no aggregator and no data type skips both of the checks that apply only to
        // single-identifier expressions.
        return validate(dictionary, entityName, kpiName, vendorId, expression, isUDC, null, null);
    }

    /**
     * Parses the expression for the named entity, prepares it, checks entity relations and
     * function arguments, then applies the optional data type and aggregator rules. Any problem
     * becomes a LocalizedException; otherwise the tree's printed form is returned.
     */
    public String validate(KPICacheDictionary dictionary, String entityName, String kpiName, int vendorId, String expression, boolean isUDC, String aggregator, String dataType) throws LocalizedException
    {
        WmEntity we = dictionary.findEntity(entityName);
        KPIParsedName vn = dictionary.parseKPIName(kpiName, vendorId);
        WmExpFactory factory = new WmExpFactory(dictionary);
        WmExpNode tree = factory.parse(we, expression, isUDC);
		// validateEntities reads the focal entity back from the tree, so it must be set before
		// that call.
		tree.setFocalEntity(entityName);
		WmExpCacheParser parser = new WmExpCacheParser(dictionary, we, vn);
        tree.prepareCache(parser);
        validateEntities(tree, dictionary);
        // A null result means the arguments are valid; otherwise element 0 is a message key and
        // the rest are its arguments.
        String[] error = tree.validateArguments(false, factory);
        
        // Data type is compared only when the whole expression is one UDC identifier.
        if (error == null && dataType != null && tree instanceof WmUDCIdentifierAttrNode) {
        	WmField field = ((WmUDCIdentifierAttrNode) tree).getField();
        	String dataTypeCode = fixDataType(dataType);
        	// A group field is compared through its member only when it has exactly one; otherwise
        	// the comparison is skipped.
        	if (field instanceof WmGroupField) {
        		WmCalcField[] calcs = ((WmGroupField)field).getFields();
        		if (calcs != null && calcs.length == 1)
        			field = calcs[0];
        		else
        			field = null;
        	}
       		// Example: dataType "Float" becomes "F"; if the identified field's data type is "I"
       		// the expression is rejected as unmatched.
       		if (field != null && !dataTypeCode.equals(field.getDataType()))
        		error = new String[] { "udc.validation.datatype.expression.unmatched", dataType };
        }
        // check the aggregator
        if (error==null&&aggregator!=null){
	        // Aggregator rules apply only to a single-identifier expression whose field, after
	        // unwrapping a one-member group, is a calc field in the EXT group.
	        if (tree instanceof WmUDCIdentifierAttrNode) {
	        	WmField field = ((WmUDCIdentifierAttrNode) tree).getField();
	        	if (field instanceof WmGroupField) {
	        		WmCalcField[] calcs = ((WmGroupField)field).getFields();
	        		if (calcs != null && calcs.length == 1){
	        			field = calcs[0];
	        		}
	        		else
	        			field = null;
	        	}
	       		if (field != null && field instanceof WmCalcField && FieldGroup.EXT.getCode().equals(((WmCalcField)field).getGroup())){
	       			AggregationType aggregationType = AggregationType.make(aggregator);
	       			String dataTypeCode = fixDataType(dataType);
	       			// For numeric types the time part must be one of avg, min, max, nil or count;
	       			// an aggregator whose time part is sum on an "I" field is rejected.
	       			if ("I".equals(dataTypeCode) || "F".equals(dataTypeCode)) {
	       				//avg only allowed for Float and Integer numeric 
	   	   				if((!"avg".equals(aggregationType.time())) && (!"min".equals(aggregationType.time())) && (!"max".equals(aggregationType.time())) && (!"nil".equals(aggregationType.time())) && (!"count".equals(aggregationType.time()))) {
	   	   					error = new String[] { "udc.validation.attribute.time.aggregation.invalid", aggregator, aggregationType.time(), dataType };
	   	   				}
	       			} else if ("S".equals(dataTypeCode)) {
	   	        		// For strings the time part must be min, max, nil or count, and then the
	   	        		// element part must not be sum or avg; fixDataType yields only I, F or S,
	   	        		// so every non-numeric type lands here.
	   	        		if(("min".equals(aggregationType.time())) || ("max".equals(aggregationType.time())) || ("nil".equals(aggregationType.time())) || ("count".equals(aggregationType.time()))){
	   	        			if("sum".equals(aggregationType.element())|| "avg".equals(aggregationType.element())) {
	   	    	        		//mathematical aggregations not allowed for string data types
	   	    	        		error = new String[] { "udc.validation.attribute.element.aggregation.invalid", aggregator, aggregationType.element(), dataType };
	   	    	        	} 
	   	        		}else {
	   	    	        		//mathematical aggregations not allowed for string data types
	   	    	        		error = new String[] { "udc.validation.attribute.time.aggregation.invalid", aggregator, aggregationType.time(), dataType };
	   	    	        	}  
	        		}
	       		}
	        }
        }
        
        // Example: {"key", "agg", "sum", "Float"} throws with key "key" and three arguments; a
        // one-element array throws with no arguments.
        if (error != null && error.length > 0) {
            if (error.length > 1) {
                String[] arguments = new String[error.length - 1];
                System.arraycopy(error, 1, arguments, 0, arguments.length);
                throw new LocalizedException(error[0], arguments);
            }
            throw new LocalizedException(error[0]);
        }

        // Print it and pass it back
        StringBuffer buffer = new StringBuffer();
        // Returns the tree's printed form as built after prepareCache.
        tree.buildString(buffer);
        return buffer.toString();
    }

    public String validate(KPICacheDictionary dictionary, UDCImpExpData udcData) throws LocalizedException {
    	
    	// UDC import data carries no vendor id, so -1 is passed with isUDC true.
    	return validate(dictionary, udcData.getEntityName(), udcData.getFieldName(), -1, udcData.getExpression(), true, udcData.getAggregator(), udcData.getDataType());
    }

    /**
     * Checks each node in tree.getChildren() that is a UDC identifier and names an entity other
     * than the focal one. Unrelated entities are rejected; parent entities are allowed only for
     * EXT-group fields or the vendor field; other relations pass.
     */
    private void validateEntities(WmExpNode tree, KPICacheDictionary dictionary) throws LocalizedException {
    	List treeNodes = tree.getChildren();
    	String focalEntityName = tree.getFocalEntity();
    	for (int i = 0; i < treeNodes.size(); i++) {
    		
    		WmExpNode thisChildNode = (WmExpNode) treeNodes.get(i);
    		if(thisChildNode instanceof WmUDCIdentifierAttrNode) {
    			WmUDCIdentifier thisChildNodeIdentifier = ((WmUDCIdentifierAttrNode) thisChildNode).getIdentifier();
    			if (thisChildNodeIdentifier != null) {
	    			String childNodeEntityName = thisChildNodeIdentifier.getEntity();
	    			// Entity names are compared ignoring case, so a reference to the focal entity
	    			// in any case needs no relation lookup.
	    			if (!focalEntityName.equalsIgnoreCase(childNodeEntityName)) {
	    				WmEntity focalEntity = dictionary.findEntity(focalEntityName);
	    				WmEntityRelation entityRelation = dictionary.findEntityRelation(focalEntity, childNodeEntityName);
	    				if (entityRelation == null) {
	    					String childNodePeg = thisChildNodeIdentifier.getPeg();
			    			throw new LocalizedException("udc.validation.invalid.field.selection.entity.unrelated", childNodeEntityName, childNodePeg, focalEntityName);	
	    				} 
	    				else {
	    					// For a parent relation, the field group is read only when the field
	    					// is a calc field; any other field type leaves it null and fails the
	    					// EXT test.
	    					if(entityRelation.isParent()) {	
	    						String fieldGroup = null;
	    						WmField field = ((WmUDCIdentifierAttrNode) thisChildNode).getField();
	    						if (field instanceof WmCalcField) {
	    							fieldGroup = ((WmCalcField) field).getGroup();
	    						}
	    						if (!FieldGroup.EXT.getCode().equals(fieldGroup)) {
	    							String fieldName = thisChildNodeIdentifier.getPeg();
		    						// strip the peg decoration
		    						if (fieldName.startsWith("{")) {
		    							fieldName = fieldName.substring(1);
		    						}
		    						if (fieldName.startsWith("&")) {
		    							fieldName = fieldName.substring(1);
		    						}
		    						if (fieldName.endsWith("}")) {
		    							fieldName = fieldName.substring(0, fieldName.length() - 1);
		    						}				    					
		    						// vendor may be taken from a parent entity
		    						if (!"vendor".equals(fieldName)) {
		    							String childPeg = thisChildNodeIdentifier.getPeg();
		    	    					throw new LocalizedException("udc.validation.invalid.field.selection.entity.not_child", childNodeEntityName, childPeg, focalEntityName);	
		    	    				}
	    						}
	    					}	    					
	    				}
	    			}
    			}
    			
    		}
    	}
    }
    // set to String Type if fieldDataType is invalid
    private String fixDataType(String fieldDataType) {
    	if (fieldDataType.length() > 0) {
    		switch (fieldDataType.charAt(0)) {
    			case 'I':
    			case 'F':
    				return fieldDataType.substring(0, 1);
    		}
    	}
    	return "S";
    }

    /*
    * Import UDC
    * Validate the formulas of the entire UDC (main UDC and internal UDCs with main one)
    ****************************************************************************
    * After importing the UDC table, it is necessary to re-load the UDC cache to refresh
    * the In memory object. The UDC cache will be re-loaded after latest updates(if any) are
    * commited to the UDC table once the parse operation is complete.
    ********************************************************************************
    */
    public UDCImpExpData parseUDC (KPICacheDictionary dictionary, UDCImpExpData udcData, int userId, int udcId, String[] technologies) throws LocalizedException {

        // Validation runs first, so an invalid expression throws before anything is written. The
        // main UDC is stored next and its id is passed on to the related UDCs; the returned object
        // is the input, updated with the translated expression and UUID.
        trace.debug("Parsing KPI expression: " + udcData.getExpression());

        // start validation
        validate(dictionary, udcData);

        // start UDC deal
        udcId = parseUDCCollection(dictionary, udcData, userId, udcId, technologies, true);
        
        // start UDC Related UDC deal
        WmEntity entity = dictionary.findEntity(udcData.getEntityName());
        // Related UDCs are processed with originalUDC false, so no UDC row is created or updated
        // for them; only their field entry is inserted.
        List collectedUdcs = persistenceManager.getUDCCollectionFields(udcData, entity, dictionary);
        for (int udcIndex = 0; udcIndex < collectedUdcs.size(); udcIndex++) {
        	UDCImpExpData udc = (UDCImpExpData) collectedUdcs.get(udcIndex);
        	parseUDCCollection(dictionary, udc, userId, udcId, technologies, false);
        }

        return udcData;
    }
    
    /**
     * Translates one UDC expression, creates or updates the UDC row when it is the main one,
     * stores the field with its dependencies and wrapped expression, writes back the translated
     * expression and UUID, and returns the field id as it stands after those calls.
     */
    private int parseUDCCollection (KPICacheDictionary dictionary, UDCImpExpData udcData, int userId, int udcId, String[] technologies, boolean originalUDC) throws LocalizedException {
    	
    	WmExpNode tree;

        WmEntity entity;
        KPIParsedName struct;
        String expression;

        entity = dictionary.findEntity(udcData.getEntityName());

        // The vendor is looked up by name, and the KPI name is parsed for that vendor.
        int vendorId = dictionary.findVendorId(udcData.getVendorName());
        struct = dictionary.parseKPIName(udcData.getFieldName(), vendorId);
        WmExpFactory factory = new WmExpFactory(dictionary);
        
        tree = factory.parse(entity, udcData.getExpression(), true);
       
        WmExpCacheParser parser = new WmExpCacheParser(dictionary, entity, struct);
        // prepareCache then print fills the parser's expression; the dictionary records
        // dependencies during these calls, and resetDependencies later collects them.
        tree = tree.prepareCache(parser);
        tree.print(parser);
        expression = parser.getExpression();

        trace.debug("Adding " + entity.entityName() + "." + struct.kpiName + " = " + expression);

        // The aggregation is resolved by the persistence manager from the aggregator name, not by
        // AggregationType.make as in loadUDC.
        AggregationType aggr = persistenceManager.getAggregationType(udcData.getAggregator());
                
        WmUDCField field = new WmUDCField (struct.kpiName,
                entity,
                udcData.getExpression(),
                aggr,
                struct.vendorId,
                udcData.getSbhDefinitionName(),
                udcData.getSbhRate());

        field.setFieldId(udcId);
        field.setComplex(udcData.isComplex());
        field.setSbhDefinitionName(udcData.getSbhDefinitionName());
        field.setSbhRate(udcData.getSbhRate());

        String dataType = fixDataType(udcData.getDataType());
        // Only the main UDC writes the UDC row, and udcId 0 means it does not exist yet, so it is
        // created rather than updated.
        if (originalUDC) {
        	if (udcId == 0) {
        		persistenceManager.createUDC(field, userId, dataType, udcData.getHeader1(), udcData.getHeader2(), udcData.getFieldDesc(), technologies, udcData.getUuid());
        	} else {
        		persistenceManager.updateUDC(field, userId, dataType, udcData.getHeader1(), udcData.getHeader2(), udcData.getFieldDesc(), technologies);
        	}
        }
        
        // insert the expression for the reference KPI generation
        field.setSource(expression);
        
        // Collected before generateParsedExpression runs, so the stored dependencies are those of
        // this parse only.
        WmField[] dependencies = dictionary.resetDependencies();
        
        /*
         * Parsing section. All defined fields and dependencies are parsed at this point
         */
        
    	String parsedExpression = null;
    	
        // The record is filled by hand with the prepared tree, since this path does not go through
        // compileAll.
        ParsedField parsed = new ParsedField();
		parsed.field = field;
		parsed.struct = struct;
        parsed.tree = tree;
		
		parsed.failed = generateParsedExpression(dictionary, parsed);
		
        // A failed wrapping does not stop the insert; the field is stored with a null parsed
        // expression.
        if (!parsed.failed){
			parsedExpression = parsed.parsedExpression;
        }
        
        // isUpdate is true whenever a UDC id was supplied.
        persistenceManager.insertField (field, struct, expression, dependencies, (udcId > 0), parsed.overridenAggregationType, parsedExpression);

        List entities = new ArrayList(dependencies.length);
        for (int j = 0; j < entities.size(); j++) {
            String ent = dependencies[j].entityName();
            if (entities.contains(ent) == false)
                entities.add(ent);
        }
        
        persistenceManager.clearBatchStatements();

        //set the return values (only the expression & the uuid)
        udcData.setTranslatedExpression(expression); // returns validated, translated expression
        // The UUID is read from the field after the persistence calls and handed back to the
        // caller.
        udcData.setUuid(field.getUuid());
        
        return field.getFieldId();
    }

    /*
     * Rename UDC
     */
    public WmUDCField[] renameUDC(KPICacheDictionary dictionary, String entityName, String fieldName, String newFieldName) throws LocalizedException {
        // Builds the renamed field with the old id, rewrites the source of every UDC that refers
        // to the old name, recompiles and updates each, then renames the field itself and stores
        // it again. Returns the dependent UDCs with their in-memory source already rewritten.
        WmEntity entity = dictionary.findEntity(entityName);
        WmUDCField field = (WmUDCField)dictionary.findKPIField(entity, fieldName);
        WmUDCField renamed = new WmUDCField(newFieldName, entity, field.getSource(),
                field.aggregationType(), field.getVendor(), field.getSbhDefinitionName(),
                field.getSbhRate());
        renamed.setFieldId(field.getFieldId());
        dictionary.addUnresolvedField( renamed.fieldName(), renamed);

        // Names containing a dot after the first character are written in braces. Example: entity
        // "Cell", old name "a.b", new name "c.d" gives pattern "[Cell]![{a.b}]" and replacement
        // "[Cell]![{c.d}]"; old name "x" gives "[Cell]![x]". The bracket style follows the old
        // name.
        boolean curlyB = fieldName.indexOf('.') > 0;
        String openB = curlyB ? "]![{" : "]![";
        String closeB = curlyB ? "}]" : "]";
        String pattern = "[" + entity.entityName() + openB + fieldName + closeB;
        String newPattern = "[" + entity.entityName() + openB + newFieldName + closeB;
        String upPattern = pattern.toUpperCase();
        int length = pattern.length();
        WmUDCField[] candidates = persistenceManager.getDependentUdcFields(pattern, dictionary);

        WmExpFactory factory = new WmExpFactory(dictionary);
        for ( int i = 0; i < candidates.length; i++ ) {
            String src = candidates[i].getSource();
            String upSrc = src.toUpperCase();
            StringBuffer buf = new StringBuffer();
            int ndx = 0, newNdx;
            // Searches the upper-cased copy so matching ignores case, but copies the unmatched
            // text from the original source so its case is kept.
            for ( ; (newNdx = upSrc.indexOf(upPattern, ndx)) >= 0; ) {
                buf.append(src.substring(ndx, newNdx));
                buf.append(newPattern);
                ndx = newNdx + length;
            }
            buf.append(src.substring(ndx));
            String udcExpression = buf.toString();
            // The rewritten expression is parsed and prepared again so that the stored KPI
            // expression, dependencies and wrapped expression all match the new name.
            WmExpNode tree = factory.parse(candidates[i].entity(), udcExpression, true);
            WmExpCacheParser parser = new WmExpCacheParser(dictionary, candidates[i].entity(), new KPIParsedName(candidates[i].fieldName()));
            tree = tree.prepareCache(parser);
            tree.print(parser);
            String kpiExpression = parser.getExpression();
            WmField[] dependencies = dictionary.resetDependencies();

			KPIParsedName struct = dictionary.parseKPIName(candidates[i].fieldName(), candidates[i].getVendor());
			
			ParsedField parsed = new ParsedField();
			parsed.field = candidates[i];
			parsed.struct = struct;
            parsed.tree = tree;
			
            String parsedExpression = null;
            parsed.failed = generateParsedExpression(dictionary, parsed);
            if (!parsed.failed){
            	parsedExpression = parsed.parsedExpression;
            }
            
            persistenceManager.updateUDCExpression (candidates[i], udcExpression, 
                    kpiExpression, dependencies, parsed.overridenAggregationType, parsedExpression);
            // Keeps the returned objects in step with what was just written.
            candidates[i].setSource(udcExpression); //Make in-memory field valid too
        }
        persistenceManager.clearBatchStatements();

        // Renamed only after every dependent expression has been rewritten to the new name.
        persistenceManager.renameUDCField(renamed, fieldName);
        // renameUDCField stores the renamed UDC with no dependencies, so those of its own
        // expression are stored again.
        dictionary.resetReferences();
        // The earlier reset discards references left from parsing the dependents, so the
        // dependencies passed to insertField come only from this parse of the renamed field's own
        // expression.
        WmExpCacheParser parser = new WmExpCacheParser(dictionary, entity, new KPIParsedName(newFieldName));
        factory.parse(entity, renamed.getSource(), true).prepareCache(parser).print(parser);
        persistenceManager.insertField(renamed, new KPIParsedName(newFieldName), parser.getExpression(),
                dictionary.resetDependencies(), true, renamed.aggregationType(), null);
        persistenceManager.clearBatchStatements();
        return candidates;
    }



    /*
     * Sync entry point - recompile the KPIs returned by startSync().
     */
    public HashMap sync() throws LocalizedException {
        // Recompiles every KPI returned by startSync with failOnError false, so clean fields are
        // stored even when others fail; errors are returned as a map. The work is committed, or
        // rolled back on any exception, and the manager's connection is closed in both cases.
        KPICacheDictionary dictionary = null;
        
        // Stays true unless doCalcList and the commit both complete, so any exception on the way
        // leads to the rollback branch.
        boolean failed=true;
        try{
        dictionary = new KPICacheDictionary(persistenceManager.getConnection(), false);
        RollupBuilder builder = new RollupBuilder(persistenceManager.getConnection(), dictionary);
        builder.process();
        
        trace.info(builder.getConnectionsSize() + " entity links were generated");
        int counters = dictionary.preloadCounters();
        trace.info(counters + " counters were preloaded");

	        ArrayList list = persistenceManager.startSync(dictionary);
	        trace.info(list.size() + " KPI to recompile");
	        ParsedField[] parsed = new ParsedField[list.size()];
	        for (int i = 0; i < parsed.length; i++) {
	            parsed[i] = new ParsedField();
	            parsed[i].field = (WmCalcField) list.get(i);
	            parsed[i].name = parsed[i].field.descriptiveString();
	        }

        /*
         * Start processing Loadmap formulas
         */
			HashMap errors = doCalcList(dictionary, parsed, false, false);
	        
			try{
	        	Connection connection = persistenceManager.getConnection();
	        	// Commit is issued only when the connection is not in auto-commit mode.
	        	if (!connection.getAutoCommit()){
	        		persistenceManager.getConnection().commit();
	        	}
	    	}catch (SQLException ex) {
	        	trace.error(ex.getMessage(), ex);
	        	throw new LocalizedException("dictionary.sqlerror", ex.getMessage());
	    	} 
			failed=false;
			return errors;
        }finally{
        	if (dictionary != null)
        		dictionary.clearConnection();
        	persistenceManager.clearConnection();
			// A failure rolls back and closes; success only closes, after the commit above.
			if (failed){
				WmSqlUtil.rollbackAndClose(persistenceManager.getConnection());
			}else{
				WmSqlUtil.closeConnection(persistenceManager.getConnection());
			}
        }
    }
	
    /**
     * Writes every UDC and its technology links as one UDCImpExpSet and returns how many UDCs were
     * written; with no UDCs it writes nothing and returns 0.
     */
    public int dumpUDC(Writer writer) throws IOException, LocalizedException {
        KPICacheDictionary dictionary = null;

        try {
            dictionary = new KPICacheDictionary(persistenceManager.getConnection());
            UDCImpExpData[] udcs = persistenceManager.loadUDCList(dictionary);
            if (udcs.length == 0)
                return 0;

            FieldTechnologyData[] techData = persistenceManager.loadUDCFieldTechnolody();

            UDCImpExpSet output = new UDCImpExpSet();
            output.setUdcData(udcs);
            output.setTechnologyData(techData);

            Marshaller marshal = new Marshaller(writer);
            marshal.setResolver(new XMLClassDescriptorResolverImpl());
            // Marshals as a fragment without an XML declaration.
            marshal.setMarshalAsDocument(false);
            marshal.marshal(output);

            return udcs.length;
        } catch (MarshalException e) {
            trace.error("Serialize failed", e);
            throw new LocalizedException("general.unexpected.error");
        } catch (ValidationException e) {
            trace.error("Serialize failed", e);
            throw new LocalizedException("general.unexpected.error");
        } finally {
            if (dictionary != null)
                dictionary.clearConnection();
        	persistenceManager.clearConnection();
        }
    }

    /**
     * Pairs a compiled record with its import data and gathers the technology names attached to it
     * from the import file.
     */
    private static class LoadUDCData {
        final ParsedField field;
        final UDCImpExpData udc;
        final ArrayList technologies = new ArrayList();
        int udcId = 0;

        LoadUDCData(ParsedField field_, UDCImpExpData udc_) {
            field = field_;
            udc = udc_;
        }
    }

    /**
     * Reads a UDCImpExpSet from the reader and imports it. Each UDC is checked for entity, vendor
     * and UUID, compiled with compileAll, linked to technologies, matched to an existing database
     * row by name, then created or updated. The returned strings describe every UDC or technology
     * entry that was skipped, while the rest are still imported.
     */
    public String[] loadUDC(Reader reader, String currentUserName) throws IOException, LocalizedException {
        KPICacheDictionary dictionary = null;
        ArrayList errorList = new ArrayList();
        // The user id is resolved once and used as the creator or updater of every UDC in the
        // file.
        int currentUser = persistenceManager.lookupUserId(currentUserName);

        try {
            UDCImpExpSet input = (UDCImpExpSet) Unmarshaller.unmarshal (UDCImpExpSet.class, reader);

            UDCImpExpData[] udc = input.getUdcData();
            // A file with no UDC fails the whole import.
            if (udc == null || udc.length == 0) {
                trace.error("No UDC found in input file");
                throw new LocalizedException("general.xml.parse.error");
            }

            dictionary = new KPICacheDictionary(persistenceManager.getConnection());

            ParsedField[] parsed = new ParsedField[udc.length];
            String[] technologies;

            for (int i = 0; i < udc.length; i++) {
                parsed[i] = new ParsedField();
                parsed[i].name = udc[i].getEntityName() + "." + udc[i].getFieldName();
                parsed[i].struct = new KPIParsedName(udc[i].getFieldName());
                // Checks run in order entity, vendor, UUID; the first failure marks the record
                // failed and leaves its field null, so later stages skip it.
                WmEntity entity = dictionary.findEntityUnchecked(udc[i].getEntityName());
                if (entity == null) {
                    parsed[i].failed = true;
                    trace.error("Failed to parse " + udc[i].getEntityName() + "." + parsed[i].struct.kpiName + ": Unknown entity");
                    parsed[i].error = "Unknown entity";
                } else {
                    int vendorId = dictionary.findVendorIdUnchecked(udc[i].getVendorName());
                    if (vendorId == -1) {
                        parsed[i].failed = true;
                        trace.error("Failed to parse " + udc[i].getEntityName() + "." + parsed[i].struct.kpiName + ": Unknown vendor");
                        parsed[i].error = "Unknown vendor";
                    } else {
                    	// validate UUID
                    	String errorMessage = persistenceManager.validateUUID(udc[i].getEntityName(), udc[i].getFieldName(), udc[i].getUuid());
                    	if (errorMessage != null) {
                            parsed[i].failed = true;
                            trace.error("Failed to parse " + udc[i].getEntityName() + "." + parsed[i].struct.kpiName + ": " + errorMessage);
                            parsed[i].error = errorMessage;                    		
                    	} else {
                    		parsed[i].field = new WmUDCField (
                                    parsed[i].struct.kpiName, entity, udc[i].getExpression(),
                                    AggregationType.make(udc[i].getAggregator()),
                                    vendorId, udc[i].getSbhDefinitionName(), udc[i].getSbhRate());
	                        // Only UDCs passing all three checks are registered, so batch members
	                        // can refer to each other during compileAll.
	                        dictionary.addUnresolvedField(parsed[i].struct.vnName, parsed[i].field);
                    	}
                    }
                }
            }

            /* Validate the list like Loadmap import */
            trace.debug("loadUDC(): compile all expressions");
            compileAll(dictionary, parsed);

            HashMap lookupMap = new HashMap();
            for (int i = 0; i < parsed.length; i++) {
                LoadUDCData load = new LoadUDCData (parsed[i], udc[i]);
                // Keys are "ENTITY.FIELD" in upper case, so technology entries and database rows
                // match regardless of case.
                lookupMap.put(parsed[i].name.toUpperCase(), load);
            }

            FieldTechnologyData[] fd = input.getTechnologyData();
            // A technology entry with no matching UDC or an unknown technology name adds an error
            // line but does not fail the UDC; a UDC left with no technology is refused later.
            for (int i = 0; i < fd.length; i++ ) {
                String key = fd[i].getEntityName() + "." + fd[i].getFieldName();
                LoadUDCData load = (LoadUDCData)lookupMap.get(key.toUpperCase());
                if (load == null) {
                    trace.warn("Could not find match for " + key + " " + fd[i].getTechName());
                    errorList.add("ERROR: No field for "+key + " " +fd[i].getTechName());
                } else {
                    String techName = fd[i].getTechName();

                    int technologyId = persistenceManager.findTechnologyIdUnchecked(techName);
                    if (technologyId == -1) {
                        trace.warn("Could not find technology for " + key + " " + fd[i].getTechName());
                        errorList.add("ERROR: No such technology "+key + " " +fd[i].getTechName());
                    } else {
                        load.technologies.add(techName);
                    }
                }
            }

            // Lookup udc ids
            ResultSet rs = null;
            // UDCs not matched keep field id 0 and are created rather than updated; an SQLException
            // while reading ends the import.
            try {
                // Columns read by position: 1 id, 2 name, 3 type, 4 expression, 5 aggregation tag,
                // 6 vendor id, 7 entity name, and for type "U" also 8 and 9 for the SBH definition
                // and rate.
                rs = persistenceManager.loadUDCFieldResultSet(dictionary);

                while (rs.next()) {
                    int fieldId = rs.getInt(1);
                    String fieldName = rs.getString(2);
                    String fieldType = rs.getString(3);
                    String expr = rs.getString(4);
                    String aggr = rs.getString(5);
                    AggregationType aggType = AggregationType.makeByTag(aggr);
                    int vendorId = rs.getInt(6);
                    String entityName = rs.getString(7);
                    WmEntity entity = dictionary.findEntity(entityName);

                    // A row is matched by comparing its field's descriptiveString, upper-cased,
                    // with the lookup keys; a match gives the imported field the stored id, so it
                    // is updated rather than created.
                    if (fieldType.equals("E")) {
                        WmCalcField calc = new WmCalcField(fieldName, entity, expr, aggType, vendorId);
                        calc.setFieldId(fieldId);
                        LoadUDCData data = (LoadUDCData)lookupMap.get(calc.descriptiveString().toUpperCase());
                        if (data != null && !data.field.failed) {
                            data.field.field.setFieldId(calc.getFieldId());
                        }
                    } else if (fieldType.equals("U")) {
                        String sbhDefinitionName = rs.getString(8);
                        String sbhRate = rs.getString(9);
                        WmUDCField calc = new WmUDCField(fieldName, entity, expr, aggType, vendorId, sbhDefinitionName, sbhRate);
                        calc.setFieldId(fieldId);
                        LoadUDCData data = (LoadUDCData)lookupMap.get(calc.descriptiveString().toUpperCase());
                        if (data != null && !data.field.failed) {
                            data.field.field.setFieldId(calc.getFieldId());
                        }
                    } else {
                        // A row with any field type other than "E" or "U" ends the whole import.
                        throw new LocalizedException("dictionary.field.unrecognized type",
                                entityName, fieldName, fieldType);
                    }
                }
            } catch (SQLException e) {
                trace.error(e.getMessage(), e);
                throw new LocalizedException("dictionary.sqlerror", e.getMessage());
            } finally {
                if (rs != null)
                    WmSqlUtil.close(rs);
            }

            /* Import into the DB */
            for (int i = 0; i < udc.length; i++) {
                String key = udc[i].getEntityName() + "." + udc[i].getFieldName();
                LoadUDCData data = (LoadUDCData)lookupMap.get(key.toUpperCase());
                // Failed records and records without technologies are reported and not written;
                // the others are written one by one.
                if (data != null) {
                    if (data.field.failed) {
                        trace.error("Will not create UDC " + data.field.name +": " + data.field.error);
                        errorList.add("ERROR: " + data.field.name + ": " + data.field.error);
                    } else if (data.technologies.size() == 0) {
                        trace.error("Will not create UDC " + data.field.name +": " + "No technologies");
                        errorList.add("ERROR: " + data.field.name + ": " + "No technology associated");
                    } else {

                        technologies = new String[data.technologies.size()];
                        data.technologies.toArray(technologies);
                        
                        // correct the data type of simple UDC expressions
                        fixUDCDataTypeFor9_1_2UDCImport(data.udc);
                        
                        // A positive id means a matching row was found above.
                        boolean update = data.field.field.getFieldId() > 0;
                        if (!update) {
                        	persistenceManager.createUDC ((WmUDCField)data.field.field, data.udc.isComplex(), currentUser, data.udc.getDataType(),
                            	data.udc.getHeader1(), data.udc.getHeader2(), data.udc.getFieldDesc(), technologies, data.udc.getUuid());
                        } else {
                        	persistenceManager.updateUDC ((WmUDCField)data.field.field, data.udc.isComplex(), currentUser, data.udc.getDataType(),
                                	data.udc.getHeader1(), data.udc.getHeader2(), data.udc.getFieldDesc(), technologies);                        	
                        }

	                    String parsedExpression = null;
						
	            		// A fresh record carries the tree that compileAll produced, so the
	            		// aggregator wrapping starts from that tree.
	            		ParsedField localParsed = new ParsedField();
	            		localParsed.field = data.field.field;
	            		localParsed.struct = data.field.struct;
	            		localParsed.tree = data.field.tree;
	            		localParsed.failed = generateParsedExpression(dictionary, localParsed);
	            		
	            		if (!localParsed.failed){
	            			parsedExpression = localParsed.parsedExpression;
	            		}
									
	                    // Stored with the expression and references from compileAll, and with the
	                    // wrapped expression only if wrapping succeeded.
	                    persistenceManager.insertField (data.field.field, data.field.struct,
                         data.field.expression, data.field.references, update,
                         localParsed.overridenAggregationType, localParsed.parsedExpression
						);
                    }
                }
            }

            // Called once after all UDCs of the file have been written.
            persistenceManager.clearBatchStatements();

            String[] errors = new String[errorList.size()];
            errorList.toArray(errors);
            return errors;
        } catch (MarshalException e) {
            // Unreadable or invalid XML reaches the caller as general.xml.parse.error.
            trace.error("Deserialize failed", e);
            throw new LocalizedException("general.xml.parse.error");
        } catch (ValidationException e) {
            trace.error("Deserialize failed", e);
            throw new LocalizedException("general.xml.parse.error");
        } finally {
            if (dictionary != null)
                dictionary.clearConnection();
            persistenceManager.clearConnection();
        }
    }
    
    
    /**
     * For a UDC whose whole expression is one field reference, looks up that field's data type and
     * overwrites the UDC's data type when they differ. A null expression, a non-matching
     * expression or a failed lookup leaves the data type unchanged; the UDC object is changed in
     * place before createUDC or updateUDC reads it.
     */
    private void fixUDCDataTypeFor9_1_2UDCImport(UDCImpExpData udc) {
    	
    	String udcExpression;
        Matcher simpleUDCExpressionMatcher;
    	
    	// parse UDC expression
        udcExpression = udc.getExpression();
        if(udcExpression == null) {
        	return;
        }
        
        // check if UDC is a simple expression
        simpleUDCExpressionMatcher = simpleUDCExpressionPattern.matcher(udcExpression);
    	if(simpleUDCExpressionMatcher.matches()) {

        	// read entity name and field name from simple expression
    		String entityName = simpleUDCExpressionMatcher.group(1);
    		String fieldName = simpleUDCExpressionMatcher.group(2);
    		if(trace.isDebugEnabled()) {
    			trace.debug("Simple UDC expression detected: \"[" + entityName + "]![{" + fieldName + "}]\", looking up DataType...");
    		}
    		
    		// lookup Data Type in database
    		String expressionDataType = null;
    		try {
    			expressionDataType = persistenceManager.lookupFieldDataType(entityName, fieldName);
    		} catch(LocalizedException le) {
    			// couldn't look up data type for some reason
    			trace.warn("Failed to lookup Data Type for UDC expression \"[" + entityName + "]![{" + fieldName + "}]\": " + le.getLocalizedMessage());
    		}
    		
    		// overwrite Data Type in UDC if it doesn't match
    		if(expressionDataType != null && !expressionDataType.equals(udc.getDataType())) {
    			trace.warn("Correcting Data Type of UDC " + udc.getEntityName() + "." + udc.getFieldName() + " from " + udc.getDataType() + " to " + expressionDataType);
    			udc.setDataType(expressionDataType);
    		}
    	}
    	
    	return;
    	
    }
    
    /**
     * Matches an optional-space "[Entity]![field]" in which the field may be a dotted word path
     * and each brace is optional. Example: "[Cell]![{a.b}]" gives group 1 "Cell" and group 2
     * "a.b", while "[Cell]![x] + 1" does not match.
     */
    protected static final Pattern simpleUDCExpressionPattern = Pattern.compile("^\\s*\\[(\\w+)\\]!\\[\\{?((\\w+\\.)*\\w+)\\}?\\]\\s*$");
    
    /*
     * Validate Loadmap columns
     */
   public String[] validateLoadmap() throws LocalizedException {
      // Both checks append to the same list, traffic columns first, and the collected messages are
      // returned as an array, empty when nothing is wrong.
      ArrayList errors = new ArrayList();
      persistenceManager.validateTrafficColumns(errors);
      persistenceManager.validateNCColumns(errors);
      String[] errs = new String[errors.size()];
      errors.toArray(errs);
      return errs;
   }

   /**
    * Compiles each field and wraps it with aggregators; on success the field's source is replaced
    * in place by the wrapped expression and the field is sent to updateAggegates. Fields that fail
    * are logged and left out, and the caller's array objects are changed.
    */
   public void addKPIAggregators(KPICacheDictionary dictionary, WmCalcField[] fields) throws LocalizedException{
	   WmExpFactory factory = new WmExpFactory(dictionary);
	   List calcFields = new ArrayList();
	    for (int i = 0; i < fields.length; i ++){
	    	ParsedField parsed=new ParsedField();
	    	try{
	    		parsed.field = fields[i];
	    		parsed.struct = dictionary.parseKPIName(parsed.field.fieldName(), parsed.field.getVendor());
	    		parsed.tree = factory.parse(parsed.field.entity(), parsed.field.getSource(), parsed.field.isUDC());
	    		WmExpCacheParser parser = new WmExpCacheParser(dictionary, parsed.field.entity(), parsed.struct);
	    		WmExpNode tree = parsed.tree.prepareCache(parser);
	    		tree.print(parser);
	    		parsed.expression = parser.getExpression();
	    		// Uses the same aggregator wrapping as the compile paths, so the two force flags
	    		// apply here too.
	    		parsed.failed = generateParsedExpression(dictionary, parsed);
	    		if (parsed.failed){
	    			trace.error("Failed to parse: " + fields[i].fieldName() + ": " + parsed.error);
	    		}else{
		    		fields[i].setSource(parsed.parsedExpression);
		    		calcFields.add(fields[i]);
	    		}
	    	}catch (LocalizedException ex) {
	    			trace.error("Failed to parse: " + fields[i].fieldName() + ": " + ex.getMessage());
	    			ex.printStackTrace();
	    	}
	    	
	    }
	    // Only fields that wrapped successfully reach updateAggegates, in their original order.
	    WmCalcField[] parsedField =(WmCalcField[])calcFields.toArray(new WmCalcField[calcFields.size()]);
	    persistenceManager.updateAggegates(parsedField);
   }
}
