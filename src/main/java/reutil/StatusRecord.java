package reutil;

import java.io.Serializable;
import java.math.BigDecimal;

/** The values of a special tax from a start date on (CompImpEsp). */
public class StatusRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idImpuesto;
    public DateValue fechaDesde;
    public BigDecimal valorBaseEnUTM;
    public BigDecimal valorVariableEnUTM;
    public int cuantosM3;

    public void validateKey() throws AppException {
        if (idImpuesto <= 0)
            throw new AppException("Falta el impuesto");
        if (fechaDesde == null)
            throw new AppException("Falta la fecha inicial");
    }

    public void validateValues() throws AppException {
        if (valorBaseEnUTM == null || valorBaseEnUTM.signum() < 0)
            throw new AppException("Valor base en UTM inválido");
        if (valorVariableEnUTM == null || valorVariableEnUTM.signum() < 0)
            throw new AppException("Valor variable en UTM inválido");
    }
}
