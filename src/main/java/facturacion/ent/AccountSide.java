/*
 * One side of an account movement: tipo is CARGO or ABONO. Each source document id is paired with
 * the item number of its line, such as idPago with nItemP and idGiroDG with nItemDG.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class AccountSide implements Serializable {
    public static final int ABONO = 2;
    public static final int CARGO = 1;
    public DateValue fecha;
    public int idAbonoCuenta;
    public int tipo;
    public int idCargoCuenta;
    public int idCuadreRF;
    public int nItemCRF;
    public int idSolicitudFondos;
    public int nItemSF;
    public int idPago;
    public int nItemP;
    public int idPagoC;
    public int nItemPC;
    public int idTransferenciaInt;
    public String titulo;
    public int idDeposito;
    public int idDepositoOD;
    public int nItemOD;
    public int idGiro;
    public int idGiroDG;
    public int nItemDG;
    public int id;
}
