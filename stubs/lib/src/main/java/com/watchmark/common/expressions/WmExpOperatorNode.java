/*
 * Part of the expression library stand-in: a chain of operands joined by operators of one level,
 * + and - or * and /, as in "a - b + c".
 */
package com.watchmark.common.expressions;

import com.watchmark.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.watchmark.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.watchmark.common.expressions.kpi.WmExpCacheParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class WmExpOperatorNode extends WmExpNode {
	static final int ADDITIVE = 1, MULTIPLICATIVE = 2;

	private List<WmExpNode> operands = new ArrayList<WmExpNode>();
	/** operators.get(i) stands between operands i and i + 1. */
	private final List<Character> operators = new ArrayList<Character>();
	private final int level;

	WmExpOperatorNode(int level, WmExpNode first) {
		this.level = level;
		operands.add(first);
	}

	void add(char operator, WmExpNode operand) {
		operators.add(operator);
		operands.add(operand);
	}

	@Override
	protected int precedence() {
		return level;
	}

	@Override
	public void append(StringBuffer out, boolean asWritten) {
		for (int i = 0; i < operands.size(); i++) {
			if (i > 0)
				out.append(' ').append(operators.get(i - 1)).append(' ');
			WmExpNode operand = operands.get(i);
			boolean parentheses = operand.precedence() <= level;
			if (parentheses)
				out.append('(');
			operand.append(out, asWritten);
			if (parentheses)
				out.append(')');
		}
	}

	@Override
	public List getChildren() {
		return operands;
	}

	@Override
	public Object clone() {
		WmExpOperatorNode copy = (WmExpOperatorNode) super.clone();
		copy.operands = cloneAll(operands);
		return copy;
	}

	/** Computes the chain when all its operands are numbers, except a division by zero. */
	@Override
	public WmExpNode reduce(WmExpCacheParser parser) throws WmDictionaryException {
		WmExpOperatorNode reduced = new WmExpOperatorNode(level, operands.get(0).reduce(parser));
		reduced.setFocalEntity(getFocalEntity());
		for (int i = 1; i < operands.size(); i++)
			reduced.add(operators.get(i - 1), operands.get(i).reduce(parser));
		for (WmExpNode operand : reduced.operands)
			if (!(operand instanceof WmExpNumberNode))
				return reduced;
		double value = ((WmExpNumberNode) reduced.operands.get(0)).value();
		for (int i = 1; i < reduced.operands.size(); i++) {
			double operand = ((WmExpNumberNode) reduced.operands.get(i)).value();
			switch (reduced.operators.get(i - 1)) {
			case '+': value += operand; break;
			case '-': value -= operand; break;
			case '*': value *= operand; break;
			default:
				if (operand == 0)
					return reduced;
				value /= operand;
			}
		}
		return new WmExpNumberNode(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
	}

	@Override
	public boolean isProtectable() {
		return operators.contains('/') || super.isProtectable();
	}

	@Override
	public WmExpNode pushTimeAggregator(WmExpCacheParser parser, WmTimeAggregationFunctionNode function) throws WmDictionaryException {
		for (int i = 0; i < operands.size(); i++)
			operands.set(i, operands.get(i).pushTimeAggregator(parser, function));
		return this;
	}

	@Override
	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode function) throws WmDictionaryException {
		for (int i = 0; i < operands.size(); i++)
			operands.set(i, operands.get(i).pushEntityAggregator(parser, function));
		return this;
	}

	/** A string field can't be an operand, nor can a division be by zero. */
	@Override
	public String[] validateArguments(boolean allowStrings, WmExpFactory factory) {
		for (int i = 0; i < operands.size(); i++) {
			WmExpNode operand = operands.get(i);
			if (i > 0 && operators.get(i - 1) == '/' && operand instanceof WmExpNumberNode && ((WmExpNumberNode) operand).value() == 0)
				return new String[] { "expression.division.zero", toString() };
			if (!allowStrings && operand.isStringField())
				return new String[] { "expression.operand.string", operand.toString() };
		}
		return super.validateArguments(allowStrings, factory);
	}
}
