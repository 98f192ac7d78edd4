package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.PrintLayout;
import facturacion.ent.PrintLayout2;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

// Loads and saves the print-position layouts for the export and invoice forms.
public class PosisImpDao {
    /**
     * Builds the export-form layout from the first row of PosisImpFEX. It opens no transaction and
     * checks no permission itself, so callers must already hold a read or write transaction on the
     * session. The column list here must match the UPDATE in savePrintPositions, or a saved field
     * will not come back on the next load.
     */
    static PrintLayout loadExportPositions(DbSession session) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement();
        ResultSet resultset =
                statement.executeQuery("SELECT * FROM PosisImpFEX");
        // Only the first row is read and the result of next() is not checked. On an empty table
        // the getInt calls below throw SQLException, because the cursor is not on a row.
        resultset.next();
        PrintLayout layout = new PrintLayout();
        // The valores come from a separate query on the same session while this result set is
        // still open.
        layout.valores = ValoresDao.getValores(session);
        layout.kilosX = resultset.getInt("kilosX");
        layout.kilosY = resultset.getInt("kilosY");
        layout.kilos1X = resultset.getInt("kilos1X");
        layout.rayasOblicuas = resultset.getInt("RayasOblicuas");
        layout.finDescripcionesY = resultset.getInt("FinDescripcionesY");
        layout.emisionX = resultset.getInt("EmisionX");
        layout.emisionY = resultset.getInt("EmisionY");
        layout.diaX = resultset.getInt("DiaX");
        layout.diaY = resultset.getInt("DiaY");
        layout.mesX = resultset.getInt("MesX");
        layout.mesY = resultset.getInt("MesY");
        layout.anoX = resultset.getInt("AnoX");
        layout.anoY = resultset.getInt("AnoY");
        layout.anoSin200X = resultset.getInt("AnoSin200X");
        layout.anoSin200Y = resultset.getInt("AnoSin200Y");
        layout.anoSin20X = resultset.getInt("AnoSin20X");
        layout.anoSin20Y = resultset.getInt("AnoSin20Y");

        layout.vencimientoX = resultset.getInt("VencimientoX");
        layout.vencimientoY = resultset.getInt("VencimientoY");

        layout.nombreX = resultset.getInt("NombreX");
        layout.nombreY = resultset.getInt("NombreY");
        layout.rutX = resultset.getInt("RutX");
        layout.rutY = resultset.getInt("RutY");
        layout.direccionX = resultset.getInt("DireccionX");
        layout.direccionY = resultset.getInt("DireccionY");
        layout.comunaX = resultset.getInt("ComunaX");
        layout.comunaY = resultset.getInt("ComunaY");
        layout.ciudadX = resultset.getInt("CiudadX");
        layout.ciudadY = resultset.getInt("CiudadY");
        layout.ciudad2X = resultset.getInt("Ciudad2X");
        layout.ciudad2Y = resultset.getInt("Ciudad2Y");
        layout.fonoX = resultset.getInt("FonoX");
        layout.fonoY = resultset.getInt("FonoY");
        layout.faxX = resultset.getInt("FaxX");
        layout.faxY = resultset.getInt("FaxY");
        layout.celularX = resultset.getInt("CelularX");
        layout.celularY = resultset.getInt("CelularY");

        layout.giroX = resultset.getInt("GiroX");
        layout.giroY = resultset.getInt("GiroY");

        layout.nFacturaX = resultset.getInt("NFacturaX");
        layout.nFacturaY = resultset.getInt("NFacturaY");
        layout.guiaDespachoX = resultset.getInt("GuiaDespachoX");
        layout.guiaDespachoY = resultset.getInt("GuiaDespachoY");
        layout.guiaDespachoFinX = resultset.getInt("GuiaDespachoFinX");
        layout.palSegunGuiasX = resultset.getInt("palSegunGuiasX");
        layout.palSegunGuiasY = resultset.getInt("palSegunGuiasY");

        layout.ordenCompraX = resultset.getInt("OrdenCompraX");
        layout.ordenCompraY = resultset.getInt("OrdenCompraY");
        layout.condicionesPagoX = resultset.getInt("CondicionesPagoX");
        layout.condicionesPagoY = resultset.getInt("CondicionesPagoY");
        layout.subTotalX = resultset.getInt("subTotalX");
        layout.subTotalY = resultset.getInt("subTotalY");
        layout.netoX = resultset.getInt("NetoX");
        layout.netoY = resultset.getInt("NetoY");
        layout.ivaX = resultset.getInt("IvaX");
        layout.ivaY = resultset.getInt("IvaY");
        layout.porcIvaX = resultset.getInt("PorcIvaX");
        layout.porcIvaY = resultset.getInt("PorcIvaY");
        layout.totalX = resultset.getInt("TotalX");
        layout.totalY = resultset.getInt("TotalY");

        layout.totalPalabrasX = resultset.getInt("TotalPalabrasX");
        layout.totalPalabrasY = resultset.getInt("TotalPalabrasY");
        layout.totalPalabras2X = resultset.getInt("TotalPalabras2X");
        layout.totalPalabras2Y = resultset.getInt("TotalPalabras2Y");
        layout.totalPalabrasFinX = resultset.getInt("TotalPalabrasFinX");

        layout.palDescuentoX = resultset.getInt("PalDescuentoX");
        layout.palDescuentoY = resultset.getInt("PalDescuentoY");
        layout.descuentoX = resultset.getInt("DescuentoX");
        layout.descuentoY = resultset.getInt("DescuentoY");

        layout.palTotalExentoX = resultset.getInt("PalTotalExentoX");
        layout.palTotalExentoY = resultset.getInt("PalTotalExentoY");
        layout.exentoX = resultset.getInt("ExentoX");
        layout.exentoY = resultset.getInt("ExentoY");

        layout.ultTotalX = resultset.getInt("UltTotalX");
        layout.ultTotalY = resultset.getInt("UltTotalY");
        layout.valoresTotalesX = resultset.getInt("ValoresTotalesX");
        layout.distanciaTotales = resultset.getInt("DistanciaTotales");

        layout.nItemX = resultset.getInt("NItemX");
        layout.codigo1X = resultset.getInt("Codigo1X");
        layout.unidad1X = resultset.getInt("Unidad1X");
        layout.cantidad1X = resultset.getInt("Cantidad1X");
        layout.cantidad1Y = resultset.getInt("Cantidad1Y");
        layout.producto1X = resultset.getInt("Producto1X");
        layout.finDescripcionX = resultset.getInt("FinDescripcionX");
        layout.precio1X = resultset.getInt("Precio1X");
        layout.porcDescuento1X = resultset.getInt("PorcDescuento1X");
        layout.total1X = resultset.getInt("Total1X");
        // This is the only decimal column. getBigDecimal returns null for SQL NULL, while the
        // getInt calls return 0, so a NULL coordinate reads as 0 but a NULL spacing stays null.
        layout.interlineadoDetalles = resultset.getBigDecimal("interlineadoDetalles");

        layout.atencionX = resultset.getInt("AtencionX");
        layout.atencionY = resultset.getInt("AtencionY");
        layout.despachoPorX = resultset.getInt("DespachoPorX");
        layout.despachoPorY = resultset.getInt("DespachoPorY");
        layout.vendedorX = resultset.getInt("VendedorX");
        layout.vendedorY = resultset.getInt("VendedorY");
        layout.celVendedorX = resultset.getInt("celVendedorX");
        layout.celVendedorY = resultset.getInt("celVendedorY");

        layout.cotizacionX = resultset.getInt("CotizacionX");
        layout.cotizacionY = resultset.getInt("CotizacionY");
        layout.comentarioX = resultset.getInt("ComentarioX");
        layout.comentarioY = resultset.getInt("ComentarioY");

        layout.emailX = resultset.getInt("emailX");
        layout.emailY = resultset.getInt("emailY");

        layout.rutRetiradorX = resultset.getInt("rutRetiradorX");
        layout.rutRetiradorY = resultset.getInt("rutRetiradorY");
        layout.nombreRetiradorX = resultset.getInt("nombreRetiradorX");
        layout.nombreRetiradorY = resultset.getInt("nombreRetiradorY");

        layout.registroX = resultset.getInt("registroX");
        layout.registroY = resultset.getInt("registroY");

        layout.usuarioX = resultset.getInt("usuarioX");
        layout.usuarioY = resultset.getInt("usuarioY");
        layout.imprimirSon = resultset.getInt("ImprimirSon");

        layout.porteX = resultset.getInt("PorteX");
        layout.porteY = resultset.getInt("PorteY");

        // Closing the statement also closes its result set. This only runs when every column read
        // above succeeds.
        statement.close();
        return layout;
    }

    /**
     * Writes every position of the export form back to PosisImpFEX. Every field of the layout is
     * written, so the caller must pass a fully loaded layout, not a partial one.
     */
    public void savePrintPositions(DbSession session, PrintLayout layout) throws
            AppException {
        try {
            // The write transaction is opened before the permission check and validation, so a
            // failure in either still goes through wrapException with the transaction already
            // begun.
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            // Validation runs before the SQL is built. A layout that fails it writes nothing.
            layout.validate();
            // There is no WHERE clause, so every row of PosisImpFEX gets these values. The table
            // is treated as a single layout row. If the table is empty, nothing is updated.
            DbHelper.executeUpdate(session, "UPDATE PosisImpFEX SET "
                    + "RayasOblicuas=" + layout.rayasOblicuas
                    + ",FinDescripcionesY=" + layout.finDescripcionesY
                    + ",kilosX=" + layout.kilosX
                    + ",kilosY=" + layout.kilosY
                    + ",kilos1X=" + layout.kilos1X

                    + ",EmisionX=" + layout.emisionX
                    + ",EmisionY=" + layout.emisionY
                    + ",DiaX=" + layout.diaX
                    + ",DiaY=" + layout.diaY
                    + ",MesX=" + layout.mesX
                    + ",MesY=" + layout.mesY
                    + ",AnoX=" + layout.anoX
                    + ",AnoY=" + layout.anoY
                    + ",AnoSin200X=" + layout.anoSin200X
                    + ",AnoSin200Y=" + layout.anoSin200Y
                    + ",AnoSin20X=" + layout.anoSin20X
                    + ",AnoSin20Y=" + layout.anoSin20Y
                    + ",VencimientoX=" + layout.vencimientoX
                    + ",VencimientoY=" + layout.vencimientoY
                    + ",NombreX=" + layout.nombreX
                    + ",NombreY=" + layout.nombreY
                    + ",RutX=" + layout.rutX
                    + ",RutY=" + layout.rutY
                    + ",DireccionX=" + layout.direccionX
                    + ",DireccionY=" + layout.direccionY
                    + ",ComunaX=" + layout.comunaX
                    + ",ComunaY=" + layout.comunaY
                    + ",CiudadX=" + layout.ciudadX
                    + ",CiudadY=" + layout.ciudadY
                    + ",Ciudad2X=" + layout.ciudad2X
                    + ",Ciudad2Y=" + layout.ciudad2Y
                    + ",FonoX=" + layout.fonoX
                    + ",FonoY=" + layout.fonoY
                    + ",FaxX=" + layout.faxX
                    + ",FaxY=" + layout.faxY
                    + ",CelularX=" + layout.celularX
                    + ",CelularY=" + layout.celularY
                    + ",NFacturaX=" + layout.nFacturaX
                    + ",NFacturaY=" + layout.nFacturaY
                    + ",GiroX=" + layout.giroX
                    + ",GiroY=" + layout.giroY
                    + ",GuiaDespachoX=" + layout.guiaDespachoX
                    + ",GuiaDespachoY=" + layout.guiaDespachoY
                    + ",GuiaDespachoFinX=" + layout.guiaDespachoFinX
                    + ",palSegunGuiasX=" + layout.palSegunGuiasX
                    + ",palSegunGuiasY=" + layout.palSegunGuiasY
                    + ",OrdenCompraX=" + layout.ordenCompraX
                    + ",OrdenCompraY=" + layout.ordenCompraY
                    + ",CondicionesPagoX=" + layout.condicionesPagoX
                    + ",CondicionesPagoY=" + layout.condicionesPagoY
                    + ",subTotalX=" + layout.subTotalX
                    + ",subTotalY=" + layout.subTotalY
                    + ",NetoX=" + layout.netoX
                    + ",NetoY=" + layout.netoY
                    + ",IvaX=" + layout.ivaX
                    + ",IvaY=" + layout.ivaY
                    + ",PorcIvaX=" + layout.porcIvaX
                    + ",PorcIvaY=" + layout.porcIvaY
                    + ",TotalX=" + layout.totalX
                    + ",TotalY=" + layout.totalY
                    + ",TotalPalabrasX=" + layout.totalPalabrasX
                    + ",TotalPalabrasY=" + layout.totalPalabrasY
                    + ",TotalPalabras2X=" + layout.totalPalabras2X
                    + ",TotalPalabras2Y=" + layout.totalPalabras2Y
                    + ",TotalPalabrasFinX=" + layout.totalPalabrasFinX
                    + ",PalDescuentoX=" + layout.palDescuentoX
                    + ",PalDescuentoY=" + layout.palDescuentoY
                    + ",DescuentoX=" + layout.descuentoX
                    + ",DescuentoY=" + layout.descuentoY
                    + ",PalTotalExentoX=" + layout.palTotalExentoX
                    + ",PalTotalExentoY=" + layout.palTotalExentoY
                    + ",ExentoX=" + layout.exentoX
                    + ",ExentoY=" + layout.exentoY
                    + ",UltTotalX=" + layout.ultTotalX
                    + ",UltTotalY=" + layout.ultTotalY
                    + ",ValoresTotalesX=" + layout.valoresTotalesX
                    + ",DistanciaTotales=" + layout.distanciaTotales
                    + ",NItemX=" + layout.nItemX
                    + ",Codigo1X=" + layout.codigo1X
                    + ",Unidad1X=" + layout.unidad1X
                    + ",Cantidad1X=" + layout.cantidad1X
                    + ",Cantidad1Y=" + layout.cantidad1Y
                    + ",Producto1X=" + layout.producto1X
                    + ",FinDescripcionX=" + layout.finDescripcionX
                    + ",Precio1X=" + layout.precio1X
                    + ",PorcDescuento1X=" + layout.porcDescuento1X
                    + ",Total1X=" + layout.total1X
                    + ",interlineadoDetalles=" + layout.interlineadoDetalles
                    + ",AtencionX=" + layout.atencionX
                    + ",AtencionY=" + layout.atencionY
                    + ",DespachoPorX=" + layout.despachoPorX
                    + ",DespachoPorY=" + layout.despachoPorY
                    + ",VendedorX=" + layout.vendedorX
                    + ",VendedorY=" + layout.vendedorY
                    + ",celVendedorX=" + layout.celVendedorX
                    + ",celVendedorY=" + layout.celVendedorY
                    + ",CotizacionX=" + layout.cotizacionX
                    + ",CotizacionY=" + layout.cotizacionY
                    + ",ComentarioX=" + layout.comentarioX
                    + ",ComentarioY=" + layout.comentarioY
                    + ",emailX=" + layout.emailX
                    + ",emailY=" + layout.emailY
                    + ",rutRetiradorX=" + layout.rutRetiradorX
                    + ",rutRetiradorY=" + layout.rutRetiradorY
                    + ",nombreRetiradorX=" + layout.nombreRetiradorX
                    + ",nombreRetiradorY=" + layout.nombreRetiradorY
                    + ",registroX=" + layout.registroX
                    + ",registroY=" + layout.registroY
                    + ",usuarioX=" + layout.usuarioX
                    + ",usuarioY=" + layout.usuarioY
                    + ",ImprimirSon=" + layout.imprimirSon
                    + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY
                );
            // The transaction is ended only after the update. Any exception skips this and goes to
            // wrapException.
            DbHelper.endTransaction(session);
        } catch (Exception e) {
            // Every failure, including a permission or validation failure, reaches the caller as
            // the AppException returned by wrapException.
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Builds the invoice-form layout from the first row of PosisImpFC, inside its own read
     * transaction and permission check. It fills a PrintLayout like the export loader but reads
     * fewer columns. It does not read kilos, kilos1, email, rutRetirador, nombreRetirador or
     * registro. Those fields keep whatever a new PrintLayout holds.
     */
    public PrintLayout loadInvoicePositions(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement statement = DbHelper.getConnection(session).createStatement();
            ResultSet resultset =
                    statement.executeQuery("SELECT * FROM PosisImpFC");
            // As in the export loader, an empty PosisImpFC makes the first getInt throw. The
            // exception is then wrapped into an AppException.
            resultset.next();
            PrintLayout layout = new PrintLayout();
            // Read inside the same read transaction as the positions.
            layout.valores = ValoresDao.getValores(session);
            // This mapping duplicates the export loader's column names. A column renamed in one
            // table must be changed in both loaders and in savePrintPositions.
            layout.rayasOblicuas = resultset.getInt("RayasOblicuas");
            layout.finDescripcionesY = resultset.getInt("FinDescripcionesY");
            layout.emisionX = resultset.getInt("EmisionX");
            layout.emisionY = resultset.getInt("EmisionY");
            layout.diaX = resultset.getInt("DiaX");
            layout.diaY = resultset.getInt("DiaY");
            layout.mesX = resultset.getInt("MesX");
            layout.mesY = resultset.getInt("MesY");
            layout.anoX = resultset.getInt("AnoX");
            layout.anoY = resultset.getInt("AnoY");
            layout.anoSin200X = resultset.getInt("AnoSin200X");
            layout.anoSin200Y = resultset.getInt("AnoSin200Y");
            layout.anoSin20X = resultset.getInt("AnoSin20X");
            layout.anoSin20Y = resultset.getInt("AnoSin20Y");
            layout.vencimientoX = resultset.getInt("VencimientoX");
            layout.vencimientoY = resultset.getInt("VencimientoY");
            layout.nombreX = resultset.getInt("NombreX");
            layout.nombreY = resultset.getInt("NombreY");
            layout.rutX = resultset.getInt("RutX");
            layout.rutY = resultset.getInt("RutY");
            layout.direccionX = resultset.getInt("DireccionX");
            layout.direccionY = resultset.getInt("DireccionY");
            layout.comunaX = resultset.getInt("ComunaX");
            layout.comunaY = resultset.getInt("ComunaY");
            layout.ciudadX = resultset.getInt("CiudadX");
            layout.ciudadY = resultset.getInt("CiudadY");
            layout.ciudad2X = resultset.getInt("Ciudad2X");
            layout.ciudad2Y = resultset.getInt("Ciudad2Y");
            layout.fonoX = resultset.getInt("FonoX");
            layout.fonoY = resultset.getInt("FonoY");
            layout.faxX = resultset.getInt("FaxX");
            layout.faxY = resultset.getInt("FaxY");
            layout.celularX = resultset.getInt("CelularX");
            layout.celularY = resultset.getInt("CelularY");
            layout.giroX = resultset.getInt("GiroX");
            layout.giroY = resultset.getInt("GiroY");

            layout.nFacturaX = resultset.getInt("NFacturaX");
            layout.nFacturaY = resultset.getInt("NFacturaY");
            layout.guiaDespachoX = resultset.getInt("GuiaDespachoX");
            layout.guiaDespachoY = resultset.getInt("GuiaDespachoY");
            layout.guiaDespachoFinX = resultset.getInt("GuiaDespachoFinX");
            layout.palSegunGuiasX = resultset.getInt("palSegunGuiasX");
            layout.palSegunGuiasY = resultset.getInt("palSegunGuiasY");
            layout.ordenCompraX = resultset.getInt("OrdenCompraX");
            layout.ordenCompraY = resultset.getInt("OrdenCompraY");
            layout.condicionesPagoX = resultset.getInt("CondicionesPagoX");
            layout.condicionesPagoY = resultset.getInt("CondicionesPagoY");
            layout.subTotalX = resultset.getInt("subTotalX");
            layout.subTotalY = resultset.getInt("subTotalY");
            layout.netoX = resultset.getInt("NetoX");
            layout.netoY = resultset.getInt("NetoY");
            layout.ivaX = resultset.getInt("IvaX");
            layout.ivaY = resultset.getInt("IvaY");
            layout.porcIvaX = resultset.getInt("PorcIvaX");
            layout.porcIvaY = resultset.getInt("PorcIvaY");
            layout.totalX = resultset.getInt("TotalX");
            layout.totalY = resultset.getInt("TotalY");

            layout.totalPalabrasX = resultset.getInt("TotalPalabrasX");
            layout.totalPalabrasY = resultset.getInt("TotalPalabrasY");
            layout.totalPalabras2X = resultset.getInt("TotalPalabras2X");
            layout.totalPalabras2Y = resultset.getInt("TotalPalabras2Y");
            layout.totalPalabrasFinX = resultset.getInt("TotalPalabrasFinX");

            layout.palDescuentoX = resultset.getInt("PalDescuentoX");
            layout.palDescuentoY = resultset.getInt("PalDescuentoY");
            layout.descuentoX = resultset.getInt("DescuentoX");
            layout.descuentoY = resultset.getInt("DescuentoY");

            layout.palTotalExentoX = resultset.getInt("PalTotalExentoX");
            layout.palTotalExentoY = resultset.getInt("PalTotalExentoY");
            layout.exentoX = resultset.getInt("ExentoX");
            layout.exentoY = resultset.getInt("ExentoY");
            layout.ultTotalX = resultset.getInt("UltTotalX");
            layout.ultTotalY = resultset.getInt("UltTotalY");
            layout.valoresTotalesX = resultset.getInt("ValoresTotalesX");
            layout.distanciaTotales = resultset.getInt("DistanciaTotales");
            layout.nItemX = resultset.getInt("NItemX");
            layout.codigo1X = resultset.getInt("Codigo1X");
            layout.unidad1X = resultset.getInt("Unidad1X");
            layout.cantidad1X = resultset.getInt("Cantidad1X");
            layout.cantidad1Y = resultset.getInt("Cantidad1Y");
            layout.producto1X = resultset.getInt("Producto1X");
            layout.finDescripcionX = resultset.getInt("FinDescripcionX");
            layout.precio1X = resultset.getInt("Precio1X");
            layout.porcDescuento1X = resultset.getInt("PorcDescuento1X");
            layout.total1X = resultset.getInt("Total1X");
            // Null here stays null in the layout, the same as in the export loader.
            layout.interlineadoDetalles = resultset.getBigDecimal("interlineadoDetalles");
            layout.atencionX = resultset.getInt("AtencionX");
            layout.atencionY = resultset.getInt("AtencionY");
            layout.despachoPorX = resultset.getInt("DespachoPorX");
            layout.despachoPorY = resultset.getInt("DespachoPorY");
            layout.vendedorX = resultset.getInt("VendedorX");
            layout.vendedorY = resultset.getInt("VendedorY");
            layout.celVendedorX = resultset.getInt("celVendedorX");
            layout.celVendedorY = resultset.getInt("celVendedorY");
            layout.cotizacionX = resultset.getInt("CotizacionX");
            layout.cotizacionY = resultset.getInt("CotizacionY");
            layout.comentarioX = resultset.getInt("ComentarioX");
            layout.comentarioY = resultset.getInt("ComentarioY");
            // The retirador, email and registro positions are skipped here, so only usuario and
            // the fields after it follow the comentario block.
            layout.usuarioX = resultset.getInt("usuarioX");
            layout.usuarioY = resultset.getInt("usuarioY");
            layout.imprimirSon = resultset.getInt("ImprimirSon");
            layout.porteX = resultset.getInt("PorteX");
            layout.porteY = resultset.getInt("PorteY");
            // Closing the statement closes the result set. On an exception this line is skipped.
            statement.close();
            // The transaction ends before the layout is returned. Nothing after this touches the
            // database.
            DbHelper.endTransaction(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns the PrintLayout2 layout inside a read transaction, after the same permission check
     * as the other public methods. The loading itself happens in loadPrintPositionsG, which runs
     * on the already opened transaction.
     */
    public PrintLayout2 loadPrintLayout(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);

            // Called after the permission check, so the check governs this load too.
            PrintLayout2 layout = loadPrintPositionsG(session);
            DbHelper.endTransaction(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }
}
