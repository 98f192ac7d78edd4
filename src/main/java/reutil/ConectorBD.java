/*
 * Holds one database's connection parameters and open JDBC connections, with the locks and
 * counters that DbHelper keeps per database. connect stores the parameters and opens connection 0.
 * borrow and giveBack lend and take back further connections for transactions, turning auto-commit
 * off on the way out and on again on the way back, and close shuts everything. The pool methods
 * synchronize on the connector, so connections and idle change one thread at a time. Parameters
 * must be set before the first connection opens.
 */
package reutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named database: how to connect to it and its open JDBC connections. The first connection
 * (index 0 of {@link #connections}) runs in auto-commit and serves reads and single statements;
 * each transaction gets a connection of its own from a small pool. Registered in {@link DbHelper}
 * under its name.
 */
public class ConectorBD {

    public final String name;
    /** Open connections; index 0 is the auto-commit one. */
    public final Vector<Connection> connections = new Vector<Connection>();
    /**
     * Set through setParams; newConnection throws SQLException while it is null.
     */
    ConnectionParams params;

    /** Shared by every section, held alone by an exclusive section, a lock or a backup. */
    final ReentrantReadWriteLock sections = new ReentrantReadWriteLock(true);
    /** One transaction at a time. */
    final ReentrantLock writer = new ReentrantLock(true);
    /** Connections free for the next transaction. */
    final ArrayList<Connection> idle = new ArrayList<Connection>();
    /** Highest id handed out by nextId, by table and column. */
    final HashMap<String, Integer> ids = new HashMap<String, Integer>();
    /** Thread that registered the connector suspended; others wait for {@link DbHelper#reanudar}. */
    volatile Thread suspendedBy;

    public ConectorBD(String name) {
        this.name = name;
    }

    public void setParams(ConnectionParams params) {
        this.params = params;
    }

    /** Keeps the parameters and opens the first connection. */
    public void connect(ConnectionParams params) throws SQLException {
        // The new parameters are stored before open, but a connection 0 that is already open is
        // kept as it is.
        setParams(params);
        open();
    }

    synchronized Connection open() throws SQLException {
        // Connection 0 is opened only once; later calls return the same object without checking
        // whether it is still open.
        if (connections.isEmpty()) {
            connections.add(newConnection());
        }
        return connections.get(0);
    }

    Connection newConnection() throws SQLException {
        if (params == null) {
            throw new SQLException("Sin parámetros de conexión para " + name);
        }
        try {
            // Loading the named driver class lets a driver that registers itself on loading do so
            // before DriverManager looks for one; a missing class becomes an SQLException.
            Class.forName(params.driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("No se encuentra el driver " + params.driver, e);
        }
        return DriverManager.getConnection(params.url, params.user, params.password);
    }

    /** A connection for a transaction, in manual commit. */
    synchronized Connection borrow() throws SQLException {
        // The connection given back most recently is reused first.
        Connection c = idle.isEmpty() ? null : idle.remove(idle.size() - 1);
        // A closed or missing idle connection is replaced with a new one. open runs first so that
        // connection 0 exists before the new one is added, which keeps the auto-commit connection
        // at index 0.
        if (c == null || c.isClosed()) {
            open();
            c = newConnection();
            connections.add(c);
        }
        // Every borrowed connection leaves in manual commit, whether it is new or reused.
        c.setAutoCommit(false);
        return c;
    }

    synchronized void giveBack(Connection c) {
        try {
            // Auto-commit is turned back on before the connection goes idle; a connection that
            // fails this is taken out of connections and closed, and any error from that close is
            // ignored.
            c.setAutoCommit(true);
            idle.add(c);
        } catch (SQLException e) {
            connections.remove(c);
            try {
                c.close();
            } catch (SQLException e2) {
                // already broken
            }
        }
    }

    /** Closes every connection. */
    public synchronized void close() throws SQLException {
        // Every connection gets a close attempt. The first failure is kept and thrown only after
        // all have been tried and both lists are emptied.
        SQLException first = null;
        for (Connection c : connections) {
            try {
                c.close();
            } catch (SQLException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        connections.clear();
        idle.clear();
        if (first != null) {
            throw first;
        }
    }

    public void setParameters(ConnectionParams params) {
        setParams(params);
    }

    /**
     * Works like connect: replaces the parameters and opens connection 0 only if none is open yet.
     */
    public void agregarConexion(ConnectionParams params) throws SQLException {
        connect(params);
    }
}
