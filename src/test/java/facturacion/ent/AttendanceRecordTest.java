/*
 * Checks how AttendanceRecord.computeMinutes splits a day's worked minutes into normal minutes and
 * overtime, given the week's earlier records and the holidays.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;
import reutil.DateValue;
import reutil.SqlTime;

public class AttendanceRecordTest {

    private static AttendanceRecord dia(int h1, int h2) {
        AttendanceRecord r = new AttendanceRecord();
        r.date = new DateValue(4, 3, 2021);
        // h * 10000 is read as h o'clock in hhmmss form, as the expected 540 bears out: 8 to 18 is
        // 600 minutes, less 60 for lunch.
        r.entryTime = new SqlTime(h1 * 10000);
        r.exitTime = new SqlTime(h2 * 10000);
        r.lunchMinutes = 60;
        return r;
    }

    @Test
    public void minutesBeyondTheWeeklyLimitAreOvertime() {
        AttendanceRecord previo = new AttendanceRecord();
        previo.normalMinutes = AttendanceRecord.MINUTOS_SEMANA - 120;
        Vector semana = new Vector();
        semana.add(previo);
        AttendanceRecord r = dia(8, 18);
        r.computeMinutes(semana, new Vector());
        // Only 120 minutes remain under MINUTOS_SEMANA after the earlier record, so the 540 worked
        // minutes split into 120 normal and 420 overtime.
        assertEquals(540, r.workedMinutes);
        assertEquals(120, r.normalMinutes);
        assertEquals(420, r.extraMinutes);
    }

    @Test
    public void holidayMinutesAreAllOvertime() {
        Feriado f = new Feriado();
        f.fecha = new DateValue(4, 3, 2021);
        Vector feriados = new Vector();
        feriados.add(f);
        AttendanceRecord r = dia(9, 13);
        r.computeMinutes(new Vector(), feriados);
        assertEquals(0, r.normalMinutes);
        // On a holiday every minute from 9 to 13, less the lunch hour, is overtime: 240 - 60 =
        // 180.
        assertEquals(180, r.extraMinutes);
    }
}
