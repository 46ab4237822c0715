// Stand-in for the hosting platform's immutable dictionary: keys in order, each with a value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ImmutableDictionary implements Dictionary {
    private final Map<String, Value> entries = new LinkedHashMap<>();

    public ImmutableDictionary(String[] keys, Value[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException(keys.length + " keys but " + values.length + " values");
        }
        for (int i = 0; i < keys.length; i++) {
            // A key given no value holds the null value; only a missing key gives null.
            entries.put(keys[i], values[i] == null ? Value.getNull() : values[i]);
        }
    }

    public static ImmutableDictionary of(Map<?, ?> map, Function<Object, Value> toValue) {
        String[] keys = map.keySet().stream().map(String::valueOf).toArray(String[]::new);
        Value[] values = map.values().stream().map(toValue).toArray(Value[]::new);
        return new ImmutableDictionary(keys, values);
    }

    public static ImmutableDictionary of(Map<String, Value> map) {
        return new ImmutableDictionary(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
    }

    public static ImmutableDictionary of(String key1, Value value1, String key2, Value value2) {
        return new ImmutableDictionary(new String[] {key1, key2}, new Value[] {value1, value2});
    }

    @Override
    public Value get(String key) {
        return entries.get(key);
    }

    public Value getValue(String key) {
        return entries.get(key);
    }

    public String[] getKeys() {
        return entries.keySet().toArray(new String[0]);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean isNotEmpty() {
        return !entries.isEmpty();
    }

    public void forEach(BiConsumer<String, Value> action) {
        entries.forEach(action);
    }
}
