// Stand-in, written for this project, for the outside query library's Column, which no registry serves:
// DataAccess runs the query on an embedded H2 database.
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
