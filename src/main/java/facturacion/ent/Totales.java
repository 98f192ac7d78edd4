/*
 * Holds a document's computed amounts as mostly BigDecimal fields: net, exempt, VAT, discounts,
 * surcharges, special taxes and totals, many of which start null. matches compares two instances
 * on net, exempt, VAT, additional tax and total, and treats null as equal only to null.
 * sameAmounts and sameTotals both use the strict comparison, where net and exempt must agree
 * separately. montoRedondeo picks the gross or the net discount, and copiar makes a field-by-field
 * copy.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class Totales implements Serializable, Cloneable {
    public long costoNEX;
    public BigDecimal descuento;
    public BigDecimal descuentoNEX;
    public BigDecimal descuentoBruto;
    public BigDecimal recargo;
    public BigDecimal recargoNEX;
    public BigDecimal recargoBruto;
    public BigDecimal neto;
    public BigDecimal exento;
    public BigDecimal iva;
    public BigDecimal impAdic;
    public BigDecimal monto;
    public BigDecimal montoSinDev;
    public BigDecimal porcIva;
    public BigDecimal montoNEXNormal;
    public BigDecimal montoBrutoNormal;
    public int montoComision;
    /**
     * Starts at zero, while most other BigDecimal amounts start null.
     */
    public BigDecimal ivaFueraPlazo = BigDecimal.ZERO;
    public Vector<DocTax> impuestos = new Vector<>();
    public BigDecimal nexEspecies;
    public BigDecimal netoCm;
    public BigDecimal ivaCm;
    public BigDecimal nexOtrosRecargos;
    public BigDecimal ivaOtrosRecargos;
    public long ivaNoRec;
    public long ivaUsoComun;
    public BigDecimal impAdicCC;
    public BigDecimal montoInteres;
    public BigDecimal netoActivoFijo = BigDecimal.ZERO;
    public BigDecimal ivaActivoFijo = BigDecimal.ZERO;
    public long tabPuros;
    public long tabCigarrillos;
    public long tabElaborado;
    public long impVehiculo;
    public Vector<CreditNoteRetention> retenciones = new Vector<>();
    public String difIva;
    public String difTotal;
    public Vector<AdditionalItem> ivaNoRecItems = new Vector<>();
    public BigDecimal montoEntregado;
    public long ivaPropio;
    public long ivaTerceros;
    public long montoNoFacturable;
    public long saldoAnterior;
    public long valorAPagar;
    public long montoBaseFaena;
    public long montoBaseComer;
    public long creditoEC;
    public long garantiaDep;
    public BigDecimal totalAdicional;
    public BigDecimal otrosImpuestos;
    public long exentoD;
    public long netoD;
    public long ivaCM;
    public long montoD;
    public int conIvaRet;
    public BigDecimal descuentoGlobal;
    public BigDecimal imp18211;
    public BigDecimal porcIvaRet;
    public BigDecimal ivaRet;

    /**
     * True when both hold the same VAT, additional tax and total amounts, and the same net and
     * exempt ones; with sinAfectoExento only their sum has to agree.
     */
    public boolean matches(Totales o, boolean sinAfectoExento) {
        // With sinAfectoExento, null parts count as zero: neto 100 with exento null on one side
        // and neto 60 with exento 40 on the other both sum to 100 and pass; without it, 100
        // against 60 fails.
        boolean base = sinAfectoExento ? same(suma(neto, exento), suma(o.neto, o.exento))
                : same(neto, o.neto) && same(exento, o.exento);
        return base && same(iva, o.iva) && same(impAdic, o.impAdic) && same(monto, o.monto);
    }

    private static BigDecimal suma(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        // A null matches only another null, so null against zero fails; compareTo ignores scale,
        // so 1.0 and 1.00 match.
        return a == null || b == null ? a == b : a.compareTo(b) == 0;
    }

    public boolean sameAmounts(Totales o) {
        return matches(o, false);
    }

    public boolean sameTotals(Totales o) {
        return matches(o, false);
    }

    /** The document's discount as calculated: gross when modoIva is 1, else net. */
    public BigDecimal montoRedondeo(int modoIva) {
        // With modoIva 1 and descuentoBruto 119 this returns 119; any other mode returns
        // descuentoNEX, and a null pick becomes zero.
        BigDecimal d = modoIva == 1 ? descuentoBruto : descuentoNEX;
        return d == null ? BigDecimal.ZERO : d;
    }

    /** A copy of these totals (their tax lists are shared until a recalculation replaces them). */
    public Totales copiar() {
        try {
            return (Totales) super.clone();
        } catch (CloneNotSupportedException e) {
            // Totales implements Cloneable, so Object.clone does not throw here; the catch only
            // satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
