/*
 * Pairs an input field name with the field it maps to, along with an optional key, a date format
 * and a mapping flag. Equality and hashing use only inputField, compared without regard to case.
 * So "Title"→"a" and "TITLE"→"b" are equal, and in a HashSet they collapse to one entry.
 */
package com.bradevan.safe.vos;

import java.io.Serializable;

public class MappedFieldVO implements Serializable{
	public MappedFieldVO(String inputField) {
		this.inputField = inputField;
	}
	private static final long serialVersionUID = 5755900804664688101L;
	private String inputField;
	private String mappedField;
	/**
	 * Defaults to true; the one- and two-argument constructors keep it, while the three- and
	 * four-argument ones overwrite it, even with null.
	 */
	private Boolean isMappedField = true;
	private String key = null;
	private String dateFormate = null;
	
	public Boolean getIsMappedField() {
		return isMappedField;
	}
	public void setIsMappedField(Boolean isMappedField) {
		this.isMappedField = isMappedField;
	}
	public MappedFieldVO(String inputField, String mappedField) {
		super();
		this.inputField = inputField;
		this.mappedField = mappedField;
	}
	public MappedFieldVO(String inputField, String mappedField, Boolean isMappedField) {
		super();
		this.inputField = inputField;
		this.mappedField = mappedField;
		this.isMappedField = isMappedField;
	}
	public MappedFieldVO(String inputField, String mappedField, Boolean isMappedField, String key) {
		super();
		this.inputField = inputField;
		this.mappedField = mappedField;
		this.isMappedField = isMappedField;
		this.key = key;
	}
	public String getInputField() {
		return inputField;
	}
	public void setInputField(String inputField) {
		this.inputField = inputField;
	}
	public String getMappedField() {
		return mappedField;
	}
	public void setMappedField(String mappedField) {
		this.mappedField = mappedField;
	}
	/**
	 * Skips null parts and never prints key or dateFormate. With only inputField "a" set and
	 * isMappedField null, the output is "MappedFieldVO [inputField=a, ]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MappedFieldVO [");
		if (inputField != null) {
			builder.append("inputField=");
			builder.append(inputField);
			builder.append(", ");
		}
		if (mappedField != null) {
			builder.append("mappedField=");
			builder.append(mappedField);
			builder.append(", ");
		}
		if (isMappedField != null) {
			builder.append("isMappedField=");
			builder.append(isMappedField);
		}
		builder.append("]");
		return builder.toString();
	}
	/**
	 * A null inputField hashes to 31. For "Ab", the helper gives 3105, so the result is 31 + 3105
	 * = 3136.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((inputField == null) ? 0 : caseInsensitiveHash(inputField));
		return result;
	}
	/**
	 * Folds each code point through upper then lower case, so strings that equalsIgnoreCase treats
	 * as equal produce the same hash. For "Ab": 97, then 31*97+98 = 3105.
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
	/**
	 * Uses instanceof, so a subclass instance can equal this one, and only inputField takes part
	 * in the comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MappedFieldVO))
			return false;
		MappedFieldVO other = (MappedFieldVO) obj;
		if (inputField == null) {
			if (other.inputField != null)
				return false;
		} else if (!inputField.equalsIgnoreCase(other.inputField))
			return false;
		return true;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getDateFormate() {
		return dateFormate;
	}
	public void setDateFormate(String dateFormate) {
		this.dateFormate = dateFormate;
	}
}
