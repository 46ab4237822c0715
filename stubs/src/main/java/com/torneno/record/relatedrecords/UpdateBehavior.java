// Stand-in for the hosting platform's relationship update behaviours; a relationship without one
// does not cascade.
package com.torneno.record.relatedrecords;

public enum UpdateBehavior {
    CASCADING
}
