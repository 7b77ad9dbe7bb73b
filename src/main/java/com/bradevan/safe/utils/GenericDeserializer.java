/*
 * Binds JSON to a chosen type after rewriting ids that are split into timestamp, counter,
 * machineIdentifier and processIdentifier parts. deserializeJson registers an instance of this
 * class for the target type, so readValue hands the whole document to deserialize. That method
 * reads the document as a tree, rewrites its id fields through modifyIdFields, drops the _class
 * field and binds the result with a second, fresh mapper. That mapper has no such module, so
 * binding does not call back into deserialize.
 */
package com.bradevan.safe.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDeserializer<T> extends JsonDeserializer<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenericDeserializer.class);

	private final Class<T> targetType;

	public GenericDeserializer(Class<T> targetType) {
		this.targetType = targetType;
	}

	public static <T> T deserializeJson(String json, Class<T> targetType) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addDeserializer(targetType, new GenericDeserializer<>(targetType));
		mapper.registerModule(module);
		return mapper.readValue(json, targetType);  // Deserialize JSON to the target type
	}

	@Override
	public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties are ignored, so leftover fields the target lacks do not fail the
		// binding. The mixin applies only to this mapper.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.addMixIn(targetType, IgnoreJsonIgnoreMixIn.class);
		ObjectNode node = jsonParser.readValueAsTree();
		modifyIdFields(node);
		node.remove("_class");
		return mapper.treeToValue(node, targetType);
	}

	/**
	 * Returns null unless the node is an object carrying all four parts that PropertyValidator
	 * accepts. The constructor takes machineIdentifier and processIdentifier before counter, and
	 * processIdentifier is read as a short.
	 */
	private ObjectId createObjectIdFromJson(JsonNode jsonNode) {
		if (jsonNode.isObject()) {
			ObjectNode objectNode = (ObjectNode) jsonNode;
			if (!objectNode.isNull() && PropertyValidator.isValid(objectNode.get("timestamp"))
					&& PropertyValidator.isValid(objectNode.get("counter"))
					&& PropertyValidator.isValid(objectNode.get("machineIdentifier"))
					&& PropertyValidator.isValid(objectNode.get("processIdentifier"))) {
				int timestamp = jsonNode.get("timestamp").asInt();
				int counter = jsonNode.get("counter").asInt();
				int machineIdentifier = jsonNode.get("machineIdentifier").asInt();
				short processIdentifier = jsonNode.get("processIdentifier").shortValue();
				return new ObjectId(timestamp, machineIdentifier, processIdentifier, counter);
			}
		}
		return null;
	}

	/**
	 * Rewrites the tree in place, depth first. At an object, a string _id is renamed to id, and an
	 * _id or id made of the four parts becomes its hex string under id; an _id whose parts are not
	 * all valid stays as it is. For example, {"_id":{timestamp, counter, machineIdentifier,
	 * processIdentifier}} becomes {"id":"<24 hex chars>"}.
	 */
	private void modifyIdFields(JsonNode node) throws IOException {
		if (node.isObject()) {
			ObjectNode objectNode = (ObjectNode) node;
			if (objectNode.has("_id")) {
				JsonNode objectIdJson = objectNode.get("_id");
				if (objectIdJson != null && !objectIdJson.isNull()) {
					if (JsonNodeType.STRING.equals(objectIdJson.getNodeType())) {
						String id = objectIdJson.asText();
						objectNode.remove("_id");
						objectNode.put("id", id);
					} else {
						ObjectId id = createObjectIdFromJson(objectIdJson);
						if (PropertyValidator.isValid(id)) {
							objectNode.remove("_id");
							objectNode.put("id", id.toString());
						}
					}
				}
			} else if (objectNode.has("id")) {
				JsonNode idJson = objectNode.get("id");
				if (idJson != null && !idJson.isNull()) {
					ObjectId id = createObjectIdFromJson(idJson);
					if (PropertyValidator.isValid(id)) {
						objectNode.put("id", id.toString());
					}
				}
			}
			// Renaming happens before this loop, so the loop only swaps values through setValue
			// and never changes the field set. A nested four-part object becomes a TextNode and is
			// not descended into, other values are recursed, and a failure in one field is logged
			// without stopping the rest.
			objectNode.fields().forEachRemaining(entry -> {
				try {
					boolean skipRecursionForObjectId = false;
					if (entry.getValue().isObject() && isObjectIdJson((ObjectNode) entry.getValue())) {
						ObjectNode entryObjectNode = (ObjectNode) entry.getValue();
						skipRecursionForObjectId = true;
						ObjectId entryObjectId = createObjectIdFromJson(entryObjectNode);
						if (PropertyValidator.isValid(entryObjectId)) {
							entry.setValue(new TextNode(entryObjectId.toString()));
						}
					}
					if (!skipRecursionForObjectId) {
						modifyIdFields(entry.getValue());
					}
				} catch (IOException ex) {
					LOGGER.error(StringUtils.getTraceString(ex));
				}
			});
		} else if (node.isArray()) {
			ArrayNode arrayNode = (ArrayNode) node;
			// Elements are only recursed, never replaced, so a bare four-part object directly
			// inside an array stays an object.
			arrayNode.elements().forEachRemaining(element -> {
				try {
					modifyIdFields(element);
				} catch (IOException ex) {
					LOGGER.error(StringUtils.getTraceString(ex));
				}
			});
		}
	}

	private boolean isObjectIdJson(ObjectNode objectNode) {
		return PropertyValidator.isValid(objectNode.get("timestamp"))
				&& PropertyValidator.isValid(objectNode.get("counter"))
				&& PropertyValidator.isValid(objectNode.get("machineIdentifier"))
				&& PropertyValidator.isValid(objectNode.get("processIdentifier"));
	}

	// Mixin to ignore @JsonIgnore for the tenant and archive properties
	abstract static class IgnoreJsonIgnoreMixIn {

		/**
		 * Jackson matches mixin methods to the target by name and signature, so these apply only
		 * to a getTenant() returning String and a getArchive() returning boolean.
		 */
		@JsonProperty(value = "tenant")
		abstract String getTenant();

		@JsonProperty(value = "archive")
		abstract boolean getArchive();

	}

}
