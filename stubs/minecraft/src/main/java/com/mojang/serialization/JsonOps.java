// Stand-in for DataFixerUpper's JsonOps: JSON trees (gson) for DynamicOps.convertTo.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public Object toPlain(JsonElement input) {
        if (input == null || input.isJsonNull()) return null;
        if (input.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            input.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toPlain(e.getValue())));
            return map;
        }
        if (input.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            input.getAsJsonArray().forEach(e -> list.add(toPlain(e)));
            return list;
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        // Numbers pass on as gson gives them, while DataFixerUpper's JsonOps narrows each to the
        // smallest fitting byte, short, int, long, float or double.
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public JsonElement fromPlain(Object plain) {
        if (plain == null) return JsonNull.INSTANCE;
        if (plain instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            map.forEach((k, v) -> o.add((String) k, fromPlain(v)));
            return o;
        }
        if (plain instanceof List<?> list) {
            JsonArray a = new JsonArray();
            list.forEach(v -> a.add(fromPlain(v)));
            return a;
        }
        if (plain instanceof Boolean b) return new JsonPrimitive(b);
        if (plain instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(String.valueOf(plain));
    }
}
