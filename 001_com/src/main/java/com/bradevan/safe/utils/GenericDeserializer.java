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

/**
 * Deserializer that rewrites BSON ObjectId-shaped JSON and "_id" keys into string "id" values,
 * drops the top-level "_class" key, then binds the result to targetType.
 */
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
        return mapper.readValue(json, targetType);
    }

    @Override
    public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // This inner mapper has no GenericDeserializer registered, so treeToValue binds targetType
        // directly and does not call back into this method.
        ObjectMapper mapper = new ObjectMapper();
        // Keys the target type lacks, such as a left-over "_id" that could not be converted, are
        // ignored rather than failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The mix-in declares getTenant and getArchive with @JsonProperty, so "tenant" and
        // "archive" are bound as explicit properties of targetType.
        mapper.addMixIn(targetType, IgnoreJsonIgnoreMixIn.class);
        // The assignment casts the tree to ObjectNode, so a top-level array or scalar fails here
        // with a ClassCastException.
        ObjectNode node = jsonParser.readValueAsTree();
        // Ids are rewritten before binding so targetType sees a plain string "id". Only the
        // top-level "_class" is removed; nested ones are left to the unknown-property setting.
        modifyIdFields(node);
        node.remove("_class");
        return mapper.treeToValue(node, targetType);
    }

    /**
     * Builds an ObjectId from its JSON form (timestamp, counter,
     * machineIdentifier, processIdentifier).
     *
     * @param jsonNode - The JSON node to read.
     * @return The ObjectId, or null if the node is not an ObjectId JSON structure.
     */
    private ObjectId createObjectIdFromJson(JsonNode jsonNode) {
        if (jsonNode.isObject()) {
            ObjectNode objectNode = (ObjectNode) jsonNode;
            if (!objectNode.isNull()
                    && PropertyValidator.isValid(objectNode.get("timestamp")) && PropertyValidator.isValid(objectNode.get("counter"))
                    && PropertyValidator.isValid(objectNode.get("machineIdentifier")) && PropertyValidator.isValid(objectNode.get("processIdentifier"))) {

                int timestamp = jsonNode.get("timestamp").asInt();
                int counter = jsonNode.get("counter").asInt();
                int machineIdentifier = jsonNode.get("machineIdentifier").asInt();
                short processIdentifier = (short) jsonNode.get("processIdentifier").shortValue();

                // The constructor order is timestamp, machineIdentifier, processIdentifier,
                // counter, which differs from the order the fields are read in.
                return new ObjectId(timestamp, machineIdentifier, processIdentifier, counter);
            }
        }

        return null;
    }

    /**
     * Walks the tree in place. On an object, "_id" takes priority over "id"; neither key is
     * touched unless it holds a string or a full ObjectId structure.
     */
    private void modifyIdFields(JsonNode node) throws IOException {
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;

            // Step 1: Rename "_id" to "id" and process ObjectId
            if (objectNode.has("_id")) {
                JsonNode objectIdJson = objectNode.get("_id");

                if (objectIdJson != null && !objectIdJson.isNull()) {
                    if (JsonNodeType.STRING.equals(objectIdJson.getNodeType())) {
                        String id = objectIdJson.asText();
                        // A string "_id" is moved to "id" unchanged and overwrites any existing
                        // "id".
                        objectNode.remove("_id");
                        objectNode.put("id", id);
                    } else {
                        ObjectId id = createObjectIdFromJson(objectIdJson);

                        // An "_id" object without all four ObjectId fields stays under "_id".
                        if (PropertyValidator.isValid(id)) {
                            objectNode.remove("_id");
                            objectNode.put("id", id.toString());
                        }
                    }
                }
            }
            // Step 2: Process "id" field directly
            else if (objectNode.has("id")) {
                // Reached only when there is no "_id". A string "id" is left as is, because only
                // object nodes are parsed as ObjectIds.
                JsonNode idJson = objectNode.get("id");

                if (idJson != null && !idJson.isNull()) {
                    ObjectId id = createObjectIdFromJson(idJson);

                    if (PropertyValidator.isValid(id)) {
                        objectNode.put("id", id.toString());
                    }
                }
            }

            // Step 3: Recursively process all fields
            objectNode.fields().forEachRemaining(entry -> {
                try {
                    // An ObjectId-shaped field is never descended into, even when its conversion
                    // does not pass PropertyValidator.isValid.
                    boolean skipRecursionForObjectId = false; // Flag to skip recursion for ObjectId JSON

                    // Check if the current field contains an ObjectId JSON structure
                    if (entry.getValue().isObject() && isObjectIdJson((ObjectNode) entry.getValue())) {
                        ObjectNode entryObjectNode = (ObjectNode) entry.getValue();
                        skipRecursionForObjectId = true; // Skip recursion for this field
                        // Convert ObjectId JSON to ObjectId and replace with its toString() value
                        ObjectId id = createObjectIdFromJson(entryObjectNode);

                        if (PropertyValidator.isValid(id)) {
                            // setValue writes into the node's own field map, so the field is
                            // replaced in place during iteration.
                            entry.setValue(new TextNode(id.toString())); // Replace field value with string
                        }
                    }

                    // Recurse for other objects and arrays (only if not handling ObjectId JSON)
                    if (!skipRecursionForObjectId) {
                        modifyIdFields(entry.getValue());
                    }
                } catch (IOException e) {
                    // The Consumer cannot throw checked exceptions. A failure is logged and the
                    // walk continues with the next field.
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            });

        } else if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;

            // Array elements are only recursed into. An element that is itself an ObjectId
            // structure stays an object, because only object fields are replaced.
            arrayNode.elements().forEachRemaining(element -> {
                try {
                    modifyIdFields(element);
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            });
        }
    }

    /**
     * Helper to check if a JSON object represents an ObjectId.
     *
     * @param objectNode - The JSON object to validate.
     * @return True if it's an ObjectId JSON structure, false otherwise.
     */
    private boolean isObjectIdJson(ObjectNode objectNode) {
        // This uses the same four-field test as createObjectIdFromJson, so a match here is what
        // the conversion expects.
        return (PropertyValidator.isValid(objectNode.get("timestamp"))
                && PropertyValidator.isValid(objectNode.get("counter"))
                && PropertyValidator.isValid(objectNode.get("machineIdentifier"))
                && PropertyValidator.isValid(objectNode.get("processIdentifier")));
    }

    /**
     * Mixin to ignore specific annotations during deserialization.
     */
    abstract static class IgnoreJsonIgnoreMixIn {

        /**
         * The getter annotation binds the JSON key "tenant".
         */
        @JsonProperty("tenant")
        abstract String getTenant();

        /**
         * The getter annotation binds the JSON key "archive".
         */
        @JsonProperty("archive")
        abstract boolean getArchive();
    }
}
