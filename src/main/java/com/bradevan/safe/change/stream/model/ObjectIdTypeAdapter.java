/*
 * Lets Gson write and read ObjectId values as JSON strings, with JSON null handled in both
 * directions.
 */
package com.bradevan.safe.change.stream.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.bson.types.ObjectId;

/** Gson form of an ObjectId: its hex string. */
public class ObjectIdTypeAdapter extends TypeAdapter<ObjectId> {

	@Override
	public void write(JsonWriter out, ObjectId value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(value.toHexString());
		}
	}

	@Override
	public ObjectId read(JsonReader in) throws IOException {
		// The null token must be consumed with nextNull, or the reader stays on it. A string that
		// is not 24 hex characters makes the ObjectId constructor throw IllegalArgumentException.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return new ObjectId(in.nextString());
	}
}
