/*
 * Stand-in for the expression library's attribute node (the library is not served).
 */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;

public abstract class WmExpFilterableAttrNode extends WmExpNode {
}
