// Stand-in, written for this project, for the outside query library's SelectQueryImpl, which no
// registry serves: DataAccess runs the query on an embedded H2 database.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the table, the selected columns and the criteria; DataAccess.get(SelectQuery) runs it.
 */
public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<Column>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }
}
