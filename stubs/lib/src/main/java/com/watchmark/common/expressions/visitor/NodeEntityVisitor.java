/*
 * Stand-in for the expression library's entity visitor (the library is not served).
 */
package com.watchmark.common.expressions.visitor;

import com.watchmark.common.expressions.WmEntity;

public class NodeEntityVisitor {
	public NodeEntityVisitor(WmEntity focalEntity) {
		throw new UnsupportedOperationException("NodeEntityVisitor");
	}

	public boolean isMultipleLevelEntity() {
		throw new UnsupportedOperationException("isMultipleLevelEntity");
	}
}
