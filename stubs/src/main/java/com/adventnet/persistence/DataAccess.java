// Stand-in, written for this project, for the outside persistence library's DataAccess, which no
// registry serves: rows are kept in an embedded H2 database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads and writes rows in an embedded H2 database through JDBC. Table and column names come from
 * the calling code; every value goes in as a statement parameter. Keys and cascades come from the
 * schema. While a PersistenceUserTransaction is active on the calling thread its connection is
 * used, else a short-lived autocommit connection.
 */
public class DataAccess {

    private static final String SCHEMA = "com/adventnet/deploymentmanager/deployment-schema.sql";

    private static final Logger logger = Logger.getLogger(DataAccess.class.getName());

    private static Connection keeper;

    private interface Work {
        Object run(Connection c) throws Exception;
    }

    public static DataObject constructDataObject() {
        return new DataObjectImpl();
    }

    /** Inserts every row, tables in the order held. */
    public static DataObject add(final DataObject dataObject) throws Exception {
        run(new Work() {
            public Object run(Connection c) throws Exception {
                for (List<Row> rows : ((DataObjectImpl) dataObject).tables.values())
                    for (Row row : rows) {
                        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
                        for (String col : row.values.keySet()) {
                            cols.append(cols.length() == 0 ? "" : ", ").append(col);
                            marks.append(marks.length() == 0 ? "?" : ", ?");
                        }
                        execute(c, "INSERT INTO " + row.getTableName() + " (" + cols + ") VALUES (" + marks + ")",
                                new ArrayList<Object>(row.values.values()));
                    }
                return null;
            }
        });
        return dataObject;
    }

    /** Updates the rows marked by updateRow, by primary key. */
    public static DataObject update(final DataObject dataObject) throws Exception {
        run(new Work() {
            public Object run(Connection c) throws Exception {
                for (Row row : ((DataObjectImpl) dataObject).updated) {
                    List<String> keys = primaryKey(c, row.getTableName());
                    if (keys.isEmpty() || !row.values.keySet().containsAll(keys))
                        throw new SQLException("Row does not hold the primary key " + keys + ": " + row);
                    List<Object> params = new ArrayList<Object>();
                    StringBuilder set = new StringBuilder();
                    for (String col : row.values.keySet())
                        if (!keys.contains(col)) {
                            set.append(set.length() == 0 ? "" : ", ").append(col).append(" = ?");
                            params.add(row.get(col));
                        }
                    if (set.length() > 0)
                        execute(c, "UPDATE " + row.getTableName() + " SET " + set + " WHERE "
                                + condition(row, keys, params), params);
                }
                return null;
            }
        });
        return dataObject;
    }

    /** Deletes by the key row's columns (see keyColumns). */
    public static void delete(final Row key) throws Exception {
        run(new Work() {
            public Object run(Connection c) throws Exception {
                Collection<String> cols = keyColumns(c, key);
                if (cols.isEmpty())
                    throw new SQLException("Delete with an empty key row: " + key);
                List<Object> params = new ArrayList<Object>();
                execute(c, "DELETE FROM " + key.getTableName() + " WHERE " + condition(key, cols, params), params);
                return null;
            }
        });
    }

    /** Rows of the table equal to the key row: on its primary key when it holds all of it, else on every column set. */
    public static DataObject get(final String table, final Row key) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT * FROM " + table + " WHERE " + condition(key, (Collection<String>) run(c -> keyColumns(c, key)), params);
        return select(table, sql, params, new DataObjectImpl());
    }

    public static DataObject get(SelectQuery query) throws Exception {
        SelectQueryImpl q = (SelectQueryImpl) query;
        String table = q.getTable().getTableName();
        StringBuilder cols = new StringBuilder();
        for (Column col : q.getSelectColumns())
            cols.append(cols.length() == 0 ? "" : ", ").append(col.getColumnName());
        StringBuilder sql = new StringBuilder("SELECT ").append(cols.length() == 0 ? "*" : cols).append(" FROM ").append(table);
        List<Object> params = new ArrayList<Object>();
        Criteria criteria = q.getCriteria();
        if (criteria != null) {
            if (criteria.getComparator() != 0)
                throw new SQLException("Only comparator 0 (equal) is supported");
            Row key = new Row(table);
            key.set(criteria.getColumn().getColumnName(), criteria.getValue());
            sql.append(" WHERE ").append(condition(key, key.values.keySet(), params));
        }
        return select(table, sql.toString(), params, new DataObjectImpl());
    }

    /** Rows of the named tables that match any of the key rows of that table. */
    public static DataObject get(List tableNames, List keyRows) throws Exception {
        DataObjectImpl result = new DataObjectImpl();
        for (Iterator t = tableNames.iterator(); t.hasNext();) {
            String table = (String) t.next();
            List<Object> params = new ArrayList<Object>();
            StringBuilder where = new StringBuilder();
            for (Iterator k = keyRows.iterator(); k.hasNext();) {
                Row key = (Row) k.next();
                if (key.getTableName().equalsIgnoreCase(table))
                    where.append(where.length() == 0 ? "(" : " OR (")
                            .append(condition(key, key.values.keySet(), params)).append(")");
            }
            if (where.length() > 0)
                select(table, "SELECT * FROM " + table + " WHERE " + where, params, result);
        }
        return result;
    }

    /** "A = ? AND B IS NULL ..." over the given columns of the row, or TRUE when there are none. */
    private static String condition(Row row, Collection<String> cols, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            Object value = row.get(col);
            sb.append(sb.length() == 0 ? "" : " AND ").append(col);
            if (value == null)
                sb.append(" IS NULL");
            else {
                sb.append(" = ?");
                params.add(value);
            }
        }
        return sb.length() == 0 ? "TRUE" : sb.toString();
    }

    private static DataObject select(final String table, final String sql, final List<Object> params,
            final DataObjectImpl result) throws Exception {
        run(new Work() {
            public Object run(Connection c) throws Exception {
                PreparedStatement ps = prepare(c, sql, params);
                try {
                    ResultSet rs = ps.executeQuery();
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Row row = new Row(table);
                        for (int i = 1; i <= md.getColumnCount(); i++)
                            row.set(md.getColumnLabel(i), rs.getObject(i));
                        result.addRow(row);
                    }
                } finally {
                    ps.close();
                }
                return null;
            }
        });
        return result;
    }

    private static void execute(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = prepare(c, sql, params);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        logger.finest(sql);
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
            ps.setObject(i + 1, params.get(i));
        return ps;
    }

    /** The primary key when the row holds all of it, else every column set. */
    private static Collection<String> keyColumns(Connection c, Row row) throws SQLException {
        List<String> keys = primaryKey(c, row.getTableName());
        return keys.isEmpty() || !row.values.keySet().containsAll(keys) ? row.values.keySet() : keys;
    }

    private static List<String> primaryKey(Connection c, String table) throws SQLException {
        List<String> keys = new ArrayList<String>();
        ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, table.toUpperCase(Locale.ROOT));
        try {
            while (rs.next())
                keys.add(rs.getString("COLUMN_NAME"));
        } finally {
            rs.close();
        }
        return keys;
    }

    private static Object run(Work work) throws Exception {
        Connection c = PersistenceUserTransaction.current();
        if (c != null)
            return work.run(c);
        c = connect();
        try {
            return work.run(c);
        } finally {
            c.close();
        }
    }

    /**
     * Opens a new connection. The first call creates the schema when table Application is absent
     * and keeps that connection open, so the embedded database stays open between the short-lived
     * connections (opening and closing an H2 file database costs a few hundred milliseconds).
     */
    static Connection connect() throws Exception {
        String url = System.getProperty("deployment.db.url");
        if (url == null) {
            String home = System.getProperty("jboss.server.home.dir", System.getProperty("user.dir"));
            url = "jdbc:h2:file:" + home + "/data/deploymentdb;DB_CLOSE_ON_EXIT=FALSE;WRITE_DELAY=0";
        }
        synchronized (DataAccess.class) {
            if (keeper == null) {
                Connection c = org.h2.Driver.load().connect(url, new Properties());
                try {
                    checkSchema(c);
                } catch (Exception e) {
                    c.close();
                    throw e;
                }
                keeper = c;
            }
        }
        return org.h2.Driver.load().connect(url, new Properties());
    }

    private static void checkSchema(Connection c) throws Exception {
        ResultSet rs = c.getMetaData().getTables(null, null, "APPLICATION", null);
        boolean present = rs.next();
        rs.close();
        if (!present) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl == null ? null : cl.getResourceAsStream(SCHEMA);
            if (in == null)
                in = DataAccess.class.getResourceAsStream("/" + SCHEMA);
            if (in == null)
                throw new SQLException("Schema resource /" + SCHEMA + " not found");
            String sql;
            try {
                sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            logger.info("Creating the deployment tables");
            Statement st = c.createStatement();
            try {
                for (String part : sql.split(";"))
                    if (part.trim().length() > 0)
                        st.execute(part);
            } finally {
                st.close();
            }
        }
    }
}
