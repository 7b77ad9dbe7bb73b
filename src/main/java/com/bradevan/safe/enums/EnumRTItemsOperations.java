/*
 * Declares four bare operation constants: MOVE, COPY, MOVE_FIELD and COPY_FIELD.
 */
package com.bradevan.safe.enums;

public enum EnumRTItemsOperations {
	MOVE,
	COPY,
	MOVE_FIELD,
	COPY_FIELD
}
