/*
 * Stand-in for the expression library's expression parser (the library is not served). The
 * grammar: numbers, + - * /, parentheses and field references "[Entity]![name]", the name in
 * braces when it holds a dot and with an optional leading ampersand, e.g. "[Cell]![{&vendor}]".
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.udc.WmUDCIdentifierAttrNode;

public class WmExpFactory {
	/** The references are resolved later, through the dictionary of the cache parser. */
	public WmExpFactory(WmExpDictionary dictionary) {
	}

	/**
	 * Parses the expression of a KPI, or of a UDC when isUDC is set, of the entity, which becomes
	 * the tree's focal entity.
	 */
	public WmExpNode parse(WmEntity entity, String expression, boolean isUDC) throws LocalizedException {
		Parser parser = new Parser(expression, isUDC);
		WmExpNode tree = parser.expression();
		parser.skipBlanks();
		if (parser.pos < expression.length())
			throw parser.error();
		if (entity != null)
			tree.setFocalEntity(entity.entityName());
		return tree;
	}

	private static final class Parser {
		private final String text;
		private final boolean isUDC;
		int pos;

		Parser(String text, boolean isUDC) {
			this.text = text;
			this.isUDC = isUDC;
		}

		LocalizedException error() {
			return new LocalizedException("expression.syntax.error", String.valueOf(pos + 1), text);
		}

		void skipBlanks() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		/** Skips blanks and takes the next character when it is one of the given ones. */
		char take(String characters) {
			skipBlanks();
			if (pos < text.length() && characters.indexOf(text.charAt(pos)) >= 0)
				return text.charAt(pos++);
			return 0;
		}

		WmExpNode expression() throws LocalizedException {
			return chain(WmExpOperatorNode.ADDITIVE, "+-");
		}

		private WmExpNode chain(int level, String operators) throws LocalizedException {
			WmExpNode first = level == WmExpOperatorNode.ADDITIVE ? chain(WmExpOperatorNode.MULTIPLICATIVE, "*/") : factor();
			WmExpOperatorNode node = null;
			for (char operator; (operator = take(operators)) != 0;) {
				if (node == null)
					node = new WmExpOperatorNode(level, first);
				node.add(operator, level == WmExpOperatorNode.ADDITIVE ? chain(WmExpOperatorNode.MULTIPLICATIVE, "*/") : factor());
			}
			return node == null ? first : node;
		}

		private WmExpNode factor() throws LocalizedException {
			if (take("(") != 0) {
				WmExpNode inner = expression();
				if (take(")") == 0)
					throw error();
				return inner;
			}
			if (take("[") != 0)
				return reference();
			int start = pos;
			take("-");
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			String number = text.substring(start, pos).trim();
			try {
				Double.parseDouble(number);
			} catch (NumberFormatException e) {
				pos = start;
				skipBlanks();
				throw error();
			}
			return new WmExpNumberNode(number);
		}

		/** "[Entity]![name]", the opening bracket already taken. */
		private WmExpNode reference() throws LocalizedException {
			String entity = upTo("]");
			if (!text.startsWith("![", pos))
				throw error();
			pos += 2;
			String peg = text.startsWith("{", pos) ? upTo("}") + "}" : "";
			peg += upTo("]");
			if (entity.trim().length() == 0 || peg.length() == 0)
				throw error();
			return isUDC ? new WmUDCIdentifierAttrNode(entity, peg) : new WmExpNamedAttributeNode(entity, peg);
		}

		/** The text up to the closing character, which is taken too. */
		private String upTo(String closing) throws LocalizedException {
			int end = text.indexOf(closing, pos);
			if (end < 0)
				throw error();
			String part = text.substring(pos, end);
			pos = end + 1;
			return part;
		}
	}
}
