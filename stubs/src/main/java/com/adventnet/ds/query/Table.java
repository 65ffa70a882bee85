// Stand-in, written for this project, for the outside query library's Table, which no registry serves:
// DataAccess runs the query on an embedded H2 database.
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
