/*
 * Stand-in for the expression library's field-not-found exception (the library is not served).
 */
package com.watchmark.common.expressions.exception;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;

public class WmFieldNotFoundException extends WmDictionaryException {
	private static final long serialVersionUID = 1L;

	public WmFieldNotFoundException(WmField field) {
		super("dictionary.field.notfound", field.entityName(), field.fieldName());
	}

	public WmFieldNotFoundException(WmEntity entity, String fieldName) {
		super("dictionary.field.notfound", entity.entityName(), fieldName);
	}
}
