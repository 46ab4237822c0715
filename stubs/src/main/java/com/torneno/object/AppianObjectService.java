// Stand-in for the hosting platform's object service; it answers the user's rights on record
// types from the host data.
package com.torneno.object;

import com.torneno.host.HostData;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;

public class AppianObjectService {
    private final HostData hostData;

    public AppianObjectService(HostData hostData) {
        this.hostData = hostData;
    }

    public Select select(SelectId id) {
        return new Select(id, hostData);
    }
}
