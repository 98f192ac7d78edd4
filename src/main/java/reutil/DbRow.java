/*
 * Stores a query row as a Vector of values in column order; the typed getters find a value by a
 * case-insensitive scan of the column names.
 */
package reutil;

import java.util.Vector;

/** One row of a query: its values in column order, also reachable by column name. */
public class DbRow extends Vector<Object> {

    private static final long serialVersionUID = 1L;

    private final String[] columns;

    DbRow(String[] columns) {
        this.columns = columns;
    }

    private Object get(String column) {
        for (int i = 0; i < columns.length; i++) {
            // The first match wins, and an unknown name throws.
            if (columns[i].equalsIgnoreCase(column)) {
                return get(i);
            }
        }
        throw new IllegalArgumentException("No existe la columna " + column);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public long getLong(String column) {
        Object v = get(column);
        // A null value reads as 0, and a value that is not a Number throws ClassCastException.
        return v == null ? 0 : ((Number) v).longValue();
    }
}
