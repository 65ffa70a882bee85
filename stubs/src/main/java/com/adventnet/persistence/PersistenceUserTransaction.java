// Stand-in, written for this project, for the outside persistence library's user transaction, which no
// registry serves: it drives DataAccess's JDBC transaction on an embedded H2 database.
package com.adventnet.persistence;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * A per-thread JDBC transaction: begin opens a connection with autocommit off that DataAccess uses
 * on this thread until commit or rollback. Every instance works on the same per-thread state.
 */
public class PersistenceUserTransaction implements UserTransaction, Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

    private static final class Tx {
        Connection connection;
        boolean rollbackOnly;
    }

    /** The connection of the transaction active on this thread, or null. */
    static Connection current() {
        Tx tx = current.get();
        return tx == null ? null : tx.connection;
    }

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null)
            throw new NotSupportedException("A transaction is already active on this thread");
        Tx tx = new Tx();
        try {
            tx.connection = DataAccess.connect();
            tx.connection.setAutoCommit(false);
        } catch (Exception e) {
            throw systemException(e);
        }
        current.set(tx);
    }

    public void commit() throws RollbackException, SystemException {
        Tx tx = end();
        try {
            if (tx.rollbackOnly) {
                tx.connection.rollback();
                throw new RollbackException("The transaction was marked for rollback only");
            }
            tx.connection.commit();
        } catch (SQLException e) {
            throw systemException(e);
        } finally {
            close(tx.connection);
        }
    }

    public void rollback() throws SystemException {
        Tx tx = end();
        try {
            tx.connection.rollback();
        } catch (SQLException e) {
            throw systemException(e);
        } finally {
            close(tx.connection);
        }
    }

    public void setRollbackOnly() {
        Tx tx = current.get();
        if (tx == null)
            throw new IllegalStateException("No transaction on this thread");
        tx.rollbackOnly = true;
    }

    public int getStatus() {
        Tx tx = current.get();
        if (tx == null)
            return Status.STATUS_NO_TRANSACTION;
        return tx.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    /** Accepted and ignored. */
    public void setTransactionTimeout(int seconds) {
    }

    private static Tx end() {
        Tx tx = current.get();
        if (tx == null)
            throw new IllegalStateException("No transaction on this thread");
        current.remove();
        return tx;
    }

    private static void close(Connection c) throws SystemException {
        try {
            c.close();
        } catch (SQLException e) {
            throw systemException(e);
        }
    }

    private static SystemException systemException(Exception e) {
        SystemException se = new SystemException(e.toString());
        se.initCause(e);
        return se;
    }
}
