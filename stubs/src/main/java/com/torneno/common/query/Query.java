// Stand-in for the hosting platform's data query.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

public interface Query<T> {
    /** The selected field's uuid. */
    String getSelection();

    /** The filter, or null for every row. */
    Criteria getCriteria();

    PagingInfo getPagingInfo();
}
