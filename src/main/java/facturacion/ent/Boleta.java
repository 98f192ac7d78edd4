/*
 * A boleta with its details. It computes its totals and builds one cost-center assignment per
 * detail. validar fills defaults and checks the required fields, and calcular sums detail totals
 * into monto, impuesto and liquido. setIdCentroCosto, recalcularAsignaciones and
 * cargarAsignacionesCC route details to cost centers through asignar. Items are numbered by
 * position, so reordering details changes the nItem their assignments carry.
 */
package facturacion.ent;

import reutil.AppException;
import java.math.RoundingMode;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class Boleta implements Serializable {
    public long numero;
    public int tipo;
    public int idProveedor;
    public int idDoc;
    public int idSucursal;
    public DateValue fechaEmision;
    public DateValue fechaVencimiento;
    public long descuento;
    public long recargo;
    public long liquido;
    public long impuesto;
    public long monto;
    public BigDecimal montoPagado;
    public int cancelada;
    public BigDecimal porcImp;
    public int retieneReceptor;
    public int idPeriodoContable;
    public int idRendicionFondos;
    public String descripcion;
    public String comentario;
    public String idUsuarioAgregador;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public int idCuentaContable;
    public int pagoRet;
    public Vector<DetalleDocumento> detalles = new Vector<>();

    public Vector<DetalleDocumento> getDetalles() {
        return detalles;
    }

    public void validar() throws AppException {
        if (numero <= 0) throw new AppException("Debe indicar el NÚMERO de la boleta.");
        if (idProveedor == 0) throw new AppException("Debe indicar el PRESTADOR de la boleta.");
        if (fechaEmision == null) throw new AppException("Debe indicar la FECHA de emisión.");
        // Missing optional values get their defaults before the details check, so they are set
        // even when that check throws.
        if (fechaVencimiento == null) fechaVencimiento = fechaEmision;
        if (porcImp == null) porcImp = BigDecimal.ZERO;
        if (descripcion == null) descripcion = "";
        if (comentario == null) comentario = "";
        if (detalles.size() == 0) throw new AppException("La boleta debe tener al menos un detalle.");
    }

    /**
     * Gross amount from the details plus surcharge less discount; the tax is porcImp percent of
     * it, rounded; the net amount owed drops the tax when the receiver retains it.
     */
    public void calcular() {
        BigDecimal bruto = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            BigDecimal t = detalles.get(i).precioTotal;
            // A detail with no total adds nothing to the sum.
            if (t != null) bruto = bruto.add(t);
        }
        // Surcharge and discount are whole units, so the detail sum is rounded half-up before they
        // are applied.
        monto = bruto.setScale(0, RoundingMode.HALF_UP).longValue() + recargo - descuento;
        BigDecimal porc = porcImp == null ? BigDecimal.ZERO : porcImp;
        // Example: details of 1000.4 and 2000.3 sum to 3000.7, which rounds to 3001; with recargo
        // 100 and descuento 50, monto is 3051. At porcImp 10 the tax of 305.1 rounds to 305, and
        // with retieneReceptor 1 liquido is 2746.
        impuesto = BigDecimal.valueOf(monto).multiply(porc).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValue();
        liquido = retieneReceptor == 1 ? monto - impuesto : monto;
    }

    /** Every detail goes to cost center idCentroCosto. */
    public void setIdCentroCosto(int idCentroCosto) {
        // Only the details' field changes; existing assignments stay until recalcularAsignaciones
        // rebuilds them.
        for (int i = 0; i < detalles.size(); i++) {
            detalles.get(i).idCentroCosto = idCentroCosto;
        }
    }

    /** Each detail with a cost center gets one assignment holding its whole quantity and amounts. */
    public void recalcularAsignaciones() {
        for (int i = 0; i < detalles.size(); i++) {
            asignar(detalles.get(i), i + 1);
        }
    }

    /** Details without assignments get theirs from their cost center. */
    public void cargarAsignacionesCC() {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = detalles.get(i);
            // Details that already have assignments keep them, so this only fills gaps;
            // recalcularAsignaciones rebuilds all of them.
            if (det.asignacionesCC.size() == 0) asignar(det, i + 1);
        }
    }

    private void asignar(DetalleDocumento det, int nItem) {
        det.asignacionesCC.clear();
        // Clearing comes first, so a detail with no cost center ends with no assignments at all.
        if (det.idCentroCosto == 0) return;
        AsignacionCentroCosto a = new AsignacionCentroCosto();
        a.nDoc = (int) numero;
        a.tipoDoc = tipo;
        a.idProveedor = idProveedor;
        a.nItem = nItem;
        a.idCentroCosto = det.idCentroCosto;
        a.cantidad = det.cantidad;
        // The whole-unit total rounds half-up, as calcular does; a null total becomes 0.
        a.precioTotal = det.precioTotal == null ? 0 : det.precioTotal.setScale(0, RoundingMode.HALF_UP).longValue();
        a.precioTotalNEX = det.precioTotalNEX;
        a.precioTotalBruto = det.precioTotalBruto;
        // The adjusted amounts start out equal to the unadjusted ones.
        a.precioTotalNEXAjustado = det.precioTotalNEX;
        a.precioTotalBrutoAjustado = det.precioTotalBruto;
        det.asignacionesCC.add(a);
    }
}
