/*
 * An accounting period by year and month, with closing flags for purchases and sales, PPM figures
 * and carried balances. getAnoMes gives a comparable key, and validar checks the month and year
 * ranges.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class AccountingPeriod implements Serializable {
    public DateValue startDate;
    public DateValue endDate;
    public int cerradoCompras;
    public int cerradoVentas;
    public int id;
    public int mes;
    public String codigo;
    public int ano;
    public BigDecimal porcPPM;
    public long montoPPM;
    public long saldoAnteriorReajustado;
    public long recargosPeriodo;
    public long imputacionesPeriodo;
    public long remanenteMesSgte;

    /** Year and month as one sortable number, ano*100+mes, as the SQL compares them. */
    public int getAnoMes() {
        // Because the year part grows by 100, month 12 of one year (…12) sorts below month 1 of
        // the next (…01), so comparing integers follows calendar order.
        return ano * 100 + mes;
    }

    public void validar() throws AppException {
        // Both bounds are inclusive: 1 and 12 pass, 0 and 13 fail.
        if (mes < 1 || mes > 12) throw new AppException("El MES del período debe estar entre 1 y 12.");
        if (ano < 1900) throw new AppException("El AÑO del período no es válido.");
    }
}
