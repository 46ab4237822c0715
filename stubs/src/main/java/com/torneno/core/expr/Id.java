// Stand-in for the hosting platform's expression function id.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {
    private final Domain domain;
    private final String name;

    public Id(Domain domain, String name) {
        this.domain = domain;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id other && domain == other.domain && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, name);
    }
}
