/*
 * Aggregates the RegistroFechas records in registros into PeriodTotals, one per document type.
 * Each PeriodTotals holds RateGroups keyed by currency and reference date. buildSummary rebuilds
 * grupos from scratch, so registros must be filled before it is called. It then derives neto and
 * iva for groups of type TIPO_RATE_19.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.PeriodTotals;
import facturacion.ent.RateGroup;
import reutil.Util;

public class SummaryBuilder {
  public Vector grupos;
  public Vector registros;

  public SummaryBuilder() {
    reset();
  }
  public void reset() {
    grupos = new Vector();
    registros = new Vector();
  }
  public void buildSummary() {
    grupos = new Vector();
    for(int i = 0; i<registros.size(); i++) {
      RegistroFechas rf  = (RegistroFechas)registros.get(i);

      PeriodTotals dts = PeriodTotals.findByType( grupos, rf.tipo );
      if( dts == null ) {
        dts = new PeriodTotals( rf.tipo );
        grupos.add(dts);
      }

      // Only records with estado 1 raise cuentaDocumento, while rg.cuenta below counts every
      // record.
      if( rf.estado == 1 ) {
        dts.cuentaDocumento++;
      }
      RateGroup rg = RateGroup.find( dts.totalesPorTasa, rf.moneda, rf.obtenerFechaReferencia() );
      if( rg == null ) {
        rg = new RateGroup( rf.tipo, rf.moneda, rf.obtenerFechaReferencia() );
        dts.totalesPorTasa.add(rg);
      }

      // Fields are summed by position, not by name. montoUno feeds montoNoRecargo, which the
      // second pass subtracts from saldo.
      rg.cuenta++;
      rg.ticket += rf.indicador;
      rg.noFacturado += rf.montoDos;
      rg.montoPeriodo += rf.montoTres;
      rg.saldoAnterior += rf.montoCuatro;
      rg.saldo += rf.saldo;
      rg.montoNoRecargo += rf.montoUno;
      rg.vlrPagar += rf.montoCinco;
    }
    //calcula neto e iva con tasa 19
    for(int i = 0; i<grupos.size(); i++) {
      PeriodTotals dts = (PeriodTotals)grupos.get(i);
      if( (dts.tipo == DocumentType.TIPO_RATE_19)  ) {
        // Neto is derived only when hasBaseRate holds. Otherwise the groups keep their summed
        // amounts, with no tasa, neto or iva set here.
        if( dts.hasBaseRate() ) {
          for(int j = 0; j<dts.totalesPorTasa.size(); j++) {
            RateGroup rg = (RateGroup)dts.totalesPorTasa.get(j);
            if( rg.tipo == DocumentType.TIPO_RATE_19 ) {
              rg.tasa = new BigDecimal(19);
              // Example: a saldo of 11900 with montoNoRecargo 0 gives 11900 × 100 / 119 = 10000 in
              // neto. A saldo of 1000 gives 840.34, which HALF_UP rounds to 840.
              long netoRecargo = rg.saldo - rg.montoNoRecargo;
              BigDecimal mt = rg.tasa.add( new BigDecimal(100) );
              mt = (new BigDecimal(netoRecargo)).multiply( new BigDecimal(100) ).divide( mt, 0, RoundingMode.HALF_UP );
              rg.neto = mt.longValue();
              // iva is computed from the rounded neto, not from saldo.
              rg.iva = Util.percentOf( rg.neto, rg.tasa );
            }
          }
        }
      }
    }
  }

}
