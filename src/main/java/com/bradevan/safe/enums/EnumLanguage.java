package com.bradevan.safe.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EnumLanguage {
    EN("en", "English"),
    FI("fi", "Suomi"),
    DE("de", "Deutsch"),
    ES("es", "Español"),
    FR("fr", "Français"),
    JA("ja", "日本語"),
    ZH("zh", "中文");

    private static final Logger log = LoggerFactory.getLogger(EnumLanguage.class);


    private final String code;
    private final String label;

    EnumLanguage(String code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Used during JSON Serialization (Java -> JSON).
     * Writes the language code (e.g. "fi") instead of the constant name.
     */
    @JsonValue
    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Used during JSON Deserialization (JSON -> Java).
     * Strict validation: Returns NULL if code is unknown.
     */
    @JsonCreator
    public static EnumLanguage fromCode(String code) {
        // A null returns at once without logging; only non-null unknown codes produce the warning.
        if (code == null) {
            return null;
        }
        // The comparison ignores case, so "FI" and "fi" both give FI.
        for (EnumLanguage lang : EnumLanguage.values()) {
            if (lang.getCode().equalsIgnoreCase(code)) {
                return lang;
            }
        }
        // Returning null instead of throwing means a JSON field holding an unknown code
        // deserializes to null instead of failing the whole request.
        log.warn("Unknown language code '{}' — no matching EnumLanguage, returning null", code);
        return null; // Invalid or unknown codes are treated as not set
    }

    /**
     * Converts an incoming String code to the matching Enum.
     *  @param code e.g. "en"
     *  @return the matching EnumLanguage,
     *               or EN if code is null or not found
     */
    public static EnumLanguage getByCodeOrDefault(String code) {
        // Any code fromCode rejects falls back to EN. For example, "xx" logs a warning and yields
        // EN, "De" yields DE, and null yields EN without a warning.
        EnumLanguage lang = fromCode(code);
        return lang != null ? lang : EN;
    }
}
