/*
 * Checks a mock rule's declared fields against its CSV rows and returns ACCEPTED or a
 * ValidationResult holding every collected message. Messages go into a HashSet, so the same text
 * raised by two checks appears once. Column agreement is tested both ways, using only the first
 * row's columns.
 */
package com.pririvo;

import com.pririvo.data.CsvRow;
import com.pririvo.data.MockField;
import com.pririvo.data.MockRule;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class MockRuleValidator implements Validator<MockRule> {

    private static final Logger LOGGER = Logger.getLogger(MockRuleValidator.class.getName());

    @Override
    public ValidationResult validate(MockRule mockRule) {
        String csvFile = mockRule.getCsvFile();
        List<MockField> fields = mockRule.getFields();
        List<CsvRow> rows = mockRule.getRows();
        HashSet<String> errors = new HashSet<>();
        if (csvFile != null && (fields == null || fields.isEmpty())) {
            errors.add("CSV file exists but fields are undefined. ");
        }
        // A select that does not declare an empty result needs rows.
        if (!mockRule.emptyResult() && mockRule.isSelect() && (rows == null || rows.isEmpty())) {
            errors.add("CSV rows not found. ");
        }
        if (fields == null || fields.isEmpty()) {
            if (mockRule.isSelect()) {
                errors.add("Fields are empty, but the current status requires them. ");
            }
        }
        else {
            // Fields exist but no rows: only rules declaring an empty result pass.
            if (rows == null || rows.isEmpty()) {
                if (!mockRule.emptyResult()) {
                    errors.add("CSV rows not found. ");
                }
            } else {
                List<String> columns = fields.stream().map(MockField::getName).toList();
                // Only the first row's column names are compared; later rows are not checked.
                CsvRow firstRow = rows.get(0);
                for (String column: columns) {
                    if (!firstRow.getCsvColumns().contains(column)) {
                        errors.add(String.format("Field '%s' not found in file '%s'. ", column, csvFile));
                    }
                }
                for (String csvColumn: firstRow.getCsvColumns()) {
                    if (!columns.contains(csvColumn)) {
                        errors.add(String.format("Column '%s' in file '%s' not found among fields. ",
                                csvColumn, csvFile));
                    }
                }
            }
        }
        if (errors.isEmpty()) {
            return ValidationResult.ACCEPTED;
        }
        // All messages are logged as one line, each ending with its own ". " separator.
        LOGGER.warning("Validation failed: " + String.join("", errors));
        return new ValidationResult(errors);
    }


}
