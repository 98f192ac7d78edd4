/*
 * Checks the per-row price that CargadorListaPrecios.obtenerPrecio returns, against a fresh
 * company database that each test copies from the template into its own temporary folder.
 * company() fills in two price lists, a branch that has its own list, a warehouse in that branch,
 * and two products. The static flag Configuracion.listaUnicaPorSucursal decides whether the
 * branch's own list replaces the list passed in. tearDown resets the flag and closes every
 * registered connector so that no state carries over to the next test.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import facturacion.config.Configuracion;
import facturacion.ent.CostoProveedor;
import java.io.File;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The per-row price of the product listing by price list, for a sales branch or branch warehouse. */
public class CargadorListaPreciosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both the flag and the DbHelper connectors are static, so without this reset one test's
     * setting or open database would carry over into the next test.
     */
    @After
    public void tearDown() {
        Configuracion.listaUnicaPorSucursal = false;
        DbHelper.closeAll();
    }

    /** A new company with a general list 10, a branch list 20 for branch 2 (warehouse 5), product 50 in both. */
    private DbSession company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        // Product 50 is on both lists: on list 10 at 1000 net and 1190 gross with no discount, and
        // on list 20 at 900 net and 1071 gross with a 10% extra discount. Product 51 is only on
        // list 10, at 500, and has seVende 0; the last two tests rely on that.
        DbHelper.execute(s, "INSERT INTO ListaPrecios (id, nombre) VALUES (10, 'General'), (20, 'Sur')");
        DbHelper.execute(s, "INSERT INTO Sucursal (id, nombre, idListaUnica) VALUES (2, 'Sur', 20)");
        DbHelper.execute(s, "INSERT INTO Bodega (id, nombre, idSucursalLugar) VALUES (5, 'Bodega Sur', 2)");
        DbHelper.execute(s, "INSERT INTO Producto (id, tipo, descripcion, seVende) VALUES (50, 0, 'Manzana', 1), (51, 0, 'Muestra', 0)");
        DbHelper.execute(s, "INSERT INTO DetalleLP (idListaPrecios, idProducto, precioNEX, precioBruto, porcDescuentoExtra) VALUES "
                + "(10, 50, 1000, 1190, 0), (20, 50, 900, 1071, 10), (10, 51, 500, 595, 0)");
        return s;
    }

    /**
     * Compares with compareTo so that the scale does not matter: 1071.00 against 1071 still
     * passes, where BigDecimal.equals would fail.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /**
     * With lists by branch switched on, branch 2 prices from its own list 20 even though list 10
     * is passed in. With 1 as the seventh argument it returns the gross 1071 and the 10% discount.
     * The second call passes no branch but warehouse 5, which sits in branch 2, and with 0 it gets
     * the net 900.
     */
    @Test
    public void branchWithItsOwnListSellsAtThatListsPriceAndDiscount() throws Exception {
        DbSession s = company();
        Configuracion.listaUnicaPorSucursal = true;
        CostoProveedor bruto = CargadorListaPrecios.obtenerPrecio(s, 1, 2, 50, 10, -1, 1, null, true, true, false);
        assertAmount("1071", bruto.precio);
        assertAmount("10", bruto.porcDescuento);
        CostoProveedor neto = CargadorListaPrecios.obtenerPrecio(s, 1, 0, 50, 10, 5, 0, null, true, true, false);
        assertAmount("900", neto.precio);
    }

    /**
     * With the flag off, the list passed in decides the price: list 10 gives 1000 net and a 0
     * discount. When the first boolean is false, porcDescuento comes back null instead.
     */
    @Test
    public void withoutListsByBranchTheGivenListPrices() throws Exception {
        DbSession s = company();
        CostoProveedor p = CargadorListaPrecios.obtenerPrecio(s, 1, 2, 50, 10, -1, 0, null, true, true, false);
        assertAmount("1000", p.precio);
        assertAmount("0", p.porcDescuento);
        assertNull(CargadorListaPrecios.obtenerPrecio(s, 1, 2, 50, 10, -1, 0, null, false, true, false).porcDescuento);
    }

    /**
     * Product 51 is missing from branch list 20. With the last argument false there is no price at
     * all; with it true the lookup falls back to list 10 and returns 500.
     */
    @Test
    public void productMissingFromTheBranchListFallsBackOnlyWhenAsked() throws Exception {
        DbSession s = company();
        Configuracion.listaUnicaPorSucursal = true;
        assertNull(CargadorListaPrecios.obtenerPrecio(s, 1, 2, 51, 10, -1, 0, null, true, false, false));
        assertAmount("500", CargadorListaPrecios.obtenerPrecio(s, 1, 2, 51, 10, -1, 0, null, true, false, true).precio);
    }

    /**
     * Product 51 has seVende 0, so with the second boolean true the call returns null. With that
     * boolean false, list 10's 500 comes back.
     */
    @Test
    public void productNotForSaleHasNoPriceWhenOnlySaleProductsCount() throws Exception {
        DbSession s = company();
        assertNull(CargadorListaPrecios.obtenerPrecio(s, 1, 2, 51, 10, -1, 0, null, true, true, false));
        assertAmount("500", CargadorListaPrecios.obtenerPrecio(s, 1, 2, 51, 10, -1, 0, null, true, false, false).precio);
    }
}
