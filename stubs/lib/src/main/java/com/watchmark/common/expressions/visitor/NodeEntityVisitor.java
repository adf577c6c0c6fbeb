/*
 * Stand-in for the expression library's entity visitor (the library is not served): finds out
 * whether an expression refers to fields of other entities than its focal one.
 */
package com.watchmark.common.expressions.visitor;

import com.watchmark.common.expressions.WmEntity;

public class NodeEntityVisitor {
	private final WmEntity focalEntity;
	private boolean multipleLevelEntity;

	public NodeEntityVisitor(WmEntity focalEntity) {
		this.focalEntity = focalEntity;
	}

	/** Called with the entity of each field the expression refers to. */
	public void visit(WmEntity entity) {
		if (entity.entityId() != focalEntity.entityId())
			multipleLevelEntity = true;
	}

	public boolean isMultipleLevelEntity() {
		return multipleLevelEntity;
	}
}
