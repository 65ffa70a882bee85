// Stand-in for the outside query library's Table, written for this project (see GAPS.md section 5).
package com.adventnet.ds.query;

/**
 * Names the table a query reads.
 */
public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
