/*
 * Holds sheet-parsing settings bound by Jackson through @JsonProperty: a count of rows to skip and
 * a map from string keys to integers. These default to zero and an empty map when absent from the
 * input.
 */
package ru.mivitix.flex.transport.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class SheetParsingConfiguration {

    @JsonProperty
    private int skipRows = 0;
    @JsonProperty
    private Map<String, Integer> columnsMapping = new HashMap<>();

    public int getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(int skipRows) {
        this.skipRows = skipRows;
    }

    public Map<String, Integer> getColumnsMapping() {
        return columnsMapping;
    }

    public void setColumnsMapping(Map<String, Integer> columnsMapping) {
        this.columnsMapping = columnsMapping;
    }
}
