package com.bradevan.safe.enums;

/**
 * Enum for known field identifiers used in the platform.
 */
public enum EnumFieldIdentifier {
    /**
     * Batch Type field
     */
    BATCH_TYPE;
}
