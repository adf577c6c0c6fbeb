/*
 * Stand-in for the expression library's named attribute node (the library is not served).
 */
package com.watchmark.common.expressions.basic;

public abstract class WmExpNamedAttributeNode extends WmExpFilterableAttrNode {
}
