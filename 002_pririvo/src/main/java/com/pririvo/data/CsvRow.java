/*
 * One parsed CSV row keyed by column name, held behind a read-only view; a column not in the map
 * reads as null.
 */
package com.pririvo.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class CsvRow {

    private final Map<String, String> internalMap;

    public CsvRow(Map<String, String> rowParsed) {
        this.internalMap = Collections.unmodifiableMap(rowParsed);
    }

    public String getValue(String column) {
        return internalMap.get(column);
    }

    public Set<String> getCsvColumns() {
        return internalMap.keySet();
    }

}
