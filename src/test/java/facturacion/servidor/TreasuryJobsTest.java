/*
 * Checks treasury operations on a server started once per class; start() makes one bank and one
 * own bank account, cuenta. Helpers build a deposit into cuenta drawn from account 1, register a
 * client's cheque, and find a labelled amount in a statement summary or a report header. Tests
 * save documents through h.rmi or h.rmiz, read them back, and check balances, totals and the
 * messages of refused operations. Account ids 1 and 2 are taken as accounts that already exist on
 * the server. All tests share its data, so some totals are checked with >= because other tests add
 * to the same accounts.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.BankAccount;
import facturacion.ent.BankRecord;
import facturacion.ent.BankTransfer;
import facturacion.ent.CargoCuenta;
import facturacion.ent.CashBalances;
import facturacion.ent.CuentaDestinoGiro;
import facturacion.ent.Deposito;
import facturacion.ent.DepositoDetalle;
import facturacion.ent.DepositoItem;
import facturacion.ent.Giro;
import facturacion.ent.MedioPago;
import facturacion.ent.Payment;
import facturacion.ent.PaymentCondition;
import facturacion.ent.PaymentInstrument;
import facturacion.ent.Supplier;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Banks, own accounts, deposits, day closing and payment conditions, as the client calls them. */
public class TreasuryJobsTest {
    static ServerHarness h;
    static int cuenta;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        BankRecord b = new BankRecord();
        b.code = "001";
        b.name = "Banco de Chile";
        BankAccount a = new BankAccount();
        // insertBank returns the bank's id, which the own account needs before insertOwnAccount
        // saves it, and cuenta keeps that account's id.
        a.idBanco = h.rmi.insertBank(h.session, b);
        a.numero = "123-456";
        cuenta = h.rmi.insertOwnAccount(h.session, a);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds a deposit into cuenta, dated today and of the given amount, with one origin item that
     * takes the whole amount from account 1.
     */
    static Deposito deposit(String monto) {
        Deposito d = new Deposito();
        d.fecha = new DateValue();
        d.idCuenta = cuenta;
        d.monto = new BigDecimal(monto);
        DepositoItem caja = new DepositoItem();
        caja.idCuenta = 1;
        caja.monto = d.monto;
        d.cuentasOrigen.add(caja);
        return d;
    }

    @Test
    public void cashIsDepositedInTheBankAccountAndReadBack() throws Exception {
        // The account saved in start() without a tipo reads back as TIPO_BANCO.
        assertEquals(BankAccount.TIPO_BANCO, h.rmi.getCajaById(h.session, cuenta).tipo);
        int id = h.rmi.crearDeposito(h.session, deposit("150000"));
        Deposito back = h.rmi.getRecibo(h.session, id);
        assertEquals(cuenta, back.idCuenta);
        assertEquals(0, new BigDecimal("150000").compareTo(back.monto));
        assertEquals(1, back.cuentasOrigen.size());
        assertEquals(1, back.cuentasOrigen.get(0).idCuenta);
        // idUsuarioAg reads back as ADMIN.
        assertEquals("ADMIN", back.idUsuarioAg);
    }

    @Test
    public void aDepositOfAMissingPaymentOrIntoAMissingAccountIsRefused() throws Exception {
        Deposito d = deposit("1000");
        DepositoDetalle line = new DepositoDetalle();
        // Payment 999 is never registered, so this deposit line points at a missing payment.
        line.idPago = 999;
        line.monto = d.monto;
        d.detalles.add(line);
        try {
            h.rmi.crearDeposito(h.session, d);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el Pago referenciado de ID 999, favor considerar repetir la operación desde el principio.", e.getMessage());
        }
        d = deposit("1000");
        // The same deposit is sent again but into account 999, which does not exist.
        d.idCuenta = 999;
        try {
            h.rmi.crearDeposito(h.session, d);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE la CUENTA referenciada, favor repetir la operación desde el principio.", e.getMessage());
        }
    }

    @Test
    public void aChargeAndAGiroMoveTheirAccountsBalancesUntilTheGiroIsMovedOrDeleted() throws Exception {
        CashBalances before = h.infs.bankBalanceReport(h.session, new DateValue());
        CargoCuenta c = new CargoCuenta();
        c.fecha = new DateValue();
        c.idCuenta = cuenta;
        c.monto = 10000;
        h.rmi.saveVoucher(h.session, c);
        Giro g = new Giro();
        g.fecha = new DateValue();
        g.idCuenta = cuenta;
        g.monto = 85000;
        // The giro's 85000 goes 60000 to account 1 and 25000 to account 2.
        for (int i = 1; i <= 2; i++) {
            CuentaDestinoGiro caja = new CuentaDestinoGiro();
            caja.idCuenta = i;
            caja.monto = i == 1 ? 60000 : 25000;
            g.cuentas.add(caja);
        }
        // countGiro saves the giro and returns its id, which is kept in g.id for the later update
        // and delete.
        g.id = h.rmi.countGiro(h.session, g);
        CashBalances after = h.infs.bankBalanceReport(h.session, new DateValue());
        // Row 0 is cuenta, which loses the 10000 charge plus the 85000 giro, 95000 in all.
        assertEquals(before.bankBalances.getLong(0, 2) - 95000, after.bankBalances.getLong(0, 2));
        assertEquals(before.balanceAccount1 + 60000, after.balanceAccount1);
        assertEquals(before.balanceAccount2 + 25000, after.balanceAccount2);
        // Drawn from another bank account instead, the first one keeps only its charge.
        BankAccount otra = new BankAccount();
        otra.idBanco = h.rmi.getCajaById(h.session, cuenta).idBanco;
        otra.numero = "900-1";
        g.idCuenta = h.rmi.insertOwnAccount(h.session, otra);
        h.rmi.saveGiro(h.session, g);
        after = h.infs.bankBalanceReport(h.session, new DateValue());
        // After saveGiro moves the giro to the new account, cuenta is down only by the 10000
        // charge, and the new account in row 1 shows -85000.
        assertEquals(before.bankBalances.getLong(0, 2) - 10000, after.bankBalances.getLong(0, 2));
        assertEquals(-85000, after.bankBalances.getLong(1, 2));
        // Deleted, its source and destinations are back to what their other movements give.
        h.rmi.deleteGiro(h.session, g.id);
        after = h.infs.bankBalanceReport(h.session, new DateValue());
        // The new account has no other movements, so it returns to 0.
        assertEquals(0, after.bankBalances.getLong(1, 2));
        assertEquals(before.balanceAccount1, after.balanceAccount1);
        assertEquals(before.balanceAccount2, after.balanceAccount2);
    }

    @Test
    public void aDayIsClosedOnceAndReopenedOnce() throws Exception {
        // 86400000 ms is 24 hours, so ayer is yesterday at the current time of day.
        DateValue ayer = new DateValue(System.currentTimeMillis() - 86400000L);
        h.rmi.closeDay(h.session, ayer);
        try {
            // A second close of the same day is refused with a message that names the day.
            h.rmi.closeDay(h.session, ayer);
            fail();
        } catch (AppException e) {
            assertEquals("El día " + ayer + " YA ESTÁ con cierre.", e.getMessage());
        }
        Thread.sleep(1000); // one close or reopen of a day per second
        h.rmi.reopenDay(h.session, ayer);
        try {
            // Once the day is reopened, a second reopen is refused.
            h.rmi.reopenDay(h.session, ayer);
            fail();
        } catch (AppException e) {
            assertEquals("El día " + ayer + " NO ESTÁ con cierre, no necesita reapertura.", e.getMessage());
        }
    }

    @Test
    public void aPaymentConditionIsAddedAndFound() throws Exception {
        PaymentCondition c = new PaymentCondition();
        c.descripcion = "30 DÍAS";
        c.diasPlazo = 30;
        int id = h.rmi.addPaymentCondition(h.session, c);
        PaymentCondition back = h.rmi.findPaymentCondition(h.session, id);
        assertEquals("30 DÍAS", back.descripcion);
        assertEquals(30, back.diasPlazo);
        // A description made of a single space is refused, so a blank counts as no description.
        c.descripcion = " ";
        try {
            h.rmi.addPaymentCondition(h.session, c);
            fail();
        } catch (AppException e) {
            assertEquals("Debe ingresar la descripción.", e.getMessage());
        }
    }

    @Test
    public void aCashAccountThatADepositCameFromIsNotDeleted() throws Exception {
        BankAccount caja = new BankAccount();
        caja.tipo = BankAccount.TIPO_CAJA;
        caja.numero = "Caja 3";
        int id = h.rmi.insertOwnAccount(h.session, caja);
        Deposito d = deposit("5000");
        // The deposit's only origin is the new cash account, which gives that account a movement
        // and blocks its deletion.
        d.cuentasOrigen.get(0).idCuenta = id;
        h.rmi.crearDeposito(h.session, d);
        try {
            h.rmi.deleteOwnAccount(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("La cuenta registra movimiento(s). No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void aCashDepositIsTotalledAsADepositInTheBankStatementAndAsACargoInTheCajaStatement() throws Exception {
        Deposito d = deposit("70000");
        d.tipo = 1;
        h.rmi.crearDeposito(h.session, d);
        DataTable banco = h.infs.accountStatement(h.session, 0, cuenta, null, false, false).getSummary();
        DataTable caja = h.infs.accountStatement(h.session, 0, 1, null, false, false).getSummary();
        // The shared server also holds other tests' deposits from account 1 into cuenta, so each
        // total only has to reach at least 70000.
        assertTrue(total(banco, "Total Depósitos Efectivo") >= 70000);
        assertTrue(total(caja, "Total Cargos por Depósitos a Banco") >= 70000);
    }

    /** The value of the total under that label; fails when the statement has none. */
    static long total(DataTable totales, String label) {
        // Column 0 of each summary row holds the label and column 1 holds its amount.
        for (int i = 0; i < totales.rowCount(); i++) {
            if (label.equals(totales.getValue(i, 0))) {
                return totales.getLong(i, 1);
            }
        }
        throw new AssertionError("no total " + label);
    }

    static int cheque(String numero) throws Exception {
        // Sets the amount to 20000.
        return cheque(numero, "20000");
    }

    /** A client's cheque of that number and amount. */
    static int cheque(String numero, String monto) throws Exception {
        // Uses the bank of cuenta as the cheque's bank.
        return cheque(h, h.rmi.getCajaById(h.session, cuenta).idBanco, numero, monto);
    }

    /** A client's cheque of that bank, number and amount, registered on that server. */
    static int cheque(ServerHarness server, int idBanco, String numero, String monto) throws Exception {
        // Builds a CH payment of client 1 whose instrument names account 2 and is dated today, and
        // registerPayment returns its id. Because the server is a parameter, a cheque can also be
        // registered on another harness.
        Payment p = new Payment();
        p.fecha = new DateValue();
        p.tipo = "CH";
        p.idCliente = 1;
        p.monto = new BigDecimal(monto);
        p.instrumento = new PaymentInstrument();
        p.instrumento.idBanco = idBanco;
        p.instrumento.idCuenta = 2;
        p.instrumento.numero = numero;
        p.instrumento.fechaCheque = new DateValue();
        return server.rmiz.registerPayment(server.session, p);
    }

    @Test
    public void aReturnedChequeKeepsItsDateAndTheDepositsNewDateMovesItsCheques() throws Exception {
        Deposito d = deposit("40000");
        // The 40000 deposit comes from account 2 and carries two cheques of 20000, numbered 1000
        // and 1001 ("100" + i).
        d.cuentasOrigen.get(0).idCuenta = 2;
        for (int i = 0; i < 2; i++) {
            DepositoDetalle line = new DepositoDetalle();
            line.idPago = cheque("100" + i);
            line.monto = new BigDecimal(20000);
            d.detalles.add(line);
        }
        // The second cheque, 1001, is marked as returned today before the deposit is saved.
        d.detalles.get(1).devuelto = 1;
        d.detalles.get(1).fechaDev = new DateValue();
        int id = h.rmi.crearDeposito(h.session, d);
        Deposito back = h.rmi.getRecibo(h.session, id);
        back.obs = "Cheque 1001 devuelto";
        // Updating only obs must leave the returned cheque's fechaDev at today.
        h.rmi.actualizarDeposito(h.session, back);
        back = h.rmi.getRecibo(h.session, id);
        assertEquals("Cheque 1001 devuelto", back.obs);
        assertEquals(new DateValue(), back.detalles.get(1).fechaDev);
        DateValue ayer = new DateValue(System.currentTimeMillis() - 86400000L);
        Vector<Integer> ids = new Vector<>();
        ids.add(id);
        // Moving the deposit's date to yesterday also sets its first cheque's fechaCobro to
        // yesterday.
        h.rmi.modificarFechaEnMasa(h.session, ids, ayer);
        assertEquals(ayer, h.rmiz.getPaymentHeader(h.session, back.detalles.get(0).idPago).instrumento.fechaCobro);
    }

    @Test
    public void chequesIssuedAndReceivedKeepTheirCentsInTheirTotals() throws Exception {
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Distribuidora Sur";
        Payment p = new Payment();
        p.fecha = new DateValue();
        p.tipo = "CH";
        p.idProveedor = h.rmiz.addProveedor(h.session, s).id;
        // The amount 1500.50 has cents, and both reports must keep them.
        p.monto = new BigDecimal("1500.50");
        p.instrumento = new PaymentInstrument();
        p.instrumento.numero = "5001";
        p.instrumento.fechaCheque = new DateValue();
        MedioPago m = new MedioPago();
        m.idCuenta = cuenta;
        // The issued cheque is drawn from cuenta, its one origin.
        p.cuentasOrigen.add(m);
        h.rmiz.insertPago(h.session, p);
        // Filtered to cheque number 5001, row 0, column 1 of the summary holds its amount.
        DataTable emitidos = h.infs.issuedChecksReport(h.session, 0, -1, null, null, -1, -1, 0, null, "5001").getSummary();
        assertEquals(0, new BigDecimal("1500.50").compareTo(emitidos.getDecimal(0, 1)));
        cheque("5002", "1500.50");
        // Received cheques are filtered to type CH and number 5002, the client cheque of 1500.50
        // just registered, and the total is read from the report's header lines.
        DataTable recibidos = h.infs.receivedChequeReport(h.session, 3, -1, -1, null, null, -1, -1, new Vector<>(List.of("CH")), null, "5002", 0, false);
        assertEquals(0, new BigDecimal("1500.50").compareTo(header(recibidos, "Monto Total")));
    }

    /** The value under that label among the report's header lines; fails when it has none. */
    static BigDecimal header(DataTable t, String label) {
        for (Object[] line : t.getHeaderInfo()) {
            if (label.equals(line[0])) {
                // The value is parsed from its text, so its Java type does not matter as long as
                // it prints as a number.
                return new BigDecimal(line[1].toString());
            }
        }
        throw new AssertionError("no header " + label);
    }

    @Test
    public void aReceivedPaymentKeepsItsCommentAndAVoucherIsCollectedOnce() throws Exception {
        Payment p = new Payment();
        p.fecha = new DateValue();
        p.tipo = "VV";
        p.monto = new BigDecimal(5000);
        p.idCliente = 1;
        // The apostrophe in the comment must come back unchanged.
        p.comentario = "Vale de O'Higgins";
        p.instrumento = new PaymentInstrument();
        p.instrumento.idCuenta = cuenta;
        p.instrumento.numero = "77";
        int id = h.rmiz.registerPayment(h.session, p);
        assertEquals("Vale de O'Higgins", h.rmiz.getPayment(h.session, id).comentario);
        Vector<Integer> ids = new Vector<>();
        ids.add(id);
        // The first collection of the payment succeeds, and a second one with the same id is
        // refused as already collected or deposited.
        h.rmiz.registerCollection(h.session, ids, new DateValue(), 1);
        try {
            h.rmiz.registerCollection(h.session, ids, new DateValue(), 1);
            fail();
        } catch (AppException e) {
            assertEquals("Ha indicado un pago que YA ha sido cobrado o depositado.", e.getMessage());
        }
    }

    @Test
    public void anInternalTransferKeepsItsNoteWhenSavedAndChanged() throws Exception {
        BankTransfer t = new BankTransfer();
        t.date = new DateValue();
        t.amount = 20000;
        t.sourceAccountId = 1;
        t.targetAccountId = cuenta;
        // Notes with an apostrophe, here and in the update below, must read back unchanged.
        t.notes = "Fondos de O'Higgins";
        // addTransfer returns the id, which is kept in t.id so that updateTransfer changes the
        // same transfer.
        t.id = h.rmiz.addTransfer(h.session, t);
        assertEquals("Fondos de O'Higgins", h.rmiz.getTransfer(h.session, t.id).notes);
        t.notes = "Fondos de D'Amico";
        h.rmiz.updateTransfer(h.session, t);
        assertEquals("Fondos de D'Amico", h.rmiz.getTransfer(h.session, t.id).notes);
    }
}
