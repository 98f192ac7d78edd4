/*
 * Records account movements as rows of the ActCuenta table and keeps the affected accounts'
 * balances current. Each post method builds one or more AccountSide rows that point back to a
 * single source document through one reference column (plus an item number for multi-line
 * documents), marks each row ABONO or CARGO, inserts it through insertActCuenta, and then calls
 * OwnAccountDao.updateBalance for the account that document line touches. The delete methods find
 * rows by the same reference columns and remove them one by one through deleteById. Deleting here
 * recomputes no balance.
 */
package facturacion.servidor;

import facturacion.ent.AbonoCuenta;
import facturacion.ent.AbonoDetallado;
import facturacion.ent.AbonoItem;
import facturacion.ent.AccountSide;
import facturacion.ent.BankTransfer;
import facturacion.ent.CargoCuenta;
import facturacion.ent.CargoDetallado;
import facturacion.ent.CargoItem;
import facturacion.ent.CuentaDestinoGiro;
import facturacion.ent.Deposito;
import facturacion.ent.DepositoItem;
import facturacion.ent.Giro;
import facturacion.ent.MedioPago;
import facturacion.ent.PagoItem;
import facturacion.ent.Payment;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;

public class AccountActivityDao {

    /**
     * Writes exactly one ABONO row referencing the abono through idAbonoCuenta, then recomputes
     * the balance of the abono's own account; the row is inserted first so the recomputation can
     * see it.
     */
    static void postAbonoRecord(DbSession session, AbonoCuenta abono) throws SQLException, reutil.AppException {
        AccountSide actc = new AccountSide();
        actc.fecha = abono.fecha;
        actc.idAbonoCuenta = abono.id;
        actc.tipo = AccountSide.ABONO;
        insertActCuenta(session, actc);
        OwnAccountDao.updateBalance(session, abono.idCuenta);
    }

    /**
     * Mirror of postAbonoRecord for a single charge: one CARGO row keyed by idCargoCuenta, then
     * the balance of the charged account.
     */
    static void postCargoCuenta(DbSession session, CargoCuenta cargo) throws SQLException, reutil.AppException {
        AccountSide actc = new AccountSide();
        actc.fecha = cargo.fecha;
        actc.idCargoCuenta = cargo.id;
        actc.tipo = AccountSide.CARGO;
        insertActCuenta(session, actc);
        OwnAccountDao.updateBalance(session, cargo.idCuenta);
    }

    /**
     * One ABONO row per destination line, each carrying the document id in idCuadreRF and the
     * line's nItem in nItemCRF. A document with three destinations gives three rows and three
     * balance updates, one per destination account. With an empty destination list nothing is
     * written.
     */
    static void postAbonoDetails(DbSession session, AbonoDetallado abono) throws SQLException, reutil.AppException {
        for (int i=0; i<abono.destinos.size(); i++) {
            AbonoItem item = abono.destinos.get(i);
            AccountSide actc = new AccountSide();
            actc.fecha = abono.fecha;
            actc.idCuadreRF = abono.id;
            actc.nItemCRF = item.nItem;
            actc.tipo = AccountSide.ABONO;
            insertActCuenta(session, actc);
            OwnAccountDao.updateBalance(session, item.idCuenta);
        }
    }

    /**
     * One CARGO row per item, keyed by idSolicitudFondos plus the item number in nItemSF; the date
     * comes from the document's date field and the balance is recomputed for each item's account.
     */
    static void postCargoDetails(DbSession session, CargoDetallado cargo) throws SQLException, reutil.AppException {
        for (int i=0; i<cargo.items.size(); i++) {
            CargoItem item = cargo.items.get(i);
            AccountSide actc = new AccountSide();
            actc.fecha = cargo.date;
            actc.idSolicitudFondos = cargo.id;
            actc.nItemSF = item.item;
            actc.tipo = AccountSide.CARGO;
            insertActCuenta(session, actc);
            OwnAccountDao.updateBalance(session, item.accountId);
        }
    }

    /**
     * Credit side of a payment: one ABONO row per entry of cuentas, referenced by idPago and
     * nItemP. The cast to PagoItem means every element of cuentas must be a PagoItem or a
     * ClassCastException stops the loop partway.
     */
    static void postPagoDetails(DbSession session, Payment cobro) throws SQLException, reutil.AppException {
        for(int i=0; i<cobro.cuentas.size(); i++){
            PagoItem item = (PagoItem) cobro.cuentas.get(i);
            AccountSide actc = new AccountSide();
            actc.fecha = cobro.fecha;
            actc.idPago = cobro.id;
            actc.nItemP = item.nItem;
            actc.tipo = AccountSide.ABONO;
            insertActCuenta(session, actc);
            OwnAccountDao.updateBalance(session, item.idCuenta);
        }
    }

    /**
     * Charge side of the same payment, built from cuentasOrigen with idPagoC and nItemPC. Every
     * element must be a MedioPago for the cast to succeed.
     */
    static void postPagoCDetails(DbSession session, Payment cobro) throws SQLException, reutil.AppException {
        for(int i=0; i<cobro.cuentasOrigen.size(); i++){
            MedioPago pago = (MedioPago) cobro.cuentasOrigen.get(i);
            AccountSide actc = new AccountSide();
            actc.fecha = cobro.fecha;
            actc.idPagoC = cobro.id;
            actc.nItemPC = pago.nItem;
            actc.tipo = AccountSide.CARGO;
            insertActCuenta(session, actc);
            OwnAccountDao.updateBalance(session, pago.idCuenta);
        }
    }

    /**
     * Both rows share the same idTransferenciaInt and differ only in tipo and the fixed title, so
     * deleteByTransferencia removes both at once.
     */
    static void postTransferencia(DbSession session, BankTransfer transferencia) throws SQLException, reutil.AppException {
        // basta con agregar dos registros a ActCuenta
        AccountSide actc = new AccountSide();
        actc.fecha = transferencia.date;
        actc.idTransferenciaInt = transferencia.id;
        actc.tipo = AccountSide.ABONO;
        actc.titulo = "Transferencia interna";
        insertActCuenta(session, actc);
        AccountSide actc2 = new AccountSide();
        actc2.fecha = transferencia.date;
        actc2.idTransferenciaInt = transferencia.id;
        actc2.tipo = AccountSide.CARGO;
        actc2.titulo = "Transferencia interna";
        insertActCuenta(session, actc2);
        // Balances are recomputed only after both rows exist, so neither account is updated with
        // half of the transfer recorded.
        OwnAccountDao.updateBalance(session, transferencia.sourceAccountId);
        OwnAccountDao.updateBalance(session, transferencia.targetAccountId);
    }

    /**
     * A deposit produces one ABONO row for the receiving account (idDeposito) plus one CARGO row
     * per origin line (idDepositoOD and nItemOD). With two origin lines that is three rows and
     * three balance updates. deleteByDeposito matches both columns and so removes all three.
     */
    static void postDeposito(DbSession session, Deposito deposito) throws SQLException {
        AccountSide actc = new AccountSide();
        actc.fecha = deposito.fecha;
        actc.idDeposito = deposito.id;
        actc.tipo = AccountSide.ABONO;
        insertActCuenta(session, actc);
        OwnAccountDao.updateBalance(session, deposito.idCuenta);
        for(int i=0; i<deposito.cuentasOrigen.size(); i++){
            DepositoItem item = deposito.cuentasOrigen.get(i);
            AccountSide actc2 = new AccountSide();
            actc2.fecha = deposito.fecha;
            actc2.idDepositoOD = deposito.id;
            actc2.nItemOD = item.nItem;
            actc2.tipo = AccountSide.CARGO;
            insertActCuenta(session, actc2);
            OwnAccountDao.updateBalance(session, item.idCuenta);
        }
    }

    /**
     * Inverse of postDeposito: one CARGO row for the source account (idGiro), then one ABONO row
     * per destination line (idGiroDG and nItemDG), each followed by that account's balance update.
     */
    static void postGiro(DbSession session, Giro giro) throws SQLException {
        AccountSide actc = new AccountSide();
        actc.fecha = giro.fecha;
        actc.idGiro = giro.id;
        actc.tipo = AccountSide.CARGO;
        insertActCuenta(session, actc);
        OwnAccountDao.updateBalance(session, giro.idCuenta);
        for(int i=0; i<giro.cuentas.size(); i++){
            CuentaDestinoGiro item = giro.cuentas.get(i);
            AccountSide actc2 = new AccountSide();
            actc2.fecha = giro.fecha;
            actc2.idGiroDG = giro.id;
            actc2.nItemDG = item.nItem;
            actc2.tipo = AccountSide.ABONO;
            insertActCuenta(session, actc2);
            OwnAccountDao.updateBalance(session, item.idCuenta);
        }
    }

    /**
     * Assigns the next ActCuenta id to actc before building the INSERT, so the caller's object
     * holds the stored id afterwards; the same value is returned. Every reference column is
     * written on each insert, set or not, through SqlFormat.formatLong, and titulo is placed
     * between single quotes as given.
     */
    static int insertActCuenta( DbSession session, AccountSide actc ) throws SQLException {
        actc.id = DbHelper.nextRowId(session, "ActCuenta");
        DbHelper.execute( session,
            "INSERT INTO ActCuenta (id, fecha, tipo, titulo, idAbonoCuenta, idCargoCuenta, idPago, nItemP, idPagoC, nItemPC, idDeposito, idDepositoOD, nItemOD, idGiro, idGiroDG, nItemDG, idSolicitudFondos, nItemSF, idCuadreRF, nItemCRF, idTransferenciaInt) VALUES ("
                + actc.id +", "+ SqlFormat.formatDate(actc.fecha) +", "+ actc.tipo +", '"+ actc.titulo +"'"
                + ", "+ SqlFormat.formatLong(actc.idAbonoCuenta) +", "+ SqlFormat.formatLong(actc.idCargoCuenta)
                + ", "+ SqlFormat.formatLong(actc.idPago) + ", "+ SqlFormat.formatLong(actc.nItemP)
                + ", "+ SqlFormat.formatLong(actc.idPagoC) + ", "+ SqlFormat.formatLong(actc.nItemPC)
                + ", "+ SqlFormat.formatLong(actc.idDeposito) + ", "+ SqlFormat.formatLong(actc.idDepositoOD)
                + ", "+ SqlFormat.formatLong(actc.nItemOD) + ", "+ SqlFormat.formatLong(actc.idGiro)
                + ", "+ SqlFormat.formatLong(actc.idGiroDG) + ", "+ SqlFormat.formatLong(actc.nItemDG)
                + ", "+ SqlFormat.formatLong(actc.idSolicitudFondos) + ", "+ SqlFormat.formatLong(actc.nItemSF)
                + ", "+ SqlFormat.formatLong(actc.idCuadreRF) + ", "+ SqlFormat.formatLong(actc.nItemCRF)
                + ","+ SqlFormat.formatLong(actc.idTransferenciaInt)
                + ")" );
        return actc.id;

    }

    /**
     * Rewrites a transfer's movements by deleting every row carrying its id and posting the two
     * rows again from the current transfer data, which also recomputes both accounts' balances.
     */
    static void replaceTransferencia(DbSession session, BankTransfer transferencia) throws SQLException, reutil.AppException {
        deleteByTransferencia(session, transferencia.id);
        postTransferencia( session,  transferencia );
    }

    /**
     * Loops over all matches because postTransferencia writes two rows per transfer. Each row is
     * deleted through deleteById while the query result is still open on a separate statement.
     */
    static void deleteByTransferencia( DbSession session, int idTransferencia ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE idTransferenciaInt="+idTransferencia );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * Uses if rather than while, so only the first matching row is deleted; postAbonoRecord writes
     * a single row per abono.
     */
    static void deleteByAbono( DbSession session, int idAbono ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdAbonoCuenta="+idAbono );
        if (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * As deleteByAbono, removes at most one row, matching the single row written by
     * postCargoCuenta.
     */
    static void deleteByCargo( DbSession session, int idCargo ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdCargoCuenta="+idCargo );
        if (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * Removes every row of the document, one per item written by postCargoDetails.
     */
    static void deleteBySolicitud( DbSession session, int idSolcitud ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdSolicitudFondos="+idSolcitud );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * Removes all rows written by postAbonoDetails for the given document id.
     */
    static void deleteByCuadre( DbSession session, int idCuadre ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdCuadreRF="+idCuadre );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * Removes only the credit rows of a payment; its charge rows are keyed by IdPagoC and need
     * deleteByPagoC.
     */
    static void deleteByPago( DbSession session, int idCobro ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdPago="+idCobro );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    static void deleteByPagoC( DbSession session, int idCobro ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdPagoC="+idCobro );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * The OR covers both the receiving-account row and every origin-line row of the same deposit.
     */
    static void deleteByDeposito( DbSession session, int idDeposito ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE IdDeposito="+
            idDeposito+" OR idDepositoOD="+ idDeposito );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    /**
     * Same two-column match as deleteByDeposito, covering the source row and all destination rows
     * of the giro.
     */
    static void deleteByGiro( DbSession session, int idGiro ) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery( "SELECT Id FROM ActCuenta WHERE idGiro="+
            idGiro+" OR idGiroDG="+ idGiro );
        while (rs.next()) {
            deleteById( session, rs.getInt("Id") );
        }
        stmt.close();
    }

    static void deleteById( DbSession session, int id ) throws SQLException {
        DbHelper.execute( session, "DELETE FROM ActCuenta WHERE Id="+id );
    }

}
