/*
 * Holds one dated record with amounts and a balance, plus a reset to defaults and a helper that
 * picks a reference date as an integer.
 */
package facturacion.servidor;

import reutil.DateValue;

public class RegistroFechas {
  public long id;
  public int tipo;
  public String rut;
  public String nombre;
  public int estado;
  public int moneda;
  public DateValue fechaEmision;
  public DateValue fechaReferencia;
  public DateValue fechaVencimiento;
  public DateValue fechaPago;
  public String glosa;
  public String observacion;
  public long montoUno;
  public long montoDos;
  public long montoTres;
  public long montoCuatro;
  public long montoCinco;
  public int indicador;
  public long saldo;

  /**
   * Returns fechaReferencia as an integer, falls back to fechaEmision when that is null, and
   * returns -1 when both are null.
   */
  public int obtenerFechaReferencia() {
    if (this.fechaReferencia != null) {
      return this.fechaReferencia.comoEntero();
    } else if (this.fechaEmision != null) {
      return this.fechaEmision.comoEntero();
    } else {
      return -1;
    }
  }

  /**
   * Fields start from the defaults set in reiniciar: zero numbers, empty strings and null dates.
   */
  public RegistroFechas() {
    reiniciar();
  }

  public void reiniciar() {
    id = 0;
    tipo = 0;
    rut = "";
    nombre = "";
    estado = 0;
    moneda = 0;
    fechaEmision = null;
    fechaReferencia = null;
    fechaVencimiento = null;
    fechaPago = null;
    glosa = "";
    observacion = "";
    montoUno = 0;
    montoDos = 0;
    montoTres = 0;
    montoCuatro = 0;
    montoCinco = 0;
    indicador = 0;
    saldo = 0;
  }
}
