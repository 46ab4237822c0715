// Stand-in for the hosting platform's evaluation environment and its literal storage factory.
package com.torneno.core.expr.portable.environment;

import com.torneno.core.data.RecordRelationshipReference;

public final class EvaluationEnvironment {
    private static final LiteralStorageTypeFactory FACTORY = new LiteralStorageTypeFactory();

    private EvaluationEnvironment() {}

    public static LiteralStorageTypeFactory getLiteralStorageTypeFactory() {
        return FACTORY;
    }

    public static class LiteralStorageTypeFactory {
        /** A record type reference is stored as the record type's uuid. */
        public String createRecordTypeReference(String recordTypeUuid) {
            return recordTypeUuid;
        }

        public RecordRelationshipReference createRecordRelationship(
                String relationshipUuid, String recordTypeUuid, RecordRelationshipReference next) {
            return new RecordRelationshipReference(relationshipUuid, recordTypeUuid, next);
        }
    }
}
