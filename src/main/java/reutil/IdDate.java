/*
 * A serializable id and date pair. containsId scans a Vector of them by id only, ignoring dates.
 */
package reutil;

import java.io.Serializable;
import java.util.Vector;

/**
 * An id with a date (a document and the day it arrives).
 */
public class IdDate implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int id;
    public DateValue date;

    public IdDate(int id, DateValue date)
    {
        this.id = id;
        this.date = date;
    }

    /** Whether the list of IdDate holds one with this id. */
    public static boolean containsId(int id, Vector list)
    {
        // Linear scan. An element that is not an IdDate throws ClassCastException.
        for (Object o : list) {
            if (((IdDate) o).id == id) {
                return true;
            }
        }
        return false;
    }
}
