/*
 * Gathers the per-session context a user works with: tax rates, company and branch data,
 * warehouses, accounts by kind, printer, salesperson, warehouse keeper, access rights and user
 * options. It has no behavior; callers fill it and read it. Most collections are untyped and start
 * as null. The exceptions are the two color vectors and cambiosLogos, which are created empty so
 * readers can use them without a null check.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class DatosSesion implements Serializable {
    public boolean listarAutoGuiasPend;
    public int autorizaPrecioBajo;
    public int autorizaVentaSinCredito;
    public int confImpFESinEnv;
    public BigDecimal porcIva;
    public BigDecimal porcImpH;
    public reutil.OpcionesInforme opcionesInforme;
    public int nCopiasN;
    public reutil.DocumentRecord empresa;
    public reutil.SucursalData sucursal;
    public Vector bodegas;
    public Bodega bodegaPrincipal;
    public reutil.UserData datosUsuario;
    public Vector cuentasCorrientes;
    public Vector cuentasCaja;
    public Vector cuentasAhorro;
    public Vector tarjetasCredito;
    public Vector lineasCredito;
    public Vector cuentasVista;
    public Vector cuentasInversion;
    public reutil.Printer impresora;
    public Vendedor vendedor;
    public WarehouseKeeper bodeguero;
    public Vector accesos;
    public int conPuntoYGuion;
    public Vector colorFondo = new Vector();
    public Vector colorFondo2 = new Vector();
    public PrintProfile perfilImpresion;
    public boolean accesoListaOE;
    public boolean accesoStockOE;
    public int pais;
    public OpcionesUsuario opcionesUsuario;
    public int confPreciosEnBoletasExp;
    public CambiosLogos cambiosLogos = new CambiosLogos();
}
