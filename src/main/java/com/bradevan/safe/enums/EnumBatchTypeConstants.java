package com.bradevan.safe.enums;

/**
 * Enum for batch type related constants
 */
public enum EnumBatchTypeConstants {
    
    BATCH_TYPE_FIELD_TITLE("Batch Type"),
    BATCH_TYPE_FIELD_DESCRIPTION("Custom type classification for Batches and Batch Groups"),
    BATCH_TYPE_FIELD_CODE("0");
    
    private final String value;
    
    EnumBatchTypeConstants(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * Returns the default batch type values
     *
     * @return array of default batch type strings
     */
    public static String[] getDefaultBatchTypes() {
        // Each call builds a new array, so a caller can change its copy without affecting later
        // callers.
        return new String[] {"Products", "Projects", "Value Streams", "Components", "Enablers",
            "Regulatory / Compliance"};
    }
}
