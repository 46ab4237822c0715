// Stand-in for the hosting platform's record relationship types.
package com.torneno.record.relatedrecords;

public enum RelationshipType {
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE;

    /** Many-to-one or one-to-one; false for null. */
    public static boolean isNToOne(RelationshipType type) {
        return type == MANY_TO_ONE || type == ONE_TO_ONE;
    }

    /** One-to-many, the only n-to-many type here; false for null. */
    public static boolean isNToMany(RelationshipType type) {
        return type == ONE_TO_MANY;
    }

    public static boolean isOneToMany(RelationshipType type) {
        return type == ONE_TO_MANY;
    }
}
