package com.tallarix.common.util.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's common library: parses JSON with Jackson into LinkedHashMap objects,
 * Object[] arrays, Integer whole numbers and Boolean values.
 */
public class JsonParserUtils {
    private static final JsonParserUtils DEFAULT = new JsonParserUtils();
    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY);

    public static JsonParserUtils getDefault() {
        return DEFAULT;
    }

    public Map<String, Object> jsonToMap(String json) {
        try {
            return mapper.readValue(json, LinkedHashMap.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a JSON object: " + json, e);
        }
    }
}
