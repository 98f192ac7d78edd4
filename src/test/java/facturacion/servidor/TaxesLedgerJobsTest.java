/*
 * Checks tax, ledger-account, cost-centre and UTM-table operations end to end by calling the
 * remote objects of a server that ServerHarness starts once for the whole class and stops after
 * it. Every test shares that server and its database, and each picks codes and names that the
 * other tests do not use. Each duplicate case first saves a record, then sends a clashing one and
 * expects the exact Spanish message of the AppException. Helper `refused` wraps the
 * add-and-expect-failure step for taxes.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.CostCenter;
import facturacion.ent.Impuesto;
import facturacion.ent.LedgerAccount;
import facturacion.ent.Product;
import reutil.AppException;
import reutil.DataTable;
import reutil.MesAno;

/** Taxes, ledger accounts and cost centres, through the remote objects as the client calls them. */
public class TaxesLedgerJobsTest {
    /**
     * Set in start before any test runs and shared by all of them; it supplies the session and the
     * remote objects rmi and rmiz.
     */
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds an unsaved tax at 12.5 percent whose description is the name with a suffix, so only
     * the SII code and name vary between calls.
     */
    static Impuesto tax(String codigo, String nombre) {
        Impuesto i = new Impuesto();
        i.codigoSII = codigo;
        i.nombre = nombre;
        i.descripcion = nombre + " (adicional)";
        i.porcentaje = new BigDecimal("12.5");
        return i;
    }

    /**
     * Passes only when addTax throws AppException with exactly this message; if the add succeeds,
     * fail() raises an AssertionError, which the AppException catch does not swallow.
     */
    static void refused(String message, Impuesto i) throws Exception {
        try {
            h.rmi.addTax(h.session, i);
            fail();
        } catch (AppException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aTaxIsAddedAndReadBackAndItsSiiCodeIsUniqueAmongTaxesAndRetentions() throws Exception {
        int id = h.rmi.addTax(h.session, tax("901", "Impuesto de prueba"));
        Impuesto back = h.rmi.getLabel(h.session, id);
        assertEquals("Impuesto de prueba", back.nombre);
        assertEquals("901", back.codigoSII);
        // compareTo is used instead of equals because BigDecimal equals also compares scale, so a
        // value read back as 12.50 would not equal 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(back.porcentaje));
        // The codes 24 and 14 are not added by this class, so the test expects the harness
        // database to already hold a tax with code 24 and a retention with code 14; the check
        // spans both kinds.
        refused("YA EXISTE un impuesto con ese CÓDIGO. No se puede agregar.", tax("24", "Otro licor"));
        refused("YA EXISTE una retención con ese CÓDIGO. No se puede agregar.", tax("14", "Otro margen"));
    }

    @Test
    public void aTaxOnAProductIsNotRemovedAndAFreeOneIs() throws Exception {
        int used = h.rmi.addTax(h.session, tax("902", "Impuesto usado"));
        Product p = new Product();
        p.codigo = "LIC-1";
        p.descripcion = "Licor";
        // Chained assignment gives all five numeric fields the same zero, so only the tax link
        // matters to the saved product.
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        p.impuestos.impuestos.add(h.rmi.getLabel(h.session, used));
        // The product is saved with the tax in its list, and that link is what makes the removal
        // below fail.
        h.rmi.applyCredit(h.session, p, null);
        try {
            h.rmi.removeLabel(h.session, used);
            fail();
        } catch (AppException e) {
            assertEquals("El impuesto está asignado a producto(s). No se puede eliminar.", e.getMessage());
        }
        int free = h.rmi.addTax(h.session, tax("903", "Impuesto libre"));
        h.rmi.removeLabel(h.session, free);
        // A removed tax reads back as null rather than raising an exception.
        assertNull(h.rmi.getLabel(h.session, free));
    }

    @Test
    public void aLedgerAccountAndACostCentreAreSavedAndTheirNamesAreUnique() throws Exception {
        LedgerAccount a = new LedgerAccount();
        a.nombre = "Fletes";
        a.numero = 4101;
        int cuenta = h.rmi.addAccount(h.session, a);
        assertEquals("Fletes", h.rmi.getAccount(h.session, cuenta).nombre);
        try {
            // The same object is sent again, so its name Fletes clashes with the row just saved.
            h.rmi.addAccount(h.session, a);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una Cuenta Contable con ese NOMBRE. No se puede agregar.", e.getMessage());
        }
        CostCenter c = new CostCenter();
        c.codigo = "OB-1";
        c.nombre = "Obra Norte";
        int centro = h.rmi.insertAccount(h.session, c);
        assertEquals("Obra Norte", h.rmi.getCostCenter(h.session, centro).nombre);
        // The lookup by code must return the cost centre that insertAccount just created.
        assertEquals(centro, h.rmi.findAccountByCode(h.session, "OB-1").id);
        try {
            h.rmi.insertAccount(h.session, c);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un Centro de Costo con ese C\u00d3DIGO. No se puede agregar.", e.getMessage());
        }
    }

    @Test
    public void theUtmTableShowsEachMonthWithItsValue() throws Exception {
        // 202603 lies in year 2026, so the 2026 table must list exactly this one month, read back
        // through MesAno.toInt, together with its value 65000.
        h.rmiz.insertValorUTM(h.session, 202603, 65000);
        DataTable t = h.rmiz.getTablaUTM(h.session, 2026);
        assertEquals(1, t.rowCount());
        assertEquals(202603, ((MesAno) t.getValue(0, t.getColumnIndex("Mes"))).toInt());
        assertEquals(65000, t.getLong(0, t.getColumnIndex("Valor")));
    }
}
