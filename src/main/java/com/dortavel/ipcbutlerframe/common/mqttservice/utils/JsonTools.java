package com.dortavel.ipcbutlerframe.common.mqttservice.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.KvEntry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Jackson helpers for the MQTT payloads.
 */
public final class JsonTools {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonTools() {
    }

    /**
     * @return a new, empty JSON object
     */
    public static ObjectNode newNode() {
        return MAPPER.createObjectNode();
    }

    /**
     * Puts the entry's value under its key (null as JSON null; a String, Number or Boolean as
     * such; any other object as its JSON tree).
     */
    public static void putToNode(ObjectNode node, KvEntry kv) {
        node.set(kv.getKey(), MAPPER.valueToTree(kv.getValue()));
    }

    /**
     * @return the node's JSON text as UTF-8 bytes
     */
    public static byte[] toNodeBytes(ObjectNode node) {
        return toBytes(node);
    }

    /**
     * @return the node's JSON text as UTF-8 bytes
     */
    public static byte[] toBytes(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node).getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write JSON", e);
        }
    }

    /**
     * @return the JSON tree of the text
     * @throws IllegalArgumentException when the text is not JSON
     */
    public static JsonNode fromString(String data) {
        try {
            return MAPPER.readTree(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("invalid JSON: " + data, e);
        }
    }

    /**
     * @return one entry per field of a JSON object, in order: booleans as Boolean, integral
     * numbers as Long, other numbers as Double, text as String, null as null, objects and arrays
     * as their JSON text; an empty list for null or a non-object
     */
    public static List<KvEntry> getKvEntries(JsonNode data) {
        List<KvEntry> entries = new ArrayList<>();
        if (data == null || !data.isObject()) {
            return entries;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            Object converted;
            if (value.isNull()) {
                converted = null;
            } else if (value.isBoolean()) {
                converted = value.booleanValue();
            } else if (value.isIntegralNumber() && value.canConvertToLong()) {
                converted = value.longValue();
            } else if (value.isNumber()) {
                converted = value.doubleValue();
            } else if (value.isTextual()) {
                converted = value.textValue();
            } else {
                converted = value.toString();
            }
            entries.add(new KvEntry(field.getKey(), converted));
        }
        return entries;
    }
}
