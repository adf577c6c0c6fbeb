/*
 * Stand-in for the expression library's expression tree (the library is not served). A tree of
 * numbers, operators, field references and aggregation functions, as WmExpFactory parses it from
 * text such as "[Cell]![drops] / [Cell]![attempts] * 100".
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.watchmark.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;
import com.watchmark.common.expressions.visitor.NodeEntityVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WmExpNode implements Cloneable {
	/** Numbers, references and functions bind tighter than any operator. */
	protected static final int ATOM = 3;

	private String focalEntity;

	/**
	 * Prints the node: references as written when asWritten is set, else in the cache's form
	 * "[ENTITY]![name]" of the fields they resolved to.
	 */
	public abstract void append(StringBuffer out, boolean asWritten);

	/** How tightly the node binds, for the parentheses an operator puts around it. */
	protected int precedence() {
		return ATOM;
	}

	/** A copy of the whole tree; resolved fields are shared, not copied. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The tree with its constant parts computed; the tree itself is left as it is. */
	public WmExpNode reduce(WmExpCacheParser parser) throws WmDictionaryException {
		return this;
	}

	/** Whether the node is a reference to a field of string data type. */
	protected boolean isStringField() {
		return false;
	}

	/** Whether the node is a plain reference to a single field. */
	public boolean isSimple() {
		return false;
	}

	/** Resolves every field reference through the parser's dictionary. Returns this tree. */
	public WmExpNode prepareCache(WmExpCacheParser parser) throws LocalizedException {
		for (Object child : getChildren())
			((WmExpNode) child).prepareCache(parser);
		return this;
	}

	/** Prints the resolved tree as the cache expression into the parser. */
	public void print(WmExpCacheParser parser) throws LocalizedException {
		parser.setExpression(text(false));
	}

	public void acceptVisitor(NodeEntityVisitor visitor) {
		for (Object child : getChildren())
			((WmExpNode) child).acceptVisitor(visitor);
	}

	/** Whether the tree divides, so that its parts are aggregated before the division. */
	public boolean isProtectable() {
		for (Object child : getChildren())
			if (((WmExpNode) child).isProtectable())
				return true;
		return false;
	}

	/** Puts a copy of the time aggregation function around each field reference. */
	public WmExpNode pushTimeAggregator(WmExpCacheParser parser, WmTimeAggregationFunctionNode function) throws WmDictionaryException {
		return this;
	}

	/** Puts a copy of the entity aggregation function around each time-aggregated part. */
	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode function) throws WmDictionaryException {
		return this;
	}

	/** The tree with its aggregation functions, in the cache's form. */
	public String printParsedExpression(WmExpCacheParser parser) throws WmDictionaryException {
		return text(false);
	}

	public void setFocalEntity(String entityName) {
		focalEntity = entityName;
	}

	/** The name of the entity the expression is computed for. */
	public String getFocalEntity() {
		return focalEntity;
	}

	/**
	 * Checks the operands: null when they are fine, else the message key followed by its
	 * arguments. A string field may be an operand of arithmetic only when allowStrings is set.
	 */
	public String[] validateArguments(boolean allowStrings, WmExpFactory factory) {
		for (Object child : getChildren()) {
			String[] error = ((WmExpNode) child).validateArguments(allowStrings, factory);
			if (error != null)
				return error;
		}
		return null;
	}

	/** Prints the expression with its references as written. */
	public void buildString(StringBuffer buffer) {
		append(buffer, true);
	}

	/** The operands of the node, in order. */
	public List getChildren() {
		return Collections.EMPTY_LIST;
	}

	protected String text(boolean asWritten) {
		StringBuffer out = new StringBuffer();
		append(out, asWritten);
		return out.toString();
	}

	/** Deep copies of the nodes, for clone. */
	protected static List<WmExpNode> cloneAll(List<WmExpNode> nodes) {
		List<WmExpNode> copies = new ArrayList<WmExpNode>(nodes.size());
		for (WmExpNode node : nodes)
			copies.add((WmExpNode) node.clone());
		return copies;
	}

	@Override
	public String toString() {
		return text(true);
	}
}
