// Stand-in for the hosting platform's paging information.
package com.torneno.suiteapi.common.paging;

public class PagingInfo {
    private final int startIndex;
    private final int batchSize;

    public PagingInfo(int startIndex, int batchSize) {
        this.startIndex = startIndex;
        this.batchSize = batchSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }
}
