// Stand-in, written for this project, for the outside persistence library's DataObject implementation,
// which no registry serves: rows are kept in an embedded H2 database.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The DataObject that DataAccess makes and returns.
 */
class DataObjectImpl implements DataObject {

    private static final long serialVersionUID = 1L;

    /** Table name to its rows; read by DataAccess.add. */
    final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();

    /** Rows marked by updateRow (compared by identity); read by DataAccess.update. */
    final List<Row> updated = new ArrayList<Row>();

    public boolean isEmpty() {
        for (List<Row> rows : tables.values())
            if (!rows.isEmpty())
                return false;
        return true;
    }

    public Row getFirstRow(String table) {
        List<Row> rows = tables.get(table);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    public Iterator getRows(String table) {
        List<Row> rows = tables.get(table);
        return rows == null ? Collections.emptyIterator() : Collections.unmodifiableList(rows).iterator();
    }

    public Iterator getRows(String table, Row criteria) {
        List<Row> found = new ArrayList<Row>();
        List<Row> rows = tables.get(table);
        if (rows != null)
            next: for (Row row : rows) {
                for (Map.Entry<String, Object> e : criteria.values.entrySet())
                    if (!Objects.equals(row.get(e.getKey()), e.getValue()))
                        continue next;
                found.add(row);
            }
        return found.iterator();
    }

    public void addRow(Row row) {
        List<Row> rows = tables.get(row.getTableName());
        if (rows == null)
            tables.put(row.getTableName(), rows = new ArrayList<Row>());
        rows.add(row);
    }

    public void updateRow(Row row) {
        List<Row> rows = tables.get(row.getTableName());
        if (rows == null || !containsSame(rows, row))
            addRow(row);
        if (!containsSame(updated, row))
            updated.add(row);
    }

    private static boolean containsSame(List<Row> rows, Row row) {
        for (Row r : rows)
            if (r == row)
                return true;
        return false;
    }

    public String toString() {
        return "DataObject" + tables;
    }
}
