// Stand-in for the outside query library's SelectQuery, written for this project (see GAPS.md section 5).
package com.adventnet.ds.query;

/**
 * A select on one table with an optional criteria.
 */
public interface SelectQuery {

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);
}
