// Stand-in, written for this project, for the outside persistence library's Row, which no registry
// serves: rows are kept in an embedded H2 database.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One row of a table: the columns set, in set order, with their values.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    /** Column name to value, in set order; read by DataAccess and DataObjectImpl. */
    final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    /** Returns null when the column is unset. */
    public Object get(String column) {
        return values.get(column);
    }

    public String toString() {
        return tableName + values;
    }
}
