// Stand-in, written for this project, for the outside query library's Criteria, which no registry
// serves: DataAccess runs the query on an embedded H2 database.
package com.adventnet.ds.query;

/**
 * A condition on one column. Comparator 0 means "equal", the only one the code uses.
 */
public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
