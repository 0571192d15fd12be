/*
 * Turns a JSON string into plain nested Java values wrapped in a ResponseObject. A single Gson
 * instance registers this deserializer for Map, so parsing to Map.class hands the root element to
 * deserialize, which then walks the tree itself: objects become HashMaps, arrays become Object
 * arrays, and primitives become String, Number or Boolean, with JSON null as null.
 */
package com.rentavik.lib.util;

import com.rentavik.lib.network.ResponseObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A class that deserializes JsonElement into a map. Nested jsonObjects are
 * deserialized into a nested Map.
 */
final class ResponseDeserializer implements JsonDeserializer<Object> {
    /**
     * Built once when the class loads and shared by every fromJson call; Gson instances are
     * thread-safe.
     */
    private final static Gson GENERAL_GSON = new GsonBuilder()
    .registerTypeAdapter(Map.class, new ResponseDeserializer())
    .disableHtmlEscaping()
    .create();

    static ResponseObject fromJson(final String json) throws JsonParseException {
        return new ResponseObject(GENERAL_GSON.fromJson(json, Map.class));
    }

    private ResponseDeserializer() {/* hide constructor */}

    @Override
    public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        Object res = null;

        if(json.isJsonNull()) {
            res = null;
        } else if(json.isJsonPrimitive()) {
            final JsonPrimitive prim = json.getAsJsonPrimitive();
            if(prim.isString()) {
                res = prim.getAsString();
            } else if(prim.isNumber()) {
                // Numbers are left as a Number rather than forced to int or double, so callers
                // choose the type when reading.
                res = prim.getAsNumber();
            } else if(prim.isBoolean()) {
                res = prim.getAsBoolean();
            }
        } else if(json.isJsonArray()) {
            final JsonArray array = json.getAsJsonArray();
            // The array is sized from the JSON array and filled in order; for example [1,"a",null]
            // becomes a Number 1, the string "a" and null.
            final Object[] items = new Object[array.size()];
            int c = 0;
            for (JsonElement e : array) {
                // Recurses into this method directly with a null type instead of going back
                // through the context, so nested values never pass through other Gson adapters.
                items[c++] = deserialize(e, null, context);
            }
            res = items;
        } else if(json.isJsonObject()) {
            final JsonObject jsonObject = json.getAsJsonObject();
            final Set<Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            // A HashMap does not keep the key order of the JSON text.
            final Map<String, Object> map = new HashMap<String, Object>();
            for (Entry<String, JsonElement> entry : entrySet) {
                map.put(entry.getKey(), deserialize(entry.getValue(), null, context));
            }
            res = map;
        } else {
            // Reached only for an element that is none of null, primitive, array or object.
            throw new JsonParseException("Unknown JSON type for JsonElement " + json.toString());
        }
        return res;
    }
}
