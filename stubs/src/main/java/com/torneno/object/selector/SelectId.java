// Stand-in for the hosting platform's object selector id.
package com.torneno.object.selector;

public class SelectId {
    private final Long typeId;
    private final String uuid;

    private SelectId(Long typeId, String uuid) {
        this.typeId = typeId;
        this.uuid = uuid;
    }

    public static SelectId buildUuidReference(Long typeId, String uuid) {
        return new SelectId(typeId, uuid);
    }

    public String getUuid() {
        return uuid;
    }
}
