// Stand-in for the hosting platform's typed value query and its builder.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

public class TypedValueQuery implements Query<TypedValue> {
    private final String selection;
    private final Criteria criteria;
    private final PagingInfo pagingInfo;

    private TypedValueQuery(String selection, Criteria criteria, PagingInfo pagingInfo) {
        this.selection = selection;
        this.criteria = criteria;
        this.pagingInfo = pagingInfo;
    }

    public static TypedValueBuilder builder() {
        return new TypedValueBuilder();
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    public static class TypedValueBuilder {
        private String selection;
        private Criteria criteria;
        private PagingInfo pagingInfo = new PagingInfo(0, Integer.MAX_VALUE);

        public TypedValueBuilder select(String fieldUuid) {
            this.selection = fieldUuid;
            return this;
        }

        public TypedValueBuilder criteria(Criteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public TypedValueBuilder page(PagingInfo pagingInfo) {
            this.pagingInfo = pagingInfo;
            return this;
        }

        public TypedValueBuilder page(int startIndex, int batchSize) {
            return page(new PagingInfo(startIndex, batchSize));
        }

        public TypedValueQuery build() {
            return new TypedValueQuery(selection, criteria, pagingInfo);
        }

        public static class FilterOpLiteral {
            public static Filter eq(String field, TypedValue literal) {
                return new Filter(field, literal);
            }
        }
    }
}
