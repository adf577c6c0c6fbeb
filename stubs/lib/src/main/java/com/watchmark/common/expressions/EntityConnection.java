/*
 * Stand-in for the expression library's entity connection (the library is not served): a link
 * from a child entity to a parent entity through a path of NC fields. Two connections are equal
 * when their two entities are, whatever their paths.
 */
package com.watchmark.common.expressions;

import com.watchmark.common.expressions.nc.WmNCField;

public class EntityConnection {
	private final WmEntity child;
	private final WmEntity parent;
	private final WmNCField[] path;
	private int distance;

	public EntityConnection(WmEntity child, WmEntity parent, WmNCField[] path) {
		this.child = child;
		this.parent = parent;
		this.path = path;
	}

	public WmEntity getChild() {
		return child;
	}

	public WmEntity getParent() {
		return parent;
	}

	public WmNCField[] getPath() {
		return path;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityConnection))
			return false;
		EntityConnection other = (EntityConnection) obj;
		return child == other.child && parent == other.parent;
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(child) + System.identityHashCode(parent);
	}
}
