/*
 * Checks that BalanceEntry.findEntry picks, from entries in any order, the latest one dated on or
 * before the given day, and gives null when every entry is later.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import org.junit.Test;
import reutil.DateValue;

public class BalanceEntryTest {

    private static BalanceEntry saldo(int y, int m, int d, long s) {
        BalanceEntry e = new BalanceEntry();
        e.fecha = new DateValue(d, m, y);
        e.saldo = s;
        return e;
    }

    @Test
    public void latestBalanceOnOrBeforeTheDateIsInForce() {
        Vector v = new Vector();
        v.add(saldo(2020, 3, 1, 10));
        v.add(saldo(2020, 1, 1, 5));
        v.add(saldo(2020, 6, 1, 20));
        // 31 May falls between the March and June balances, so March's 10 applies; on 1 June the
        // June entry already counts.
        assertEquals(10, BalanceEntry.findEntry(v, new DateValue(31, 5, 2020)).saldo);
        assertEquals(20, BalanceEntry.findEntry(v, new DateValue(1, 6, 2020)).saldo);
        assertNull(BalanceEntry.findEntry(v, new DateValue(31, 12, 2019)));
    }
}
