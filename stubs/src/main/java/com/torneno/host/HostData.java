// Stand-in for the hosting platform's stores: record types, the user's rights on them and their
// rows, read from one host data file (see README).
package com.torneno.host;

import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.ReadOnlyPropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.AppianTypeLong;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class HostData {
    /** The sample host data on the class path. */
    public static final String SAMPLE = "/host-data.json";
    private static final Map<String, Object[]> KNOWN_TYPES = Map.of(
            "Text", new Object[] {AppianTypeLong.STRING, Type.STRING},
            "Number (Integer)", new Object[] {AppianTypeLong.INTEGER, Type.INTEGER},
            "Number (Decimal)", new Object[] {AppianTypeLong.DOUBLE, Type.DOUBLE},
            "Boolean", new Object[] {AppianTypeLong.BOOLEAN, Type.BOOLEAN},
            "Date", new Object[] {AppianTypeLong.DATE, Type.DATE},
            "Date and Time", new Object[] {AppianTypeLong.TIMESTAMP, Type.TIMESTAMP});

    private List<RecordTypeData> recordTypes = new ArrayList<>();
    private final transient Map<String, AbstractRecordType> types = new LinkedHashMap<>();
    private final transient Map<String, List<Map<String, Value>>> rows = new LinkedHashMap<>();

    /** Reads the file at this path, or the sample when the path is null. */
    public static HostData load(String path) throws IOException {
        try (InputStream in = path == null ? HostData.class.getResourceAsStream(SAMPLE) : Files.newInputStream(Path.of(path));
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            HostData data = new Gson().fromJson(reader, HostData.class);
            data.recordTypes.forEach(data::build);
            return data;
        }
    }

    private void build(RecordTypeData rt) {
        List<ReadOnlyPropertyDescriptor> fields = new ArrayList<>();
        List<ReadOnlyRecordSourceField> sourceFields = new ArrayList<>();
        String identifier = null;
        for (FieldData f : rt.fields) {
            Object[] known = KNOWN_TYPES.get(f.type);
            Long instanceType = f.instanceType != null ? f.instanceType : known == null ? null : (Long) known[0];
            if (instanceType == null) {
                throw new IllegalArgumentException("Field " + f.name + " of " + rt.name + " needs an instanceType");
            }
            fields.add(new PropertyDescriptorWithUuid(f.uuid, f.name, instanceType,
                    known == null ? Type.named(f.type) : (Type) known[1]));
            sourceFields.add(new ReadOnlyRecordSourceField(f.uuid, f.name, f.recordId, f.custom,
                    f.displayName, f.description, f.sourceType == null ? f.type : f.sourceType));
            identifier = f.recordId ? f.uuid : identifier;
        }
        types.put(rt.uuid, new AbstractRecordType(rt.uuid, rt.name, rt.description, identifier, fields,
                sourceFields, rt.relationships) {});
        List<Map<String, Value>> typeRows = new ArrayList<>();
        for (Map<String, Object> row : rt.rows) {
            Map<String, Value> stored = new LinkedHashMap<>();
            for (FieldData f : rt.fields) {
                stored.put(f.uuid, toValue(f.type, row.get(f.name)));
            }
            typeRows.add(stored);
        }
        rows.put(rt.uuid, typeRows);
    }

    private static Value toValue(String type, Object raw) {
        Value value = Value.valueOf(null, raw);
        if (raw == null) {
            return value;
        }
        return switch (type) {
            case "Text" -> Type.STRING.valueOf(Type.STRING.castStorage(value, null));
            case "Number (Integer)" -> Type.INTEGER.valueOf(Type.INTEGER.castStorage(value, null));
            case "Number (Decimal)" -> Type.DOUBLE.valueOf(Type.DOUBLE.castStorage(value, null));
            case "Boolean" -> Type.BOOLEAN.valueOf(Type.BOOLEAN.castStorage(value, null));
            case "Date" -> Type.DATE.valueOf(LocalDate.parse(raw.toString()));
            case "Date and Time" -> Type.TIMESTAMP.valueOf(Instant.parse(raw.toString()));
            default -> value;
        };
    }

    public Optional<AbstractRecordType> recordType(String uuid) {
        return Optional.ofNullable(types.get(uuid));
    }

    /** The type's rows, each its values by field uuid; none for an unknown type. */
    public List<Map<String, Value>> rows(String uuid) {
        return rows.getOrDefault(uuid, List.of());
    }

    public boolean canRead(String uuid) {
        return find(uuid).map(rt -> rt.canRead).orElse(false);
    }

    public boolean canEdit(String uuid) {
        return find(uuid).map(rt -> rt.canEdit).orElse(false);
    }

    public boolean isSyncedDataValid(String uuid) {
        return find(uuid).map(rt -> rt.syncedDataValid).orElse(false);
    }

    private Optional<RecordTypeData> find(String uuid) {
        return recordTypes.stream().filter(rt -> rt.uuid.equals(uuid)).findFirst();
    }

    private static class RecordTypeData {
        String uuid;
        String name;
        String description;
        boolean canRead = true;
        boolean canEdit = true;
        boolean syncedDataValid = true;
        List<FieldData> fields = new ArrayList<>();
        List<ReadOnlyRecordRelationship> relationships = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
    }

    private static class FieldData {
        String uuid;
        String name;
        String type;
        Long instanceType;
        boolean recordId;
        boolean custom;
        String sourceType;
        String displayName;
        String description;
    }
}
