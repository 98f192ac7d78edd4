/*
 * One employee's attendance for a day. computeMinutes turns entry and exit times into worked
 * minutes and splits them into normal and overtime minutes. The split is measured against a weekly
 * limit that this record shares with the week's earlier records.
 */
package facturacion.ent;

import java.util.Vector;
import java.io.Serializable;
import reutil.DateValue;
import reutil.SqlTime;

public class AttendanceRecord implements Serializable {
    public DateValue date;
    public int employeeId;
    public int weekId;
    public SqlTime entryTime;
    public SqlTime exitTime;
    public int totalMinutes;
    public int lunchMinutes;
    public int workedMinutes;
    public int normalMinutes;
    public int extraMinutes;
    public String obs;

    /** Normal working minutes in a week; what goes beyond is overtime. */
    public static final int MINUTOS_SEMANA = 45 * 60;

    /**
     * Worked minutes from entry to exit less lunch. earlier are this week's records before this
     * day; their normal minutes count against the weekly limit. On a holiday every minute is
     * overtime.
     */
    public void computeMinutes(Vector earlier, Vector feriados) {
        totalMinutes = 0;
        if (entryTime != null && exitTime != null) {
            // Times are compared as minutes since midnight; an exit before the entry gives 0
            // rather than a negative total.
            totalMinutes = Math.max(0, (exitTime.hour * 60 + exitTime.minute) - (entryTime.hour * 60 + entryTime.minute));
        }
        workedMinutes = Math.max(0, totalMinutes - lunchMinutes);
        boolean feriado = false;
        for (int i = 0; i < feriados.size(); i++) {
            if (((Feriado) feriados.get(i)).fecha.compareTo(date) == 0) feriado = true;
        }
        // Only the normalMinutes of earlier records count, so those records must be computed
        // first, in day order.
        int previos = 0;
        for (int i = 0; i < earlier.size(); i++) {
            previos += ((AttendanceRecord) earlier.get(i)).normalMinutes;
        }
        // Example: 08:30 to 18:00 with 60 lunch minutes gives 570 total and 510 worked; if earlier
        // days hold 2400 normal minutes, only 300 remain, so 300 are normal and 210 extra.
        normalMinutes = feriado ? 0 : Math.min(workedMinutes, Math.max(0, MINUTOS_SEMANA - previos));
        extraMinutes = workedMinutes - normalMinutes;
    }
}
