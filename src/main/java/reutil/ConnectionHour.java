/*
 * Holds a weekday number and the start and end times of one connection window in public fields,
 * with no checks between them.
 */
package reutil;

import java.io.Serializable;

/** A time window in which a user may connect, for one day of the week (HoraConexion). */
public class ConnectionHour implements Serializable {

    private static final long serialVersionUID = 1L;

    public int day;
    public SqlTime start;
    public SqlTime end;
}
