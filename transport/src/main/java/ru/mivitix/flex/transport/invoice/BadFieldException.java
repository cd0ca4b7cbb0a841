/*
 * Checked exception for a spreadsheet cell whose value could not be used, keeping its zero-based
 * column, row and field name.
 */
package ru.mivitix.flex.transport.invoice;

public class BadFieldException extends Exception {
    private int columnNumber;
    private int rowNumber;
    private String fieldName;

    public BadFieldException(int columnNumber, int rowNumber, String fieldName, Throwable cause) {
        // Positions are shown one-based, so column 0, row 4 reads "column #1, row #5"; the cause
        // must be non-null because its message is appended.
        super(String.format("Bad value at column #%d, row #%d, field name - \"%s\". %s",
                columnNumber + 1, rowNumber + 1, fieldName, cause.getMessage()), cause);
        this.columnNumber = columnNumber;
        this.rowNumber = rowNumber;
        this.fieldName = fieldName;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public String getFieldName() {
        return fieldName;
    }
}
