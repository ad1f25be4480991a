/*
 * Reads a CSV file with a header line into an unmodifiable list of CsvRow objects, one for each
 * data record, each built from a map of column name to cell value. Any exception during reading is
 * logged at SEVERE and turned into an empty list, so parse never throws the IOException that the
 * Parser interface allows.
 */
package com.pririvo.fs;

import com.pririvo.data.CsvRow;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CsvRowsParser implements Parser<List<CsvRow>> {
    private static final Logger LOGGER = Logger.getLogger(CsvRowsParser.class.getName());

    @Override
    public List<CsvRow> parse(final Path path) {
        final File csvFile = path.toFile();
        // Empty cells become null and blank lines are skipped. Values beyond the last header
        // column are dropped instead of failing the parse.
        final CsvMapper mapper = new CsvMapper()
                .enable(CsvParser.Feature.EMPTY_STRING_AS_NULL)
                .enable(CsvParser.Feature.SKIP_EMPTY_LINES)
                .enable(CsvParser.Feature.IGNORE_TRAILING_UNMAPPABLE);
        // The column names are taken from the file's first line.
        final CsvSchema schema = CsvSchema.emptySchema().withHeader();

        try (final MappingIterator<Map<String, String>> iterator = mapper.readerFor(Map.class).with(schema).readValues(csvFile)) {
            final List<CsvRow> result = new ArrayList<>();
            while (iterator.hasNext()) {
                result.add(new CsvRow(iterator.next()));
            }

            // The returned list cannot be modified, and the error path returns an immutable empty
            // list as well.
            return Collections.unmodifiableList(result);
        } catch (Exception e) {
            LOGGER.severe(String.format("Error parsing csv file %s. %s", csvFile.getName(), e.getMessage()));
            return Collections.emptyList();
        }
    }
}
