// Stand-in for the hosting platform's typed expression values.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Value<T> {
    public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(1);
    public static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(0);
    private static final Value<Object> NULL = Type.NULL.valueOf(null);

    private final Type<T> type;
    private final T storage;

    Value(Type<T> type, T storage) {
        this.type = type;
        this.storage = storage;
    }

    public static Value getNull() {
        return NULL;
    }

    /**
     * Turns what Gson reads (String, Number, Boolean, List, Map, null), and values themselves,
     * into values. A list of strings becomes a list of text, a non-empty list of maps a list of
     * maps, any other list a list of values.
     */
    public static Value valueOf(String session, Object o) {
        if (o == null) {
            return NULL;
        } else if (o instanceof Value v) {
            return v;
        } else if (o instanceof String s) {
            return Type.STRING.valueOf(s);
        } else if (o instanceof Boolean b) {
            return b ? TRUE : FALSE;
        } else if (o instanceof Integer || o instanceof Long) {
            return Type.INTEGER.valueOf(((Number) o).intValue());
        } else if (o instanceof Number n) {
            return Type.DOUBLE.valueOf(n.doubleValue());
        } else if (o instanceof ImmutableDictionary d) {
            return Type.MAP.valueOf(d);
        } else if (o instanceof Map<?, ?> map) {
            return Type.MAP.valueOf(ImmutableDictionary.of(map, v -> valueOf(session, v)));
        } else if (o instanceof List<?> list) {
            Value[] values = list.stream().map(v -> valueOf(session, v)).toArray(Value[]::new);
            if (values.length > 0 && Arrays.stream(values).allMatch(v -> v.type == Type.STRING)) {
                return Type.LIST_OF_STRING.valueOf(Type.LIST_OF_STRING.castStorage(Type.LIST.valueOf(values), null));
            } else if (values.length > 0 && Arrays.stream(values).allMatch(v -> v.type == Type.MAP)) {
                return Type.LIST_OF_MAP.valueOf(Type.LIST_OF_MAP.castStorage(Type.LIST.valueOf(values), null));
            }
            return Type.LIST.valueOf(values);
        }
        throw new IllegalArgumentException("No value type for " + o.getClass().getName());
    }

    public static Value<ImmutableDictionary> valueOf(Map<String, Value> map) {
        return Type.MAP.valueOf(ImmutableDictionary.of(map));
    }

    public static Value<ImmutableDictionary> valueOf(ImmutableDictionary dictionary) {
        return Type.MAP.valueOf(dictionary);
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return storage;
    }

    public boolean booleanValue() {
        return Integer.valueOf(1).equals(Type.BOOLEAN.castStorage(this, null));
    }

    /** JSON that Gson reads back: booleans as true/false, lists as arrays, maps as objects. */
    public String toJson() {
        return new Gson().toJson(toJsonElement());
    }

    JsonElement toJsonElement() {
        if (storage == null) {
            return JsonNull.INSTANCE;
        } else if (type == Type.BOOLEAN) {
            return new JsonPrimitive(booleanValue());
        } else if (storage instanceof Number n) {
            return new JsonPrimitive(n);
        } else if (storage instanceof ImmutableDictionary d) {
            JsonObject object = new JsonObject();
            d.forEach((key, value) -> object.add(key, value == null ? JsonNull.INSTANCE : value.toJsonElement()));
            return object;
        } else if (storage instanceof RecordMap recordMap) {
            return Type.MAP.valueOf(recordMap.toDictionary()).toJsonElement();
        } else if (storage instanceof Object[] array) {
            JsonArray jsonArray = new JsonArray();
            for (Object element : array) {
                jsonArray.add(element == null ? JsonNull.INSTANCE : valueOf(null, element).toJsonElement());
            }
            return jsonArray;
        }
        return new JsonPrimitive(storage.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value<?> other && type.getTypeName().equals(other.type.getTypeName())
                && Objects.deepEquals(storage, other.storage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getTypeName(), Arrays.deepHashCode(new Object[] {storage}));
    }
}
