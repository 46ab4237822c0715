// Stand-in for the hosting platform's copilot request bridge (the language model).
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The language model stand-in. It answers a request from its conversation context, the way the
 * sample data prompt templates ask:
 * <ul>
 * <li>a main request (context key {@code numRows}, with the fields in {@code datatypes}) gets
 * {@code numRows} CSV lines inside data tags, each a running number followed by one value per
 * field;</li>
 * <li>a per-row request (context key {@code primaryRecDetails}) gets, for each table block, the
 * table name, one JSON object a line and a blank line, inside data tags. The primary table gets
 * the row in {@code rowDataInJson}; each related table gets its "Rows: N" rows. Every row gets a
 * unique id under the key named by {@code idFields}, and foreign key fields point at ids of rows
 * of the same answer.</li>
 * </ul>
 * Values are made from the field name, the row number and the field type, so equal requests get
 * equal answers apart from the row ids.
 */
public class CopilotRequestBridge {

    private static final Logger LOG = Logger.getLogger(CopilotRequestBridge.class);

    private static final String NUM_ROWS = "numRows";
    private static final String DATATYPES = "datatypes";
    private static final String PRIMARY_REC_DETAILS = "primaryRecDetails";
    private static final String RELATED_REC_DETAILS = "relatedRecDetails";
    private static final String ROW_DATA_IN_JSON = "rowDataInJson";
    private static final String ID_FIELDS = "idFields";

    private static final String DATA_START_TAG = "<data>";
    private static final String DATA_CLOSE_TAG = "</data>";
    private static final String TABLE_PREFIX = "Table: ";

    private static final String TYPE_INTEGER = "Number (Integer)";
    private static final String TYPE_DECIMAL = "Number (Decimal)";
    private static final String TYPE_BOOLEAN = "Boolean";
    private static final String TYPE_DATE_AND_TIME = "Date and Time";
    private static final String TEXT_LENGTH_PREFIX = "Text (";

    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
    /** Row 1 gets this date-time, row n the date n - 1 days later. */
    private static final LocalDateTime FIRST_ROW_DATE_TIME = LocalDateTime.of(2024, 1, 1, 9, 30);

    private static final Pattern ROWS_LINE = Pattern.compile("^Rows: (\\d+).*$");
    private static final Pattern FOREIGN_KEY_FIELD_LINE =
            Pattern.compile("^(.+?) \\((.+), foreign key to (.+) table, ([^,()]+)\\)$");
    private static final Pattern FIELD_LINE = Pattern.compile("^(.+?) \\((.+)\\)$");
    private static final Pattern ADDITIONAL_INSTRUCTIONS = Pattern.compile(
            "<Additional Instructions for ([^\\n]*?)>.*?</Additional Instructions for \\1>", Pattern.DOTALL);

    private static final Type ROW_TYPE = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();

    /** Row ids are unique across all answers of the JVM. */
    private static final AtomicLong ROW_IDS = new AtomicLong();

    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public CopilotSendResult sendCopilotCompletionRequest(CopilotSendRequest request) {
        Conversation conversation = request.getConversation();
        AuditConfig audit = request.getAudit();
        if (audit != null && audit.getInputFormatter() != null) {
            LOG.info("Audit input (" + audit.getFeature() + ", copilot " + request.getCopilot() + "): "
                    + audit.getInputFormatter().apply(conversation));
        }

        Map<String, String> context = conversation.getContext();
        String answer;
        if (context.containsKey(PRIMARY_REC_DETAILS)) {
            answer = answerPerRowRequest(context);
        } else if (context.containsKey(NUM_ROWS)) {
            answer = answerMainRequest(context);
        } else {
            throw new IllegalArgumentException("The conversation context has neither "
                    + PRIMARY_REC_DETAILS + " nor " + NUM_ROWS + ", so there is nothing to answer");
        }

        ChatMessage reply = new ChatMessage(ChatParticipant.LLM, ChatParticipant.USER, answer);
        if (audit != null && audit.getOutputFormatter() != null) {
            LOG.info("Audit output (" + audit.getFeature() + ", copilot " + request.getCopilot() + "): "
                    + audit.getOutputFormatter().apply(reply));
        }
        return new CopilotSendResult(reply);
    }

    private String answerMainRequest(Map<String, String> context) {
        int rowCount = Integer.parseInt(context.get(NUM_ROWS));
        List<String[]> fields = parseDatatypes(context.get(DATATYPES));

        StringBuilder answer = new StringBuilder(DATA_START_TAG).append("\n");
        for (int row = 1; row <= rowCount; row++) {
            StringBuilder line = new StringBuilder().append(row);
            for (String[] field : fields) {
                line.append(',').append(csvValue(sampleValue(field[0], field[1], row)));
            }
            answer.append(line).append("\n");
        }
        return answer.append(DATA_CLOSE_TAG).toString();
    }

    /**
     * Reads "name: Type" entries joined by ", " into {name, type} pairs; the context has none when
     * no field was requested.
     */
    private static List<String[]> parseDatatypes(String datatypes) {
        List<String[]> fields = new ArrayList<>();
        if (datatypes != null) {
            for (String entry : datatypes.split(", ")) {
                fields.add(entry.split(": ", 2));
            }
        }
        return fields;
    }

    private static String csvValue(Object value) {
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private String answerPerRowRequest(Map<String, String> context) {
        String idField = context.get(ID_FIELDS);

        List<TableBlock> primaryBlocks = parseTableBlocks(context.get(PRIMARY_REC_DETAILS));
        List<TableBlock> tables = new ArrayList<>();
        TableBlock primary = null;
        if (!primaryBlocks.isEmpty()) {
            primary = primaryBlocks.get(0);
            primary.rowCount = 1;
            tables.addAll(primaryBlocks);
        }
        tables.addAll(parseTableBlocks(context.get(RELATED_REC_DETAILS)));

        // Ids first, so that foreign keys can point at rows of any table of the answer.
        Map<String, List<String>> idsByTable = new LinkedHashMap<>();
        for (TableBlock table : tables) {
            for (int i = 0; i < table.rowCount; i++) {
                String id = "row-" + ROW_IDS.incrementAndGet();
                table.ids.add(id);
                idsByTable.computeIfAbsent(table.name, name -> new ArrayList<>()).add(id);
            }
        }

        StringBuilder answer = new StringBuilder(DATA_START_TAG).append("\n");
        for (TableBlock table : tables) {
            answer.append(table.name).append("\n");
            for (int i = 0; i < table.rowCount; i++) {
                Map<String, Object> row = table == primary
                        ? primaryRow(context.get(ROW_DATA_IN_JSON), table, idField, idsByTable)
                        : relatedRow(table, i, idField, idsByTable);
                answer.append(gson.toJson(row)).append("\n");
            }
            answer.append("\n");
        }
        return answer.append(DATA_CLOSE_TAG).toString();
    }

    private Map<String, Object> primaryRow(String rowDataInJson, TableBlock table, String idField,
            Map<String, List<String>> idsByTable) {
        Map<String, Object> row = gson.fromJson(rowDataInJson, ROW_TYPE);
        for (FieldLine field : table.fields) {
            if (field.foreignKeyTable != null) {
                putForeignKey(row, field, 0, idsByTable);
            }
        }
        row.put(idField, table.ids.get(0));
        return row;
    }

    private static Map<String, Object> relatedRow(TableBlock table, int index, String idField,
            Map<String, List<String>> idsByTable) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(idField, table.ids.get(index));
        for (FieldLine field : table.fields) {
            if (field.foreignKeyTable != null) {
                putForeignKey(row, field, index, idsByTable);
            } else {
                row.put(field.name, sampleValue(field.name, field.type, index + 1));
            }
        }
        return row;
    }

    /**
     * Row i of the referring table points at row i % count of the target table. The field is left
     * out when the target table has no row in the answer.
     */
    private static void putForeignKey(Map<String, Object> row, FieldLine field, int index,
            Map<String, List<String>> idsByTable) {
        List<String> targetIds = idsByTable.get(field.foreignKeyTable);
        if (targetIds != null && !targetIds.isEmpty()) {
            row.put(field.name, targetIds.get(index % targetIds.size()));
        }
    }

    /**
     * Reads blocks of the form "Table: NAME", an optional "Rows: N ..." line and one field a line,
     * either "field (Type)" or "field (Type, foreign key to T table, REL_TYPE)". Additional
     * instructions are skipped, and a block without a "Rows:" line has no rows.
     */
    private static List<TableBlock> parseTableBlocks(String details) {
        List<TableBlock> blocks = new ArrayList<>();
        if (details == null || details.isBlank()) {
            return blocks;
        }
        String withoutInstructions = ADDITIONAL_INSTRUCTIONS.matcher(details).replaceAll("\n");
        TableBlock current = null;
        for (String line : withoutInstructions.split("\n")) {
            String trimmed = line.strip();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.startsWith(TABLE_PREFIX)) {
                current = new TableBlock(trimmed.substring(TABLE_PREFIX.length()).strip());
                blocks.add(current);
                continue;
            }
            if (current == null) {
                LOG.debug("Ignoring a line outside any table: " + trimmed);
                continue;
            }
            Matcher rows = ROWS_LINE.matcher(trimmed);
            if (rows.matches()) {
                current.rowCount = Integer.parseInt(rows.group(1));
                continue;
            }
            Matcher foreignKey = FOREIGN_KEY_FIELD_LINE.matcher(trimmed);
            if (foreignKey.matches()) {
                current.fields.add(new FieldLine(foreignKey.group(1), foreignKey.group(2), foreignKey.group(3)));
                continue;
            }
            Matcher field = FIELD_LINE.matcher(trimmed);
            if (field.matches()) {
                current.fields.add(new FieldLine(field.group(1), field.group(2), null));
                continue;
            }
            LOG.debug("Ignoring a line that is not a field of table " + current.name + ": " + trimmed);
        }
        return blocks;
    }

    private static final class TableBlock {
        private final String name;
        private final List<FieldLine> fields = new ArrayList<>();
        private final List<String> ids = new ArrayList<>();
        private int rowCount;

        private TableBlock(String name) {
            this.name = name;
        }
    }

    private static final class FieldLine {
        private final String name;
        private final String type;
        /** The table the field points at, or null when it is not a foreign key. */
        private final String foreignKeyTable;

        private FieldLine(String name, String type, String foreignKeyTable) {
            this.name = name;
            this.type = type;
            this.foreignKeyTable = foreignKeyTable;
        }
    }

    /**
     * The value of a field in a row (counted from 1): a whole number, a decimal, alternating
     * booleans, a date-time string with nine fraction digits, or text from the field name.
     */
    private static Object sampleValue(String fieldName, String type, int row) {
        switch (type) {
        case TYPE_INTEGER:
            return row;
        case TYPE_DECIMAL:
            return row * 10.5;
        case TYPE_BOOLEAN:
            return row % 2 == 1;
        case TYPE_DATE_AND_TIME:
            return FIRST_ROW_DATE_TIME.plusDays(row - 1L).format(DATE_TIME_FORMAT);
        default:
            return sampleText(fieldName, type, row);
        }
    }

    /**
     * "name row", cut to the length of a "Text (N)" type. The cut shortens the name first so the
     * row number stays, and rows keep distinct values, when N leaves room for it.
     */
    private static String sampleText(String fieldName, String type, int row) {
        String text = fieldName + " " + row;
        Integer limit = textLimit(type);
        if (limit == null || text.length() <= limit) {
            return text;
        }
        String suffix = " " + row;
        if (limit > suffix.length()) {
            return fieldName.substring(0, limit - suffix.length()) + suffix;
        }
        return text.substring(0, Math.max(0, limit));
    }

    private static Integer textLimit(String type) {
        if (!type.startsWith(TEXT_LENGTH_PREFIX) || !type.endsWith(")")) {
            return null;
        }
        try {
            return Integer.parseInt(type.substring(TEXT_LENGTH_PREFIX.length(), type.length() - 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
