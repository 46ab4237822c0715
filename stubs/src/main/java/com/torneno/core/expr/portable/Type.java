// Stand-in for the hosting platform's expression types: each type names its storage class and
// casts values of other types to that storage, as the functions need.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.AppianScriptContext;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;

public class Type<T> {
    public static final Type<String> STRING = new Type<>("Text");
    public static final Type<Integer> INTEGER = new Type<>("Number (Integer)");
    public static final Type<Double> DOUBLE = new Type<>("Number (Decimal)");
    /** Stored as Integer 1 or 0. */
    public static final Type<Integer> BOOLEAN = new Type<>("Boolean");
    public static final Type<LocalDate> DATE = new Type<>("Date");
    public static final Type<Instant> TIMESTAMP = new Type<>("Date and Time");
    public static final Type<ImmutableDictionary> MAP = new Type<>("Map");
    public static final Type<Value[]> LIST = new Type<>("List of Variant");
    public static final Type<String[]> LIST_OF_STRING = new Type<>("List of Text String");
    public static final Type<ImmutableDictionary[]> LIST_OF_MAP = new Type<>("List of Map");
    /** Stored as the record type's uuid. */
    public static final Type<String> RECORD_TYPE_REFERENCE = new Type<>("Record Type");
    public static final Type<RecordRelationshipReference> RECORD_RELATIONSHIP = new Type<>("Record Relationship");
    static final Type<Object> NULL = new Type<>("Null");

    private final String typeName;

    Type(String typeName) {
        this.typeName = typeName;
    }

    /** A type with no casts of its own, such as a record type's proxy type or a field's type. */
    public static <T> Type<T> named(String typeName) {
        return new Type<>(typeName);
    }

    public String getTypeName() {
        return typeName;
    }

    public Value<T> valueOf(T storage) {
        return new Value<>(this, storage);
    }

    /** The value's storage as this type's storage; a Java null gives null. */
    @SuppressWarnings("unchecked")
    public T castStorage(Value value, AppianScriptContext context) {
        if (value == null || value.getValue() == null) {
            return null;
        }
        Object storage = value.getValue();
        if (value.getType() == this) {
            return (T) storage;
        }
        return (T) cast(storage);
    }

    private Object cast(Object storage) {
        if (this == STRING) {
            return String.valueOf(storage);
        } else if ((this == INTEGER || this == BOOLEAN) && storage instanceof Number n) {
            return n.intValue();
        } else if (this == DOUBLE && storage instanceof Number n) {
            return n.doubleValue();
        } else if (this == LIST_OF_STRING && storage instanceof Value[] values) {
            return Arrays.stream(values).map(v -> STRING.castStorage(v, null)).toArray(String[]::new);
        } else if (this == LIST_OF_MAP && storage instanceof ImmutableDictionary dictionary) {
            return new ImmutableDictionary[] {dictionary};
        } else if (this == LIST_OF_MAP && storage instanceof Value[] values) {
            return Arrays.stream(values).map(v -> MAP.castStorage(v, null)).toArray(ImmutableDictionary[]::new);
        }
        throw new ClassCastException("Cannot cast " + storage.getClass().getSimpleName() + " to " + typeName);
    }
}
