/*
 * Writes a MockRule's rows to a UTF-8 CSV file. The header and the column order follow the rule's
 * field list. Each row is projected onto those fields by name, so any value stored under a name
 * that is not in the field list is left out of the output.
 */
package com.pririvo.fs;

import com.pririvo.data.CsvRow;
import com.pririvo.data.MockField;
import com.pririvo.data.MockRule;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CsvRowsWriter {
    /**
     * Converts a list of {@link CsvRow} objects to a CSV file and writes it into
     * specified path.
     *
     * @param mockRule
     *            {@link MockRule} to write
     * @param fileOut
     *            Output file, where result will be written
     */
    public void write(final MockRule mockRule, Path fileOut) throws IOException {
        List<CsvRow> rows = mockRule.getRows();
        List<MockField> columns = mockRule.getFields();

        CsvMapper mapper = new CsvMapper();
        // Every column is declared as STRING, and a header line with the field names is enabled.
        CsvSchema schema = CsvSchema.builder()
                .setUseHeader(true)
                .addColumns(columns.stream().map(MockField::getName).toList(), CsvSchema.ColumnType.STRING)
                .build();

        // With its default options, Files.newBufferedWriter creates the file or truncates an
        // existing one.
        try (BufferedWriter bWriter = Files.newBufferedWriter(fileOut, StandardCharsets.UTF_8)) {
            SequenceWriter seqWriter = mapper.writer(schema).writeValues(bWriter);
            for (CsvRow row : rows) {
                // A LinkedHashMap keeps the insertion order, which here matches the schema's
                // column order.
                Map<String, String> mapRow = new LinkedHashMap<>();
                for (MockField column : columns) {
                    final String name = column.getName();
                    String value = row.getValue(name);
                    mapRow.put(name, value);
                }
                seqWriter.write(mapRow);
            }
        }
    }
}
