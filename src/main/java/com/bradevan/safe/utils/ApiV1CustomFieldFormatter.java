/*
 * Turns a stored field value into its API form: date-picker values become dd-MMM-yyyy text,
 * simple-editor and text-field values lose their HTML, and anything else, or a null value or type,
 * passes through unchanged.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.enums.EnumFieldTypes;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats the stored value of a user-defined field for the v1 public API, by the field's type. */
public class ApiV1CustomFieldFormatter {

	public static Object format(Object rawValue, String type) {
		if (rawValue == null || type == null) {
			return rawValue;
		}
		if (EnumFieldTypes.DATE_PICKER.getFieldType().equals(type)) {
			if (rawValue instanceof Date) {
				// A new formatter on each call, since SimpleDateFormat instances are not
				// thread-safe and must not be shared.
				return new SimpleDateFormat("dd-MMM-yyyy").format((Date) rawValue);
			}
			if (rawValue instanceof Number) {
				// A number is read as epoch milliseconds, so 0 prints as the epoch day in the
				// server's default time zone.
				return new SimpleDateFormat("dd-MMM-yyyy").format(new Date(((Number) rawValue).longValue()));
			}
			return String.valueOf(rawValue);
		}
		if (EnumFieldTypes.SIMPLE_EDITOR.getFieldType().equals(type) || EnumFieldTypes.TEXT_FIELD.getFieldType().equals(type)) {
			return HtmlToPlainTextUtil.stripHtml(String.valueOf(rawValue));
		}
		return rawValue;
	}
}
