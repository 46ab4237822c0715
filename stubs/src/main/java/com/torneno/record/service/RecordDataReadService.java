// Stand-in for the hosting platform's record data service: queries the host data's rows.
package com.torneno.record.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostData;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Map;

public class RecordDataReadService {
    private final HostData hostData;

    public RecordDataReadService(HostData hostData) {
        this.hostData = hostData;
    }

    /**
     * The page of the type's rows that match the query's filter, each a record map of the selected
     * field; the total counts every matching row.
     */
    public DataSubset<TypedValue, TypedValue> queryRecords(AbstractRecordType recordType, Query<TypedValue> query) {
        String uuid = recordType.getUuid();
        if (!hostData.canRead(uuid) && !SpringSecurityContextHelper.isAdmin()) {
            throw new AppianRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR, "The user may not read " + uuid);
        }
        Criteria criteria = query.getCriteria();
        List<Map<String, Value>> matching = hostData.rows(uuid).stream()
                .filter(row -> criteria == null || criteria.matches(row))
                .toList();
        PagingInfo page = query.getPagingInfo();
        ImmutableDictionary hidden = ImmutableDictionary.of(
                "recordType", Type.RECORD_TYPE_REFERENCE.valueOf(uuid), "V", HiddenAttributes.CURRENT_VERSION_VALUE);
        List<TypedValue> data = matching.stream()
                .skip(page.getStartIndex())
                .limit(page.getBatchSize())
                .map(row -> new TypedValue(null, new RecordMap(new String[] {query.getSelection()},
                        new Value[] {row.get(query.getSelection())}, hidden)))
                .toList();
        return new DataSubset<>(data, matching.size());
    }
}
