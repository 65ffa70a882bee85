// Stand-in, written for this project, for the outside persistence library's DataObject, which no
// registry serves: rows are kept in an embedded H2 database.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Rows of several tables, kept per table in the order added; tables in the order first added.
 */
public interface DataObject extends Serializable {

    boolean isEmpty();

    /** Returns null when the table has no rows. */
    Row getFirstRow(String table);

    Iterator getRows(String table);

    /** Rows whose values equal every column set in criteria. */
    Iterator getRows(String table, Row criteria);

    void addRow(Row row);

    /** Marks the row for DataAccess.update, adding it when it is not yet held. */
    void updateRow(Row row);
}
