/*
 * Keeps a registry of ConectorBD objects by name and runs SQL through them, tracking a stack of
 * Frame records per thread and per connector in a ThreadLocal. Opening a section pushes a Frame
 * that records its connection and which locks it took: the connector's read-write sections lock
 * and its writer lock. Ending a section pops the innermost Frame, commits when that Frame borrowed
 * its connection, and release gives everything back. Statement helpers use the innermost frame's
 * connection, else c.open(), so one call works inside or outside a transaction. Begin and end
 * calls must pair on the same thread, which owns both the stack and the locks.
 */
package reutil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Database access through the connectors registered by name (see {@link ConectorBD}). A
 * {@link DbSession} names its connector in {@code companyRut}.
 * <p>
 * Work runs in sections that the calling thread opens and closes: a read section uses the
 * connector's auto-commit connection; a transaction gets a connection of its own and runs alone
 * among the transactions of its connector; an exclusive section (and {@link #bloquear}) also
 * waits until no other section is open and keeps new ones out. Sections nest: an inner one joins
 * the outer transaction, and only the outermost end commits. Every way of ending a section
 * ({@link #end}) commits what it opened; {@link #rollback} and {@link #toAppException} undo every
 * section the thread holds on the connector.
 */
public class DbHelper {

    /** Grows with every statement run through {@link #execute}; the backup loop watches it. */
    public static volatile long activityCounter;

    /**
     * Every read and write of this map happens inside synchronized (connectors), while closing a
     * connector happens outside that lock.
     */
    private static final HashMap<String, ConectorBD> connectors = new HashMap<String, ConectorBD>();
    /**
     * Open error logs keyed by connector name, guarded by synchronized (logs).
     */
    private static final HashMap<String, Registro> logs = new HashMap<String, Registro>();
    /**
     * For each thread and connector, a deque used as a stack: push adds the innermost section, and
     * peek and poll see it first. An entry is removed once its stack empties, so an empty map
     * means the thread holds no section.
     */
    private static final ThreadLocal<HashMap<ConectorBD, ArrayDeque<Frame>>> sections =
        ThreadLocal.withInitial(HashMap::new);

    /** One open section of the calling thread, and what it acquired. */
    private static final class Frame {
        /**
         * The connection statements in this section use. It is borrowed for an opening
         * transaction, shared with the enclosing frame when nested, or taken from c.open() for an
         * outermost read.
         */
        Connection conn;
        /**
         * True only when this frame borrowed conn, so only this frame commits or rolls back and
         * then gives conn back.
         */
        boolean owner;
        /**
         * read is set when this frame took the read lock of c.sections, write when it took the
         * write lock, and writer when it took c.writer. release unlocks exactly these.
         */
        boolean read;
        boolean write;
        boolean writer;
    }

    /** Error log of a connection: a text file that {@link #logError} appends to. */
    public static final class Registro {
        private final PrintWriter out;

        Registro(File file) throws IOException {
            // The directory is created first so that FileWriter can open the file; true appends to
            // an existing log.
            file.getParentFile().mkdirs();
            out = new PrintWriter(new FileWriter(file, true));
        }

        /**
         * Synchronized so lines and stack traces from different threads do not interleave.
         * Flushing each entry keeps the file current if the program stops.
         */
        synchronized void write(Exception ex) {
            out.println(new java.util.Date() + " " + ex);
            ex.printStackTrace(out);
            out.flush();
        }

        synchronized void write(String line) {
            out.println(new java.util.Date() + " " + line);
            out.flush();
        }

        /**
         * Call this only on a Registro taken out with registro(), which no longer sits in the map.
         */
        public synchronized void cerrar() {
            out.close();
        }
    }

    // ---------------------------------------------------------------- connectors

    /**
     * Registers the connector under its name, opening its first connection, and closes one
     * registered before under the same name. A suspended connector serves only the registering
     * thread until that thread calls {@link #reanudar}.
     */
    public static void register(ConectorBD c, boolean suspended) throws SQLException {
        // Opens before the map changes, so a failing open leaves any earlier connector under the
        // name registered and untouched.
        c.open();
        if (suspended) {
            // Marked before it becomes visible in the map, so no other thread can start a section
            // in between. awaitResume holds other threads off until reanudar.
            c.suspendedBy = Thread.currentThread();
        }
        ConectorBD old;
        synchronized (connectors) {
            // put returns the previous connector under the name; registering the same object again
            // leaves it open.
            old = connectors.put(c.name, c);
        }
        if (old != null && old != c) {
            // Closed outside the lock so that a slow close does not block other lookups.
            shut(old);
        }
    }

    /** Like {@link #register}; with {@code log} the connection's error log is opened too. */
    public static void registrarConectorEmpresa(ConectorBD c, boolean suspended, boolean log)
        throws SQLException, IOException {
        // If the log cannot be opened, the IOException propagates with the connector already
        // registered.
        register(c, suspended);
        if (log) {
            openLog(c.name);
        }
    }

    /** Lets other threads use the connectors that the calling thread registered suspended. */
    public static void reanudar() {
        // Releases only the connectors suspended by this thread; others keep their suspender.
        synchronized (connectors) {
            for (ConectorBD c : connectors.values()) {
                if (c.suspendedBy == Thread.currentThread()) {
                    c.suspendedBy = null;
                }
            }
        }
    }

    /** Closes and forgets the connector registered under the name. */
    public static void unregister(String name) throws SQLException {
        ConectorBD c;
        synchronized (connectors) {
            // An unknown name removes nothing and closes nothing.
            c = connectors.remove(name);
        }
        if (c != null) {
            shut(c);
        }
    }

    private static void shut(ConectorBD c) throws SQLException {
        // Cleared first so that threads polling in awaitResume stop waiting once the connector is
        // gone.
        c.suspendedBy = null;
        c.close();
    }

    /** Closes every connector; the first failure is thrown after all were tried. */
    public static void closeAll() {
        // Copying the names lets unregister take the lock per name. A failing close is printed and
        // the loop goes on, so this method never throws SQLException.
        ArrayList<String> names;
        synchronized (connectors) {
            names = new ArrayList<String>(connectors.keySet());
        }
        for (String name : names) {
            try {
                unregister(name);
            } catch (SQLException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public static boolean isOpen(String name) {
        synchronized (connectors) {
            return connectors.containsKey(name);
        }
    }

    /** The connector the session names, or null when it is not registered. */
    public static ConectorBD getOpenConnector(DbSession s) {
        synchronized (connectors) {
            // The session's companyRut is the registry key.
            return connectors.get(s.companyRut);
        }
    }

    private static ConectorBD connector(DbSession s) throws SQLException {
        ConectorBD c = getOpenConnector(s);
        if (c == null) {
            // Every section and statement method reaches this through connector, so an
            // unregistered name fails the same way everywhere.
            throw new SQLException("La base de datos " + s.companyRut + " no está abierta.");
        }
        return c;
    }

    // ---------------------------------------------------------------- sections

    private static ArrayDeque<Frame> frames(ConectorBD c) {
        // Creates the thread's empty stack on first use; release drops it again once it empties.
        return sections.get().computeIfAbsent(c, k -> new ArrayDeque<Frame>());
    }

    private static void awaitResume(ConectorBD c) throws SQLException {
        // Polls every 50 ms while another thread holds the connector suspended. The suspending
        // thread itself passes at once.
        while (c.suspendedBy != null && c.suspendedBy != Thread.currentThread()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting, so callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new SQLException("Interrumpido esperando la base de datos " + c.name);
            }
        }
    }

    /** Opens a read section. */
    public static void beginRead(DbSession s) throws SQLException {
        ConectorBD c = connector(s);
        ArrayDeque<Frame> st = frames(c);
        Frame f = new Frame();
        if (!st.isEmpty()) {
            // A nested read shares the innermost frame's connection, whether or not it is a
            // transaction, and takes no lock, so its end only pops it.
            f.conn = st.peek().conn;
        } else {
            // Only an outermost section waits for a suspended connector and takes a lock; nested
            // sections rely on what the outer frame holds.
            awaitResume(c);
            // A thread already holding the write lock, through bloquear or an exclusive section,
            // skips the read lock.
            if (!c.sections.isWriteLockedByCurrentThread()) {
                c.sections.readLock().lock();
                f.read = true;
            }
            try {
                f.conn = c.open();
            } catch (SQLException e) {
                // The frame is not pushed yet, so release here only undoes the read lock and drops
                // the empty stack.
                release(c, f);
                throw e;
            }
        }
        st.push(f);
    }

    /** Opens a transaction, or joins the one the thread has open on the connector. */
    public static void beginTransaction(DbSession s) throws SQLException {
        begin(s, false);
    }

    /** Opens a transaction that runs while no other section is open on the connector. */
    public static void beginExclusive(DbSession s) throws SQLException {
        begin(s, true);
    }

    private static void begin(DbSession s, boolean exclusive) throws SQLException {
        ConectorBD c = connector(s);
        ArrayDeque<Frame> st = frames(c);
        Frame f = new Frame();
        Frame top = st.peek();
        // A top frame whose connection is not the one c.open() gives is treated as inside a
        // transaction, so this call joins it: same connection, no locks, no owner, and its end
        // commits nothing. For example, begin, begin, end, end commits only at the second end.
        if (top != null && top.conn != c.open()) {
            f.conn = top.conn;
            st.push(f);
            return;
        }
        // With no section open, or only read sections, a new transaction starts on a borrowed
        // connection. It waits for a suspended connector only when no section is open.
        if (st.isEmpty()) {
            awaitResume(c);
        }
        try {
            if (!c.sections.isWriteLockedByCurrentThread()) {
                if (exclusive) {
                    // A read-write lock's read hold cannot be upgraded to the write lock. So an
                    // exclusive section requested inside this thread's own read section fails at
                    // once instead of blocking forever.
                    if (c.sections.getReadHoldCount() > 0) {
                        throw new SQLException("No se puede abrir una sección exclusiva dentro de otra sección.");
                    }
                    c.sections.writeLock().lock();
                    f.write = true;
                } else if (st.isEmpty()) {
                    c.sections.readLock().lock();
                    f.read = true;
                }
            }
            // Transactions on one connector run one at a time, because c.writer is held until this
            // frame ends.
            c.writer.lock();
            f.writer = true;
            f.conn = c.borrow();
            // owner is set only after borrow succeeds, so a failed borrow gives nothing back.
            f.owner = true;
        } catch (SQLException e) {
            // Undoes whatever locks were taken before the failure, including the exclusive-check
            // throw above, and the frame is never pushed.
            release(c, f);
            throw e;
        }
        st.push(f);
    }

    private static void release(ConectorBD c, Frame f) {
        // Gives back and unlocks in the reverse of the order begin took them: connection, then
        // writer, then the section lock.
        if (f.owner) {
            c.giveBack(f.conn);
        }
        if (f.writer) {
            c.writer.unlock();
        }
        if (f.write) {
            c.sections.writeLock().unlock();
        }
        if (f.read) {
            c.sections.readLock().unlock();
        }
        // Callers pop the frame, or never push it, before calling, so an empty stack means the
        // thread has no section left on this connector and the entry is removed.
        HashMap<ConectorBD, ArrayDeque<Frame>> m = sections.get();
        ArrayDeque<Frame> st = m.get(c);
        if (st != null && st.isEmpty()) {
            m.remove(c);
        }
    }

    /**
     * Ends the innermost section of the thread on the connector: a transaction it opened is
     * committed. Does nothing when no section is open. A failed commit is rolled back and
     * thrown as an unchecked {@link DbException}.
     */
    public static void end(DbSession s) {
        ConectorBD c = getOpenConnector(s);
        // Nothing happens when the session's connector is no longer registered.
        if (c == null) {
            return;
        }
        // poll removes the innermost frame. A null comes from an end call with no open section,
        // and release then only drops the empty stack.
        Frame f = frames(c).poll();
        if (f == null) {
            release(c, new Frame());
            return;
        }
        try {
            // Only a frame that borrowed its connection commits. A joined or read frame's end just
            // pops it and leaves the work to the outermost end.
            if (f.owner) {
                try {
                    f.conn.commit();
                } catch (SQLException e) {
                    // Rolls back so the returned connection carries no half-done work. A second
                    // failure is swallowed so that the commit error is the one reported.
                    try {
                        f.conn.rollback();
                    } catch (SQLException e2) {
                        // the commit error is the one reported
                    }
                    throw new DbException(e);
                }
            }
        } finally {
            // The finally gives the connection back and unlocks even when the commit failed.
            release(c, f);
        }
    }

    /** Undoes and closes every section the thread holds on the connector. */
    public static void rollback(DbSession s) {
        ConectorBD c = getOpenConnector(s);
        if (c == null) {
            return;
        }
        // Empties the whole stack, innermost first, so nested callers need not unwind one by one.
        // Rollback errors are printed and the loop continues.
        ArrayDeque<Frame> st = frames(c);
        Frame f;
        while ((f = st.poll()) != null) {
            if (f.owner) {
                try {
                    f.conn.rollback();
                } catch (SQLException e) {
                    System.out.println(e.getMessage());
                }
            }
            release(c, f);
        }
        // Drops the stack entry that frames() created when the thread had no section on this
        // connector.
        release(c, new Frame());
    }

    /** A database error raised where callers expect none: a failed commit. */
    public static class DbException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        DbException(SQLException cause) {
            // Keeps the SQLException as the cause so that toAppException can unwrap it back.
            super(cause.getMessage(), cause);
        }
    }

    /** Holds the connector alone (no other section runs) until {@link #desbloquear}. */
    public static void bloquear(DbSession s, boolean wait) throws SQLException {
        ConectorBD c = connector(s);
        // The write lock waits until every section's read lock is released and keeps new ones out;
        // tryLock fails at once if any section is open.
        if (wait) {
            c.sections.writeLock().lock();
        } else if (!c.sections.writeLock().tryLock()) {
            throw new SQLException("La base de datos " + c.name + " está ocupada.");
        }
    }

    public static void desbloquear(DbSession s) throws SQLException {
        // Unlocks the write lock that bloquear took. A ReentrantReadWriteLock write lock must be
        // released by the thread that took it, or unlock throws IllegalMonitorStateException.
        connector(s).sections.writeLock().unlock();
    }

    /**
     * Undoes the thread's sections on the session's connector and gives the error as the user
     * should see it: an AppException as it is, any other with its message.
     */
    public static AppException toAppException(DbSession s, Exception ex) {
        if (s != null) {
            // First rolls back all of the thread's sections on the connector, whatever the
            // exception is.
            rollback(s);
        }
        if (ex instanceof AppException) {
            // An AppException passes through without being printed; only other errors get their
            // stack trace printed.
            return (AppException) ex;
        }
        ex.printStackTrace();
        if (ex instanceof DbException) {
            // DbException is only built from an SQLException, so the cast holds and a commit error
            // is reported like any other database error.
            ex = (SQLException) ex.getCause();
        }
        if (ex instanceof SQLException) {
            return new AppException("Error en la base de datos: " + ex.getMessage(), ex);
        }
        return AppException.wrap(ex);
    }

    /** Like {@link #toAppException}, and the error also goes to the connection's log. */
    public static void logError(DbSession s, Exception ex) {
        // Called for its rollback; the AppException it builds is discarded.
        toAppException(s, ex);
        Registro r;
        synchronized (logs) {
            // s must not be null here. When no log is open for the name, nothing is written.
            r = logs.get(s.companyRut);
        }
        if (r != null) {
            r.write(ex);
        }
    }

    /** Notes in the connection's log that a backup was written under the given name. */
    public static void registerBackup(DbSession s, String name) {
        Registro r;
        synchronized (logs) {
            r = logs.get(s.companyRut);
        }
        if (r != null) {
            r.write("Respaldo " + name);
        }
    }

    public static AppException buildErrorMessage(DbSession s, Exception ex) {
        return toAppException(s, ex);
    }

    // ---------------------------------------------------------------- logs and caches

    /** Opens the error log of the session's connection: datos/emp_&lt;name&gt;/errores.log. */
    public static void inicializarLog(DbSession s) throws IOException {
        openLog(s.companyRut);
    }

    private static void openLog(String name) throws IOException {
        synchronized (logs) {
            if (!logs.containsKey(name)) {
                // A second open for the same name keeps the existing log. A failing file open
                // throws before the map changes.
                logs.put(name, new Registro(new File("datos" + File.separator + "emp_" + name, "errores.log")));
            }
        }
    }

    /** The error log of the session's connection; closing it forgets it. */
    public static Registro registro(DbSession s) {
        synchronized (logs) {
            // Removes the log from the map and hands it to the caller to close. Until openLog runs
            // again, logError and registerBackup write nothing for that name.
            Registro r = logs.remove(s.companyRut);
            if (r == null) {
                throw new IllegalStateException("Sin registro abierto para " + s.companyRut);
            }
            return r;
        }
    }

    /** Forgets the ids handed out on the session's connection; the next ones come from the tables. */
    public static void inicializarCache(DbSession s) throws SQLException {
        ConectorBD c = connector(s);
        synchronized (c.ids) {
            // Synchronizes on the same map as nextId, so no id is handed out mid-clear; later ids
            // come from MAX alone again.
            c.ids.clear();
        }
    }

    /** Forgets the ids handed out on every connection where no transaction is running. */
    public static void refreshIndexes() {
        ArrayList<ConectorBD> all;
        synchronized (connectors) {
            all = new ArrayList<ConectorBD>(connectors.values());
        }
        for (ConectorBD c : all) {
            // tryLock fails while a transaction holds c.writer, so a connector in use keeps its
            // handed-out ids.
            if (c.writer.tryLock()) {
                try {
                    synchronized (c.ids) {
                        c.ids.clear();
                    }
                } finally {
                    c.writer.unlock();
                }
            }
        }
    }

    // ---------------------------------------------------------------- statements

    /** The connection of the thread's innermost section, else the auto-commit one. */
    public static Connection getConnection(DbSession s) throws SQLException {
        ConectorBD c = connector(s);
        // Uses get rather than frames so a thread with no section does not leave an empty stack
        // behind.
        ArrayDeque<Frame> st = sections.get().get(c);
        if (st != null && !st.isEmpty()) {
            return st.peek().conn;
        }
        return c.open();
    }

    public static Statement createStatement(DbSession s) throws SQLException {
        // Results are scrollable and read-only; the caller must close the statement.
        return getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Runs one statement, with the values bound to its parameters in order; gives the number of
     * rows changed (0 for one that returns rows).
     */
    public static int execute(DbSession s, String sql, Object... values) throws SQLException {
        PreparedStatement ps = prepare(s, sql, values);
        try {
            // Counted before running, so a failing statement still counts as activity.
            activityCounter++;
            // execute returns true when the statement gave a result set, which yields 0. The
            // closed check runs only otherwise, and an UPDATE touching 3 rows gives 3.
            return ps.execute() || ps.getConnection().isClosed() ? 0 : ps.getUpdateCount();
        } finally {
            // Closing the statement also closes any result set it produced.
            ps.close();
        }
    }

    /** Makes one row of a query into a value. */
    public interface RowReader<T> {
        /**
         * Called once per row with the cursor already on it; it should read columns only and not
         * move the cursor.
         */
        T read(ResultSet rs) throws SQLException;
    }

    /** Runs a query with the values bound to its parameters in order; one value per row read. */
    public static <T> Vector<T> select(DbSession s, String sql, RowReader<T> reader, Object... values) throws SQLException {
        PreparedStatement ps = prepare(s, sql, values);
        try {
            ResultSet rs = ps.executeQuery();
            Vector<T> v = new Vector<T>();
            while (rs.next()) {
                // Every row is read before the finally closes the statement; a query with no rows
                // gives an empty Vector.
                v.add(reader.read(rs));
            }
            return v;
        } finally {
            ps.close();
        }
    }

    private static PreparedStatement prepare(DbSession s, String sql, Object... values) throws SQLException {
        // Runs on the innermost section's connection; the caller must close the statement.
        PreparedStatement ps = getConnection(s).prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, so values[0] binds to the first ?. The number of values
            // must match the placeholders, or the driver throws.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    public static void executeBatch(DbSession s, Vector<String> sqls) throws SQLException {
        // Each string runs separately, in order, with no values bound. The first failure stops the
        // rest, and earlier statements are undone only if a surrounding transaction is rolled
        // back.
        for (String sql : sqls) {
            execute(s, sql);
        }
    }

    public static void executeUpdates(DbSession s, String... sqls) throws SQLException {
        for (String sql : sqls) {
            execute(s, sql);
        }
    }

    public static DataTable query(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            // The DataTable is built before the finally closes the statement, and with it the
            // result set.
            return new DataTable(st.executeQuery(sql));
        } finally {
            st.close();
        }
    }

    /** The rows of a query, with the values bound to its parameters in order. */
    public static DataTable query(DbSession s, String sql, Object... values) throws SQLException {
        PreparedStatement ps = prepare(s, sql, values);
        try {
            return new DataTable(ps.executeQuery());
        } finally {
            ps.close();
        }
    }

    /** Every row, each a Vector of its values. */
    @SuppressWarnings("rawtypes")
    public static Vector queryRows(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            // n fixes each row's width; getObject column indexes are 1-based.
            int n = rs.getMetaData().getColumnCount();
            Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
            while (rs.next()) {
                Vector<Object> row = new Vector<Object>(n);
                for (int i = 1; i <= n; i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            st.close();
        }
    }

    /** The first row; empty when there is none. */
    public static DbRow queryRow(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                // Labels give a column's alias when the query sets one. The names exist even when
                // no row comes back.
                names[i] = md.getColumnLabel(i + 1);
            }
            DbRow row = new DbRow(names);
            // Only the first row is read; with none, the DbRow has names but no values.
            if (rs.next()) {
                for (int i = 1; i <= names.length; i++) {
                    row.add(rs.getObject(i));
                }
            }
            return row;
        } finally {
            st.close();
        }
    }

    /** The values of the first column. */
    public static Vector<Object> queryColumn(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            Vector<Object> v = new Vector<Object>();
            while (rs.next()) {
                v.add(rs.getObject(1));
            }
            return v;
        } finally {
            st.close();
        }
    }

    /** The first column read as ints. */
    public static Vector<Integer> queryIds(DbSession s, String sql) throws SQLException {
        Vector<Integer> ids = new Vector<Integer>();
        for (Object v : queryColumn(s, sql)) {
            // Each value must be a Number. intValue narrows, so a decimal value is truncated.
            ids.add(Integer.valueOf(((Number) v).intValue()));
        }
        return ids;
    }

    /** First value of the first row, or null. */
    public static Object queryValue(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            // Reads the first row only; no row and an SQL NULL both give null.
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            st.close();
        }
    }

    /** First value as an int; 0 when there is no row or it is NULL. */
    public static int queryInt(DbSession s, String sql) throws SQLException {
        // Narrowed from long, so values beyond the int range keep only their low 32 bits. MAX over
        // an empty table is NULL, which gives 0.
        return (int) queryLong(s, sql);
    }

    public static long queryLong(DbSession s, String sql) throws SQLException {
        Object v = queryValue(s, sql);
        if (v == null) {
            return 0;
        }
        // Text values are trimmed and parsed, so " 12 " gives 12 and non-numeric text throws
        // NumberFormatException.
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    /** First value as a BigDecimal; zero when there is no row or it is NULL. */
    public static BigDecimal queryDecimal(DbSession s, String sql) throws SQLException {
        Object v = queryValue(s, sql);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        // Any other type goes through its text, so an Integer 5 gives BigDecimal 5.
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** First value as text, or null. */
    public static String queryString(DbSession s, String sql) throws SQLException {
        Object v = queryValue(s, sql);
        return v == null ? null : v.toString();
    }

    /** First value read as a date (yyyymmdd), or null when there is no row. */
    public static DateValue queryDate(DbSession s, String sql) throws SQLException {
        DataTable t = query(s, sql);
        // Returns null only when the query gives no row; a NULL value is handled by
        // DataTable.getDate.
        return t.rowCount() == 0 ? null : t.getDate(0, 0);
    }

    public static boolean exists(DbSession s, String sql) throws SQLException {
        Statement st = getConnection(s).createStatement();
        try {
            // True as soon as one row exists; the other rows are never read.
            return st.executeQuery(sql).next();
        } finally {
            st.close();
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * Next id of the table's column: one more than the highest stored and the highest handed out
     * before on this connection, so two ids taken before either row is inserted differ.
     */
    public static int nextId(DbSession s, String table, String column) throws SQLException {
        ConectorBD c = connector(s);
        // MAX is read before taking the lock; the cached value covers ids that were handed out but
        // not yet inserted.
        int max = lastNumber(s, table, column);
        // Upper-cased so that invoice.id and INVOICE.ID share one entry.
        String key = (table + "." + column).toUpperCase();
        synchronized (c.ids) {
            Integer last = c.ids.get(key);
            // With MAX 41 and 42 already handed out, next is 43; with nothing cached, it is 42.
            int next = Math.max(max, last == null ? 0 : last.intValue()) + 1;
            c.ids.put(key, Integer.valueOf(next));
            return next;
        }
    }

    public static int nextId(DbSession s, String table) throws SQLException {
        return nextId(s, table, "id");
    }

    /** One more than the highest value of the column among the rows the condition selects. */
    public static int nextNumber(DbSession s, String table, String column, String where) throws SQLException {
        // table, column and where are pasted into the SQL as text. where follows a space and must
        // be empty or a full WHERE clause. An empty selection gives MAX NULL, read as 0, so the
        // first number is 1. Nothing is cached, so two calls before an insert return the same
        // number.
        return queryInt(s, "SELECT MAX(" + column + ") FROM " + table + " " + where) + 1;
    }

    public static int nextNumber(DbSession s, String table, String column) throws SQLException {
        return nextNumber(s, table, column, "");
    }

    /** Highest value of the column, 0 when the table is empty. */
    public static int lastNumber(DbSession s, String table, String column) throws SQLException {
        return queryInt(s, "SELECT MAX(" + column + ") FROM " + table);
    }

    /** Deletes the child rows whose reference names no parent row. */
    public static int limpiarHuerfanos(DbSession s, String parent, String child, String parentKey,
        String childRef) throws SQLException {
        // Rows whose reference is NULL are kept; the return value is the number of rows deleted.
        return execute(s, "DELETE FROM " + child + " WHERE " + childRef + " IS NOT NULL AND "
            + childRef + " NOT IN (SELECT " + parentKey + " FROM " + parent + ")");
    }

    // ---------------------------------------------------------------- other names

    public static void registerConnector(ConectorBD c, boolean suspended) throws SQLException { register(c, suspended); }
    public static void registrarConector(ConectorBD c, boolean suspended) throws SQLException { register(c, suspended); }
    /**
     * Resumes the connectors this thread suspended, as reanudar does.
     */
    public static void omitirBloqueo() { reanudar(); }
    public static void closeConnection(String name) throws SQLException { unregister(name); }
    public static void closeConnector(String name) throws SQLException { unregister(name); }
    public static void cerrarEmpresa(String name) throws SQLException { unregister(name); }
    /**
     * Without a name this closes every connector, unlike closeConnection(String), which closes
     * one.
     */
    public static void closeConnection() { closeAll(); }
    public static void closeConnectors() { closeAll(); }
    public static void cerrarTodo() { closeAll(); }
    public static void reset() { closeAll(); }
    /**
     * Both wait for the write lock, so neither throws for a busy connector.
     */
    public static void lockSession(DbSession s) throws SQLException { bloquear(s, true); }
    public static void lockForBackup(DbSession s) throws SQLException { bloquear(s, true); }
    public static void unlockSession(DbSession s) throws SQLException { desbloquear(s); }

    public static void openRead(DbSession s) throws SQLException { beginRead(s); }
    public static void beginQuery(DbSession s) throws SQLException { beginRead(s); }
    public static void beginReadOnly(DbSession s) throws SQLException { beginRead(s); }
    public static void beginReadTransaction(DbSession s) throws SQLException { beginRead(s); }
    public static void beginReadTx(DbSession s) throws SQLException { beginRead(s); }
    public static void beginLookup(DbSession s) throws SQLException { beginRead(s); }
    public static void beginQuickRead(DbSession s) throws SQLException { beginRead(s); }
    public static void startRead(DbSession s) throws SQLException { beginRead(s); }
    public static void openReadOnly(DbSession s) throws SQLException { beginRead(s); }
    public static void openReadConnection(DbSession s) throws SQLException { beginRead(s); }
    public static void openReadSession(DbSession s) throws SQLException { beginRead(s); }
    public static void openForRead(DbSession s) throws SQLException { beginRead(s); }
    public static void openQuery(DbSession s) throws SQLException { beginRead(s); }
    public static void iniciarLectura(DbSession s) throws SQLException { beginRead(s); }
    public static void iniciarConsulta(DbSession s) throws SQLException { beginRead(s); }
    public static void abrirLectura(DbSession s) throws SQLException { beginRead(s); }
    public static void abrirSoloLectura(DbSession s) throws SQLException { beginRead(s); }
    public static void abrirSesionConsulta(DbSession s) throws SQLException { beginRead(s); }

    /**
     * The public begin(DbSession) opens a plain transaction; the private begin(DbSession, boolean)
     * does the work.
     */
    public static void begin(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginWrite(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginTx(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginUpdate(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginSession(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginOperation(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginWork(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginWriteTx(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginWriteBatch(DbSession s) throws SQLException { beginTransaction(s); }
    public static void beginTransactionChecked(DbSession s) throws SQLException { beginTransaction(s); }
    public static void requireTransaction(DbSession s) throws SQLException { beginTransaction(s); }
    public static void startWrite(DbSession s) throws SQLException { beginTransaction(s); }
    public static void open(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openSession(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openTransaction(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openWrite(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openUpdate(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openForWrite(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openForUpdate(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openConnection(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openWriteConnection(DbSession s) throws SQLException { beginTransaction(s); }
    public static void openWriteSession(DbSession s) throws SQLException { beginTransaction(s); }
    public static void iniciarTransaccion(DbSession s) throws SQLException { beginTransaction(s); }
    public static void iniciarEscritura(DbSession s) throws SQLException { beginTransaction(s); }
    public static void abrir(DbSession s) throws SQLException { beginTransaction(s); }
    public static void abrirSesion(DbSession s) throws SQLException { beginTransaction(s); }
    public static void abrirTransaccion(DbSession s) throws SQLException { beginTransaction(s); }
    public static void abrirEscritura(DbSession s) throws SQLException { beginTransaction(s); }

    /**
     * Every name below ends only the innermost section. commitAll, endExclusive and endRead alike
     * pop one frame, and commit only when that frame owns its connection.
     */
    public static void commit(DbSession s) { end(s); }
    public static void commitTransaction(DbSession s) { end(s); }
    public static void commitWrite(DbSession s) { end(s); }
    public static void commitTx(DbSession s) { end(s); }
    public static void commitAll(DbSession s) { end(s); }
    public static void endRead(DbSession s) { end(s); }
    public static void endReadOnly(DbSession s) { end(s); }
    public static void endWrite(DbSession s) { end(s); }
    public static void endTransaction(DbSession s) { end(s); }
    public static void endTx(DbSession s) { end(s); }
    public static void endQuery(DbSession s) { end(s); }
    public static void endSession(DbSession s) { end(s); }
    public static void endOperation(DbSession s) { end(s); }
    public static void endUpdate(DbSession s) { end(s); }
    public static void endExclusive(DbSession s) { end(s); }
    public static void finish(DbSession s) { end(s); }
    /**
     * release(DbSession) ends a section, while the private release(ConectorBD, Frame) frees one
     * frame's resources.
     */
    public static void release(DbSession s) { end(s); }
    public static void releaseSession(DbSession s) { end(s); }
    public static void close(DbSession s) { end(s); }
    public static void closeRead(DbSession s) { end(s); }
    public static void closeSession(DbSession s) { end(s); }
    public static void closeConnection(DbSession s) { end(s); }
    public static void closeQuietly(DbSession s) { end(s); }
    public static void cerrar(DbSession s) { end(s); }
    public static void cerrarSesion(DbSession s) { end(s); }
    public static void confirmar(DbSession s) { end(s); }
    public static void confirmarTransaccion(DbSession s) { end(s); }
    public static void terminar(DbSession s) { end(s); }
    public static void terminarLectura(DbSession s) { end(s); }
    public static void terminarConsulta(DbSession s) { end(s); }

    /**
     * Every name here rolls back all of the thread's sections on the connector before building the
     * AppException.
     */
    public static AppException handleError(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException handleException(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException wrapException(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException wrapError(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException wrap(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException toException(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException translateException(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException fail(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException abort(DbSession s, Exception ex) { return toAppException(s, ex); }
    /**
     * Unlike rollback(DbSession), this overload also returns the translated error.
     */
    public static AppException rollback(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException rollbackAndWrap(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException rollbackWithError(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException manejarError(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException procesarError(DbSession s, Exception ex) { return toAppException(s, ex); }
    public static AppException procesarExcepcion(DbSession s, Exception ex) { return toAppException(s, ex); }

    public static Connection connection(DbSession s) throws SQLException { return getConnection(s); }
    public static Connection conexion(DbSession s) throws SQLException { return getConnection(s); }
    public static Connection getConexion(DbSession s) throws SQLException { return getConnection(s); }
    public static Statement crearStatement(DbSession s) throws SQLException { return createStatement(s); }
    public static Statement getStatement(DbSession s) throws SQLException { return createStatement(s); }
    public static Statement statement(DbSession s) throws SQLException { return createStatement(s); }
    public static Statement openStatement(DbSession s) throws SQLException { return createStatement(s); }

    /**
     * These run the SQL with no values bound.
     */
    public static int executeUpdate(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int update(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int insert(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int executeDirect(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int ejecutar(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int ejecutarComando(DbSession s, String sql) throws SQLException { return execute(s, sql); }
    public static int ejecutarEsquema(DbSession s, String sql) throws SQLException { return execute(s, sql); }

    public static DataTable queryTable(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable consultar(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable consultarTabla(DbSession s, String sql) throws SQLException { return query(s, sql); }
    /**
     * select(DbSession, String) gives a DataTable, unlike the generic select that maps rows
     * through a RowReader.
     */
    public static DataTable select(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable selectTable(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable table(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable quickQuery(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable queryForDisplay(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable executeQuery(DbSession s, String sql) throws SQLException { return query(s, sql); }
    public static DataTable executeQueryTable(DbSession s, String sql) throws SQLException { return query(s, sql); }
    @SuppressWarnings("rawtypes")
    public static Vector queryList(DbSession s, String sql) throws SQLException { return queryRows(s, sql); }
    public static DbRow queryFirstRow(DbSession s, String sql) throws SQLException { return queryRow(s, sql); }
    public static DbRow consultarFila(DbSession s, String sql) throws SQLException { return queryRow(s, sql); }
    public static Vector<Object> consultarVector(DbSession s, String sql) throws SQLException { return queryColumn(s, sql); }
    public static Vector<Object> consultarLista(DbSession s, String sql) throws SQLException { return queryColumn(s, sql); }
    public static Vector<Object> queryVector(DbSession s, String sql) throws SQLException { return queryColumn(s, sql); }
    public static Vector<Integer> consultarListaEnteros(DbSession s, String sql) throws SQLException { return queryIds(s, sql); }
    /** The version of the product memory table does not change what is read. */
    public static DataTable queryWith(DbSession s, String sql, int version) throws SQLException { return query(s, sql); }
    /**
     * version is ignored and the query runs as given.
     */
    public static DataTable queryWithVersion(DbSession s, String sql, int version) throws SQLException { return query(s, sql); }
    public static Object queryScalar(DbSession s, String sql) throws SQLException { return queryValue(s, sql); }
    public static int consultarEntero(DbSession s, String sql) throws SQLException { return queryInt(s, sql); }
    public static String consultarTexto(DbSession s, String sql) throws SQLException { return queryString(s, sql); }
    public static BigDecimal consultarDecimal(DbSession s, String sql) throws SQLException { return queryDecimal(s, sql); }
    public static boolean existe(DbSession s, String sql) throws SQLException { return exists(s, sql); }
    public static boolean existsRow(DbSession s, String sql) throws SQLException { return exists(s, sql); }
    public static boolean hasRows(DbSession s, String sql) throws SQLException { return exists(s, sql); }
    public static boolean queryExists(DbSession s, String sql) throws SQLException { return exists(s, sql); }

    public static int siguienteId(DbSession s, String table) throws SQLException { return nextId(s, table); }
    public static int nextRowId(DbSession s, String table) throws SQLException { return nextId(s, table); }
    public static int nextSequence(DbSession s, String table) throws SQLException { return nextId(s, table); }
    /**
     * Gives the highest id, not the next one, and ignores the ids cached by nextId.
     */
    public static int maxId(DbSession s, String table) throws SQLException { return lastNumber(s, table, "id"); }
    /**
     * These go through nextNumber, which caches nothing, unlike nextId.
     */
    public static int siguienteNumero(DbSession s, String table, String column) throws SQLException { return nextNumber(s, table, column); }
    public static int siguienteNumero(DbSession s, String table, String column, String where) throws SQLException { return nextNumber(s, table, column, where); }
    public static int nextOrder(DbSession s, String table, String column) throws SQLException { return nextNumber(s, table, column); }
    public static int nextItem(DbSession s, String table, String column, String where) throws SQLException { return nextNumber(s, table, column, where); }
    public static int nextValue(DbSession s, String table, String column, String where) throws SQLException { return nextNumber(s, table, column, where); }
    public static int siguienteValor(DbSession s, String table, String column, String where) throws SQLException { return nextNumber(s, table, column, where); }
}
