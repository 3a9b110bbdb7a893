// Stand-in for the Confluence host API (com.atlassian.querylang.fields.BaseFieldHandler).
package com.atlassian.querylang.fields;

import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import java.util.Set;

public abstract class BaseFieldHandler {
	private final String fieldName;

	protected BaseFieldHandler(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	protected void validateSupportedOp(Enum<?> op, Set<? extends Enum<?>> supported) {
		if (!supported.contains(op)) {
			throw new BadRequestException("Operator " + op + " is not supported for field " + fieldName);
		}
	}
}
