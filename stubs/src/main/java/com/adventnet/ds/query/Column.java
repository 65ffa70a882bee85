// Stand-in for the outside query library's Column, written for this project (see GAPS.md section 5).
package com.adventnet.ds.query;

/**
 * A column of a table; the column name "*" stands for all columns.
 */
public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
