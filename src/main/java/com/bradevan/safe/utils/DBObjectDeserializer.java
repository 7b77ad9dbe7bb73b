/*
 * Lets Jackson bind a JSON value to a MongoDB DBObject. It reads the value as a tree, prints that
 * back to JSON text, and parses the text with BasicDBObject.parse.
 */
package com.bradevan.safe.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;

public class DBObjectDeserializer extends JsonDeserializer<DBObject> {

	@Override
	public DBObject deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		return BasicDBObject.parse(jsonParser.readValueAsTree().toString());
	}

}
