// Stand-in for the hosting platform's feature toggle definition.
package com.torneno.features.internal;

public class FeatureToggleDefinition {
    private final String key;
    private final boolean defaultValue;

    public FeatureToggleDefinition(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
