/*
 * Shares one configured Jackson ObjectMapper.
 */
package com.bradevan.safe.change.stream.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** The Jackson mapper that writes change stream documents to JSON for the mirror deserializer. */
public class CustomObjectMapper {

	/**
	 * An object with no serializable properties is written as {} instead of throwing. The single
	 * instance is reused, which Jackson allows across threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static ObjectMapper getMapper() {
		return MAPPER;
	}
}
