// Stand-in for the hosting platform's record relationship operators.
package com.torneno.record.relatedrecords;

public enum RelationshipOperator {
    EQUALS
}
