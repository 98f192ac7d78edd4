package facturacion.servidor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.Brand;
import facturacion.ent.Client;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.CodeValidator;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DataTable;
import reutil.DocumentRecord;
import reutil.LectorArchTab;
import reutil.ServerHelper;
import reutil.Util;
import reutil.UtilI;
import reutil.YearMonth;

public class Servidor extends JFrame implements ActionListener,
        MouseListener, WindowListener, Runnable {

    static ServerHelper helper = null;
    private static ActualizadorBaseDatos session = null;
    private volatile boolean running = false;
    private JLabel statusLabel, clockLabel;
    private JMenu menu;
    private JMenuItem closeMenuItem, elimExtraItem, backupMenuItem2;
    private JPanel contentPanel;
    public JScrollPane scrollPane;

    private void handleRestoreAction(ActionEvent aEvent) {
        if (!UtilI.a(this,
                "Esta opción existe por si se sabe o sospecha que la base de datos\n"
                + "tiene algún archivo corrupto.\n"
                + "Se creará un script equivalente para la base de datos,\n"
                + "y luego se reconstruirá la base de datos a partir de dicho script.\n\n"
                + "Esto puede tomar varios minutos, y el servicio se interrumpirá durante la operación.\n"
                + "Desea continuar?")) {
            return;
        }
        // Hacer backup
        new File("temp" + File.separator + "reco").mkdir();
        File aFile = new File("temp" + File.separator + "reco"
                + File.separator + "datos.zip").getAbsoluteFile();
        try {
            // The lock is held for the export and released on both paths before the restore
            // starts.
            session.bloqueoBD.acquire();
            BackupManager.exportFullBackup(session.bloqueoBD, session.companies,
                    aFile.getAbsolutePath(), "BACKUP_PASSWORD");
        } catch (Exception ex) {
            session.bloqueoBD.release();
            UtilI.a(this, ex);
            return;
        }
        session.bloqueoBD.release();
        restoreFromFile(new File("temp" + File.separator + "reco"
                + File.separator + "datos.zip").getAbsoluteFile());
    }

    private void checkDatabase(ActionEvent aEvent) {
        if (!UtilI.a(this,
                "Se efectuará un chequeo de los archivos de base de datos.\n"
                + "Es un chequeo muy básico y no significa que no haya problemas.\n"
                + "Esto puede llegar a tardar un minuto o más, y el acceso de los usuarios a la aplicación será bloqueada\n"
                + "en el intertanto. Desea continuar?")) {
            return;
        }
        verificarArchivos();
    }

    private void openModelessDialog(ActionEvent aEvent) {
        // The dialog is modeless, so the main window stays usable while it is open.
        new ReplicationDialog(this, false, session.companies);
    }

    private void noOpAction(ActionEvent aEvent) {
    }

    private void copyProductsBetweenCompanies(ActionEvent aEvent) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true,
                "Empresa origen?");
        if (dlg.getResult() == null) {
            return;
        }
        CompanyPickerDialog dlg2 = new CompanyPickerDialog(this, true,
                "Empresa destino?");
        if (dlg2.getResult() == null) {
            return;
        }
        DocumentRecord def1 = dlg.getResult();
        DocumentRecord def2 = dlg2.getResult();
        DbSession dbOri = new DbSession();
        dbOri.e = def1.a;
        DbSession dbDest = new DbSession();
        dbDest.e = def2.a;
        try {
            DbHelper.k(dbOri);
            // Only rows with tipo=0 and id>0 are copied.
            DataTable prods = DbHelper.s(dbOri,
                    "SELECT id FROM Producto WHERE tipo=0 AND id>0 ORDER BY descripcion");
            for (int i = 0; i < prods.x(); i++) {
                Product prod = ProductoDao.m(dbOri, prods.v(i, 0));
                // The brand is reset to an empty Brand, so no brand reference from the source
                // company is carried into the destination.
                prod.Z = 0;
                prod.m = new Brand();
                // Products with a code match the destination by code; those without one match by
                // description. A match takes the existing id and is updated; otherwise a new
                // product is inserted and its id kept.
                if (prod.j.length() > 0) {
                    Product prod2 = ProductoDao.b(dbDest, prod.j);
                    if (prod2 != null) {
                        prod.i = prod2.i;
                        ProductoDao.b(dbDest, prod);
                    } else {
                        prod.i = ProductoDao.b(dbDest, prod, -1, -1);
                    }
                } else { // No tiene código
                    Product prod2 = ProductoDao.f(dbDest, prod.o);
                    if (prod2 != null) {
                        prod.i = prod2.i;
                        ProductoDao.b(dbDest, prod);
                    } else {
                        prod.i = ProductoDao.b(dbDest, prod, -1, -1);
                    }
                }
            }
            DbHelper.l(dbOri);
        } catch (Exception ex) {
            DbHelper.m(dbOri);
            UtilI.a(this, ex);
        }
    }

    private void copyClientsBetweenCompanies(ActionEvent aEvent) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true,
                "Empresa origen?");
        if (dlg.getResult() == null) {
            return;
        }
        CompanyPickerDialog dlg2 = new CompanyPickerDialog(this, true,
                "Empresa destino?");
        if (dlg2.getResult() == null) {
            return;
        }
        DocumentRecord def1 = dlg.getResult();
        DocumentRecord def2 = dlg2.getResult();
        DbSession dbOri = new DbSession();
        dbOri.e = def1.a;
        DbSession dbDest = new DbSession();
        dbDest.e = def2.a;
        try {
            DbHelper.k(dbOri);
            DataTable clientes = DbHelper.s(dbOri,
                    "SELECT id FROM Cliente ORDER BY nombre");
            for (int i = 0; i < clientes.x(); i++) {
                Client prod = ClienteServicio.j(dbOri,
                        clientes.v(i, 0));
                // The commune is looked up by value in the source and then in the destination. A
                // result of -1 (no match) is stored as 0.
                prod.i = ComunaService.b(dbDest,
                        ComunaService.g(dbOri, prod.i));
                if (prod.i == -1) {
                    prod.i = 0;
                }
                // The payment condition and price list come from the destination company's own
                // defaults, not from the source client.
                prod.C = PaymentConditionService.d(dbDest).d;
                prod.w = PriceListService.e(dbDest);
                prod.v = 0;
                prod.z = 1;
                prod.g = 0;

                // Clients with a value in d match the destination on d; the others match on e. A
                // positive id updates that client, otherwise a new one is inserted.
                if (prod.d.length() > 0) {
                    prod.c = ClienteServicio.d(dbDest,
                            prod.d);
                    if (prod.c > 0) {
                        ClienteServicio.d(dbDest, prod);
                    } else {
                        prod.c = ClienteServicio.b(dbDest,
                                prod);
                    }
                } else {
                    prod.c = ClienteServicio.e(dbDest,
                            prod.e);

                    if (prod.c > 0) {
                        ClienteServicio.d(dbDest, prod);
                    } else {
                        prod.c = ClienteServicio.b(dbDest,
                                prod);
                    }
                }
            }
            DbHelper.l(dbOri);
        } catch (Exception ex) {
            UtilI.a(this, ex);
        }
    }

    private void showMemoryUsage(ActionEvent aEvent) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        // Figures are in KB. System.gc() first only asks for a collection, so the used amount is
        // approximate.
        UtilI.c(this,
                "RAM USADA =  " + ((rt.totalMemory() - rt.freeMemory()) / 1024)
                + ",  RAM TOTAL RESERVADA = " + (rt.totalMemory() / 1024));
    }

    private void rebuildCuadres(ActionEvent aEvent) {
        try {
            for (int ii = 0; ii < session.companies.size(); ii++) {
                DbSession db = new DbSession();
                db.a = "ADMIN";
                db.e = ((DocumentRecord) session.companies.get(ii)).a;
                try {
                    DbHelper.k(db);
                    // Allocated quantities are zeroed and every CuadreNVV row is deleted first, so
                    // the rebuild starts from nothing and totals are not counted twice.
                    DbHelper.g(db,
                            "UPDATE DetalleNV SET cantidadFBG=0");
                    DbHelper.g(db, "DELETE FROM CuadreNVV");
                    // Obtener facturas que tienen NV en el DocRel
                    DataTable facturas = DbHelper.s(
                            db,
                            "SELECT numero, tipo, idDoc "
                            + "FROM FacturaV "
                            + "WHERE idDoc IN (SELECT idDoc FROM DocRelV)");
                    for (int i = 0; i < facturas.x(); i++) { // Para facturas
                        long nFactura = facturas.l(i, 0);
                        int tipoFactura = facturas.v(i, 1);
                        int idFactura = facturas.v(i, 2);
                        // Obtener items de facturas (sin considerar servicios)
                        DataTable itemsFactura = DbHelper.s(db,
                                "SELECT nItem, cantidad, idProducto, descripcion "
                                + "FROM DetalleFV "
                                + "WHERE nDoc="
                                + nFactura
                                + " "
                                + "AND tipoDoc="
                                + tipoFactura
                                + " "
                                + "AND (tipo=0 OR tipo=4) "
                                + "ORDER BY nItem");

                        for (int j = 0; j < itemsFactura.x(); j++) { // Para items de la factura
                            int nItemFactura = itemsFactura.v(j, 0);
                            BigDecimal cantidad = itemsFactura.o(j, 1);
                            int idProducto = itemsFactura.v(j, 2);
                            String descripcion = itemsFactura.j(j, 3) + "";
                            // Obtener items de las NV de la factura que coinciden con esta
                            DataTable itemsNV = DbHelper.s(
                                    db,
                                    "SELECT b.numero, b.tipo, c.nItem, c.cantidad, c.cantidadFBG "
                                    + "FROM DocRelV a, NotaVenta b, DetalleNV c "
                                    + "WHERE a.idDocRel=b.idDoc "
                                    + "AND b.numero=c.nDoc "
                                    + "AND b.tipo=c.tipoDoc "
                                    + "AND (c.tipo=0 OR c.tipo=4) "
                                    + "AND c.cantidad>c.cantidadFBG "
                                    + "AND ("
                                    + "(c.idProducto>0 AND c.idProducto="
                                    + idProducto
                                    + ") "
                                    + "OR (c.idProducto=0 AND c.descripcion='"
                                    + descripcion.replace("'", "''")
                                    + "')) "
                                    + "AND a.idDoc="
                                    + idFactura
                                    + " "
                                    + "AND b.numero||'*'||b.tipo||'*'||c.nItem NOT IN "
                                    + "(SELECT nDoc||'*'||tipoDoc||'*'||nItem FROM CuadreNVV WHERE nDocF="
                                    + nFactura
                                    + " AND tipoDocF="
                                    + tipoFactura
                                    + " AND nItemF="
                                    + nItemFactura
                                    + ") "
                                    + "ORDER BY b.numero, b.tipo, c.nItem");
                            // Greedy split of the invoice quantity over pending sale-note lines,
                            // in numero, tipo, nItem order. With 10 invoiced and lines pending 4
                            // and 8, the first gets 4 (6 left) and the second gets 6; the loop
                            // then stops.
                            for (int k = 0; k < itemsNV.x(); k++) { // Para items de NV
                                long nNotaVenta = itemsNV.l(k, 0);
                                int tipoNotaVenta = itemsNV.v(k, 1);
                                int nItemNotaVenta = itemsNV.v(k, 2);
                                BigDecimal cantidadPBFestaNV = itemsNV.o(k,
                                        3).subtract(itemsNV.o(k, 4));
                                if (cantidadPBFestaNV.compareTo(cantidad) >= 0) { // Se cubre toda la cantidad de la NV
                                    SaleNoteService.a(
                                            db,
                                            new DetalleRef(nFactura, tipoFactura,
                                            nItemFactura),
                                            new DetalleRef(nNotaVenta, tipoNotaVenta,
                                            nItemNotaVenta), cantidad,
                                            idProducto, idFactura);
                                    cantidad = BigDecimal.ZERO;
                                    break;
                                } else {  // Se cubre parte de la NV
                                    SaleNoteService.a(
                                            db,
                                            new DetalleRef(nFactura, tipoFactura,
                                            nItemFactura),
                                            new DetalleRef(nNotaVenta, tipoNotaVenta,
                                            nItemNotaVenta),
                                            cantidadPBFestaNV, idProducto, idFactura);
                                    cantidad = cantidad.subtract(cantidadPBFestaNV);
                                }
                            }
                        }
                    }
                    DbHelper.l(db);
                } catch (Exception ex) {
                    // A failure in one company is rethrown and ends the loop, so the companies
                    // after it are not processed.
                    throw DbHelper.a(db, ex);
                }
            }
        } catch (Exception ex) {
            UtilI.a(this, ex);
        }

    }

    private void importPurchasesFile(ActionEvent ae) {
        DbSession dbWork = new DbSession();
        dbWork.a = "ADMIN";
        // Purchases are always imported into the first company in the list.
        dbWork.e = ((DocumentRecord) session.companies.get(0)).a;

        LectorArchTab reader = new LectorArchTab(new File("compras2.txt"), 14);
        DataTable dataTabRaw, dataTab;
        try {
            dataTabRaw = reader.a();
            dataTabRaw.d();
        } catch (Exception e) {
            UtilI.a(this, e);
            return;
        }
        for (int i = 0; i < dataTabRaw.x(); i++) {
            // Only rows 13 to 2996 of compras2.txt hold data; rows before and after are skipped in
            // both passes.
            if (i > 12) { // A partir de qué línea se encuentran los datos
                if (i < 2997) { // En qué línea terminan
                    // Normalises the date to dd-mm-yyyy: "05/06/10" becomes "05-06-10" and then
                    // "05-06-2010". The check at position 2 needs at least three characters.
                    String stringFecha = (dataTabRaw.j(i, 2) + "").replace("/",
                            "-");
                    System.out.println("fecha " + stringFecha + ", cod "
                            + dataTabRaw.j(i, 3));

                    if (stringFecha.substring(2, 3).compareTo("-") != 0) { // Pone los - si no existen
                        stringFecha = stringFecha.substring(0, 2) + "-"
                                + stringFecha.substring(2);
                    }

                    if (stringFecha.length() == 8) { // Agrega 20 al año si tiene solo 2 dígitos
                        stringFecha = stringFecha.substring(0, 6) + "20"
                                + stringFecha.substring(6);
                    }

                    // 31-06-2010 does not exist in the calendar, so it is replaced by the 30th
                    // before DateValue parses it.
                    if (stringFecha.compareTo("31-06-2010") == 0) { // Corrige fecha errónea
                        stringFecha = "30-06-2010";
                    }

                    dataTabRaw.a(i, 2, (Object) stringFecha);
                }
            }
        }
        try {
            DbHelper.k(dbWork);
            for (int i = 0; i < dataTabRaw.x(); i++) {
                if (i > 12) { // A partir de qué línea se encuentran los datos
                    if (i < 2997) { // En qué línea terminan
                        // dataTab and dataTabRaw are the same table, so the dates rewritten in the
                        // first pass are the ones read here.
                        dataTab = dataTabRaw;
                        dataTab.r(i);
                        DateValue fechaLinea = new DateValue(dataTab.j(i, 2) + "");
                        String codProveedor = dataTab.j(i, 13) + "";
                        int ultimoDetalle = dataTab.x() - 1;
                        // Consecutive rows with the same date and supplier code form one purchase
                        // invoice. The look-ahead stops at row 2996, the last data row.
                        for (int j = i + 1; j < dataTab.x(); j++) {
                            if (j <= 2996) {
                                System.out.println(dataTab.j(j, 2) + "");
                                DateValue nextFecha = new DateValue(dataTab.j(j, 2) + "");
                                String nextRut = dataTab.j(j, 13) + "";
                                if (nextFecha.a(fechaLinea) != 0
                                        || nextRut.compareTo(codProveedor) != 0) {
                                    ultimoDetalle = j - 1; // Última fila que tiene datos de esta FC
                                    break;
                                }
                            }
                        }
                        // Crear documento
                        TaxDocument doc = new TaxDocument();
                        doc.D = DocumentType.bN;
                        doc.F = 1;
                        doc.O = fechaLinea;
                        doc.N = fechaLinea;
                        doc.ba = 1;
                        Supplier prov = ProveedorDao.h(dbWork, codProveedor);
                        // A missing supplier is created with only its code, so the import can go
                        // on.
                        if (prov == null) { // Crear proveedor si no existe
                            prov = new Supplier();
                            prov.b = "";
                            prov.c = codProveedor;
                            ProveedorDao.b(dbWork, prov);
                        }
                        doc.aU.c = prov.c;
                        doc.I = prov.a;
                        AccountingPeriod per = PeriodoContableService.a(
                                dbWork, new YearMonth(doc.N.b,
                                doc.N.c));
                        // A missing accounting period for the document's year and month is created
                        // on the fly.
                        if (per == null) { // Crear período contable si no existe
                            per = new AccountingPeriod();
                            per.b = doc.N.b;
                            per.c = doc.N.c;
                            per.a = PeriodoContableService.c(dbWork, per);
                        }
                        doc.at = per.a;
                        doc.ag.G = new BigDecimal("19");
                        // Cargar detalles
                        for (int j = i; j <= ultimoDetalle; j++) {
                            // Crear producto si no existe
                            String codigoProd = (dataTab.j(j, 3) + "").replace(".",
                                    "");
                            String descripcion = dataTab.j(j, 4) + "";
                            Product prod = ProductoDao.b(dbWork, codigoProd);
                            if (prod == null) {
                                prod = new Product();
                                prod.j = codigoProd;
                                prod.o = descripcion;
                                prod.Q = 1;
                                prod.t = prod.v = BigDecimal.ONE;
                                if (CodeValidator.a(dataTab.j(j, 6) + "",
                                        0L, true, 6)) {
                                    prod.u = new BigDecimal(
                                            (dataTab.j(j, 6) + "").replace(".",
                                            ""));
                                    // Net price from a 19% gross price: 1190 / 1.19 = 1000.000000
                                    // at scale 6, before Util.h is applied. The 1.19 divisor
                                    // matches the 19 set on the document.
                                    prod.t = prod.u.divide(new BigDecimal(
                                            "1.19"), 6, BigDecimal.ROUND_HALF_UP);
                                    prod.t = Util.h(prod.t, 0);
                                    prod.v = prod.t;
                                }
                                ProductoDao.b(dbWork, prod, -1, -1);
                                if (CodeValidator.a((dataTab.j(
                                        j, 9) + "").replace(".", ""), 0L, true, 6)) {
                                    BigDecimal conIva = new BigDecimal(
                                            (dataTab.j(
                                            j, 9) + "").replace(".", ""));
                                    BigDecimal sinIva = Util.c(conIva.divide(
                                            new BigDecimal(
                                            "1.19"), 6, BigDecimal.ROUND_HALF_UP));
                                    PriceListService.b(dbWork,
                                            Util.g(
                                            prod.i),
                                            1, sinIva, conIva,
                                            PriceList.d);
                                }
                            }
                            // Crear nuevo detalle
                            DetalleDocumento det = new DetalleDocumento();
                            det.B = prod.i;
                            // A row is loaded only when both the quantity and the unit price
                            // columns pass CodeValidator. Other rows add no detail.
                            if (CodeValidator.a((dataTab.j(j,
                                    5) + ""), 0L, false, 6)
                                    && CodeValidator.a((dataTab.j(j, 6) + ""),
                                    0L, true, 6)) {
                                det.l = new BigDecimal(
                                        (dataTab.j(j, 5) + "").replace(".", ""));
                                det.M = new BigDecimal(
                                        (dataTab.j(j, 6) + "").replace(".", ""));
                                det.D = codigoProd;
                                det.I = descripcion;
                                doc.a(det);
                            }
                        }
                        // Nothing is saved for a group where no row produced a detail.
                        if (doc.ad.size() == 0) {
                            continue;
                        }
                        // Grabar documento
                        doc.B = DbHelper.a(dbWork, "FacturaC",
                                "numero", "WHERE tipo=" + doc.D + " AND "
                                + "idProveedor=" + doc.I);
                        Vector dets = DetalleDocumento.b(doc.ad,
                                BodegaService.h(dbWork, 1).a);
                        PurchaseInvoiceService.a(dbWork, doc, new Vector(),
                                dets);

                        // Moves i to the last row of this invoice; the loop's i++ then starts the
                        // next group on the following row.
                        i += ultimoDetalle - i;
                    }
                }

            }
            DbHelper.l(dbWork);
        } catch (Exception e) {
            DbHelper.a(dbWork, e);
        }

    }

}
