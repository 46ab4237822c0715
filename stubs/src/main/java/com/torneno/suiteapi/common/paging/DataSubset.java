// Stand-in for the hosting platform's page of query results.
package com.torneno.suiteapi.common.paging;

import java.util.List;

public class DataSubset<T, K> {
    private final List<T> data;
    private final int totalCount;

    public DataSubset(List<T> data, int totalCount) {
        this.data = data;
        this.totalCount = totalCount;
    }

    public List<T> getData() {
        return data;
    }

    /** Every matching row, not only this page's. */
    public int getTotalCount() {
        return totalCount;
    }
}
