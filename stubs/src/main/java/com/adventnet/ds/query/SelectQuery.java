// Stand-in, written for this project, for the outside query library's SelectQuery, which no registry
// serves: DataAccess runs the query on an embedded H2 database.
package com.adventnet.ds.query;

/**
 * A select on one table with an optional criteria.
 */
public interface SelectQuery {

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);
}
