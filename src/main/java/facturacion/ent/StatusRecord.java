/*
 * Carries a tax id, a start date, a cuantosM3 count and two BigDecimal values in UTM. Both
 * validation methods accept any content and never throw.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.AppException;
import reutil.DateValue;

public class StatusRecord implements Serializable {

    public int cuantosM3;
    public DateValue fechaDesde;
    public int idImpuesto;
    public BigDecimal valorBaseEnUTM;
    public BigDecimal valorVariableEnUTM;

    public void validateKey() throws AppException {
    }

    public void validateValues() throws AppException {
    }
}
