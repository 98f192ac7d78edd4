package facturacion.servidor;

import facturacion.ent.ConfigImpresionCotizacion;
import facturacion.ent.ImpresionConfig;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;

/**
 * Acceso a las posiciones de impresion para Boletas, Facturas,Guias y Notas de Credito
 */
public class PosisImpDao {

    /**
     * Writes every position column of PosisImpBTA in one statement. The UPDATE has no WHERE
     * clause, so every row of the table receives the same values, and the code treats the table as
     * a single configuration row. It begins no transaction, checks no permission and does not
     * commit; all three are left to the caller's session.
     */
    static void updatePosisImpBta(DbSession c, ImpresionConfig pos) throws SQLException {
        // Numeric fields are pasted into the SQL text, so each must print as a plain number. A
        // null interlineadoDetalles prints as the keyword null and stores SQL NULL. This column
        // list differs from the one in savePosisImp: it also sets Neto, Iva, PorcIva, palNeto,
        // palIva, usarFormatoEspecial and textoArriba. A field added to ImpresionConfig has to be
        // added to each list whose table has that column.
        PreparedStatement ps = DbHelper.getConnection(c).prepareStatement("UPDATE PosisImpBTA SET RayasOblicuas=" + pos.rayasOblicuas + ""
                + ",FinDescripcionesY=" + pos.finDescripcionesY + ""
                + ",kilosX=" + pos.kilosX + ""
                + ",kilosY=" + pos.kilosY + ""
                + ",kilos1X=" + pos.kilos1X + ""
                + ",emisionX=" + pos.emisionX + ""
                + ",EmisionY=" + pos.emisionY + ""
                + ",DiaX=" + pos.diaX + ""
                + ",DiaY=" + pos.diaY + ""
                + ",MesX=" + pos.mesX + ""
                + ",MesY=" + pos.mesY + ""
                + ",AnoX=" + pos.anoX + ""
                + ",AnoY=" + pos.anoY + ""
                + ",AnoSin200X=" + pos.anoSin200X + ""
                + ",AnoSin200Y=" + pos.anoSin200Y + ""
                + ",AnoSin20X=" + pos.anoSin20X + ""
                + ",AnoSin20Y=" + pos.anoSin20Y + ""
                + ",VencimientoX=" + pos.vencimientoX + ""
                + ",VencimientoY=" + pos.vencimientoY + ""
                + ",NombreX=" + pos.nombreX + ""
                + ",NombreY=" + pos.nombreY + ""
                + ",RutX=" + pos.rutX + ""
                + ",RutY=" + pos.rutY + ""
                + ",DireccionX=" + pos.direccionX + ""
                + ",DireccionY=" + pos.direccionY + ""
                + ",ComunaX=" + pos.comunaX + ""
                + ",ComunaY=" + pos.comunaY + ""
                + ",CiudadX=" + pos.ciudadX + ""
                + ",CiudadY=" + pos.ciudadY + ""
                + ",Ciudad2X=" + pos.ciudad2X + ""
                + ",Ciudad2Y=" + pos.ciudad2Y + ""
                + ",FonoX=" + pos.fonoX + ""
                + ",FonoY=" + pos.fonoY + ""
                + ",FaxX=" + pos.faxX + ""
                + ",FaxY=" + pos.faxY + ""
                + ",CelularX=" + pos.celularX + ""
                + ",CelularY=" + pos.celularY + ""
                + ",GiroX=" + pos.giroX + ""
                + ",GiroY=" + pos.giroY + ""
                + ",OrdenCompraX=" + pos.ordenCompraX + ""
                + ",OrdenCompraY=" + pos.ordenCompraY + ""
                + ",CondicionesPagoX=" + pos.condicionesPagoX + ""
                + ",CondicionesPagoY=" + pos.condicionesPagoY + ""
                + ",subTotalX=" + pos.subTotalX + ""
                + ",subTotalY=" + pos.subTotalY + ""
                + ",NetoX=" + pos.netoX + ""
                + ",NetoY=" + pos.netoY + ""
                + ",IvaX=" + pos.ivaX + ""
                + ",IvaY=" + pos.ivaY + ""
                + ",PorcIvaX=" + pos.porcIvaX + ""
                + ",PorcIvaY=" + pos.porcIvaY + ""
                + ",TotalX=" + pos.totalX + ""
                + ",TotalY=" + pos.totalY + ""
                + ",palNetoX=" + pos.palNetoX + ""
                + ",palIvaX=" + pos.palIvaX + ""
                + ",palTotalX=" + pos.palTotalX + ""
                + ",palRutX=" + pos.palRutX + ""
                + ",palFonoX=" + pos.palFonoX + ""
                + ",palCiudadX=" + pos.palCiudadX + ""
                + ",palCodigoX=" + pos.palCodigoX + ""
                + ",palCodigoY=" + pos.palCodigoY + ""
                + ",palDetalleX=" + pos.palDetalleX + ""
                + ",palCantidadX=" + pos.palCantidadX + ""
                + ",palPrecioUX=" + pos.palPrecioUX + ""
                + ",palTotalUX=" + pos.palTotalUX + ""
                + ",TotalPalabrasX=" + pos.totalPalabrasX + ""
                + ",TotalPalabrasY=" + pos.totalPalabrasY + ""
                + ",TotalPalabras2X=" + pos.totalPalabras2X + ""
                + ",TotalPalabras2Y=" + pos.totalPalabras2Y + ""
                + ",TotalPalabrasFinX=" + pos.totalPalabrasFinX + ""
                + ",PalDescuentoX=" + pos.palDescuentoX + ""
                + ",PalDescuentoY=" + pos.palDescuentoY + ""
                + ",DescuentoX=" + pos.descuentoX + ""
                + ",DescuentoY=" + pos.descuentoY + ""
                + ",PalTotalExentoX=" + pos.palTotalExentoX + ""
                + ",PalTotalExentoY=" + pos.palTotalExentoY + ""
                + ",ExentoX=" + pos.exentoX + ""
                + ",ExentoY=" + pos.exentoY + ""
                + ",UltTotalX=" + pos.ultTotalX + ""
                + ",UltTotalY=" + pos.ultTotalY + ""
                + ",ValoresTotalesX=" + pos.valoresTotalesX + ""
                + ",DistanciaTotales=" + pos.distanciaTotales + ""
                + ",NItemX=" + pos.nItemX + ""
                + ",Codigo1X=" + pos.codigo1X + ""
                + ",Unidad1X=" + pos.unidad1X + ""
                + ",Cantidad1X=" + pos.cantidad1X + ""
                + ",Cantidad1Y=" + pos.cantidad1Y + ""
                + ",Producto1X=" + pos.producto1X + ""
                + ",FinDescripcionX=" + pos.finDescripcionX + ""
                + ",Precio1X=" + pos.precio1X + ""
                + ",PorcDescuento1X=" + pos.porcDescuento1X + ""
                + ",Total1X=" + pos.total1X + ""
                + ",interlineadoDetalles=" + pos.interlineadoDetalles + ""
                + ",AtencionX=" + pos.atencionX + ""
                + ",AtencionY=" + pos.atencionY + ""
                + ",DespachoPorX=" + pos.despachoPorX + ""
                + ",DespachoPorY=" + pos.despachoPorY + ""
                + ",numeroX=" + pos.numeroX + ""
                + ",numeroY=" + pos.numeroY + ""
                + ",VendedorX=" + pos.vendedorX + ""
                + ",VendedorY=" + pos.vendedorY + ""
                + ",CotizacionX=" + pos.cotizacionX + ""
                + ",CotizacionY=" + pos.cotizacionY + ""
                + ",ComentarioX=" + pos.comentarioX + ""
                + ",ComentarioY=" + pos.comentarioY + ""
                + ",usuarioX=" + pos.usuarioX + ""
                + ",usuarioY=" + pos.usuarioY + ""
                + ",registroX=" + pos.registroX + ""
                + ",registroY=" + pos.registroY + ""
                + ",ImprimirSon=" + pos.imprimirSon + ""
                + ",usarFormatoEspecial=" + pos.usarFormatoEspecial + ""
                + ",textoArriba=?"
                + ",PorteX=" + pos.porteX + ""
                + ",PorteY=" + pos.porteY);
        // The prepared statement is closed in finally so it is released even when the update
        // fails; the exception still reaches the caller.
        try {
            // textoArriba is the only value bound instead of concatenated, and index 1 matches the
            // single "?" in the statement. Adding another "?" means adding setters whose indexes
            // follow the order of the placeholders in the text.
            ps.setString(1, String.valueOf(pos.textoArriba));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Recupera los datos de las posiciones
     */
    public ImpresionConfig getPosisImp(DbSession c) throws AppException {
        // Same pattern as the other public methods: begin, check permission, do the work, commit.
        // Any exception, including a denied permission or a failed read, goes through
        // DbHelper.abort and whatever it returns is thrown.
        try {
            DbHelper.beginRead(c);
            // The check runs after beginRead and inside the try, so a refusal also goes through
            // abort like any other failure.
            Permisos.checkPermission(c, 0);
            ImpresionConfig result = queryPosisImp(c);
            DbHelper.commit(c);
            return result;
        } catch (Exception e) {
            throw DbHelper.abort(c, e);
        }
    }

    /**
     * Reads the positions from PosisImpBEX, while updatePosisImpBta writes a different table,
     * PosisImpBTA. Being package-private and static, it runs inside whatever transaction the
     * caller has opened.
     */
    static ImpresionConfig queryPosisImp(DbSession c) throws SQLException {
        Statement statement = DbHelper.getConnection(c).createStatement();
        ResultSet rs = statement.executeQuery("SELECT * FROM PosisImpBEX");
        // The return value of next() is ignored. With an empty table the cursor is on no row and
        // the first getInt throws SQLException; with several rows only the first one is used.
        rs.next();
        //Crea un objeto del tipo PosisImpBEX e instancia sus variables
        ImpresionConfig pos = new ImpresionConfig();
        // Options are loaded through the same session before the columns are read, while this
        // statement's result set is still open.
        pos.opciones = CodigoSecuencia.obtenerOpciones(c);
        // getInt returns 0 for a SQL NULL, so an unset position column reads as coordinate 0.
        // Fields not read here (Neto, Iva, PorcIva, palNeto, palIva, usarFormatoEspecial,
        // textoArriba) keep whatever value a new ImpresionConfig starts with.
        pos.kilosX = rs.getInt("kilosX");
        pos.kilosY = rs.getInt("kilosY");
        pos.kilos1X = rs.getInt("kilos1X");
        pos.rayasOblicuas = rs.getInt("RayasOblicuas");
        pos.finDescripcionesY = rs.getInt("FinDescripcionesY");
        pos.emisionX = rs.getInt("EmisionX");
        pos.emisionY = rs.getInt("EmisionY");
        pos.diaX = rs.getInt("DiaX");
        pos.diaY = rs.getInt("DiaY");
        pos.mesX = rs.getInt("MesX");
        pos.mesY = rs.getInt("MesY");
        pos.anoX = rs.getInt("AnoX");
        pos.anoY = rs.getInt("AnoY");
        pos.anoSin200X = rs.getInt("AnoSin200X");
        pos.anoSin200Y = rs.getInt("AnoSin200Y");
        pos.anoSin20X = rs.getInt("AnoSin20X");
        pos.anoSin20Y = rs.getInt("AnoSin20Y");
        pos.vencimientoX = rs.getInt("VencimientoX");
        pos.vencimientoY = rs.getInt("VencimientoY");
        pos.nombreX = rs.getInt("NombreX");
        pos.nombreY = rs.getInt("NombreY");
        pos.rutX = rs.getInt("RutX");
        pos.rutY = rs.getInt("RutY");
        pos.direccionX = rs.getInt("DireccionX");
        pos.direccionY = rs.getInt("DireccionY");
        pos.comunaX = rs.getInt("ComunaX");
        pos.comunaY = rs.getInt("ComunaY");
        pos.ciudadX = rs.getInt("CiudadX");
        pos.ciudadY = rs.getInt("CiudadY");
        pos.ciudad2X = rs.getInt("Ciudad2X");
        pos.ciudad2Y = rs.getInt("Ciudad2Y");
        pos.fonoX = rs.getInt("FonoX");
        pos.fonoY = rs.getInt("FonoY");
        pos.faxX = rs.getInt("FaxX");
        pos.faxY = rs.getInt("FaxY");
        pos.celularX = rs.getInt("CelularX");
        pos.celularY = rs.getInt("CelularY");
        pos.giroX = rs.getInt("GiroX");
        pos.giroY = rs.getInt("GiroY");
        pos.ordenCompraX = rs.getInt("OrdenCompraX");
        pos.ordenCompraY = rs.getInt("OrdenCompraY");
        pos.condicionesPagoX = rs.getInt("CondicionesPagoX");
        pos.condicionesPagoY = rs.getInt("CondicionesPagoY");
        pos.subTotalX = rs.getInt("subTotalX");
        pos.subTotalY = rs.getInt("subTotalY");
        pos.totalX = rs.getInt("TotalX");
        pos.totalY = rs.getInt("TotalY");
        pos.palTotalX = rs.getInt("palTotalX");
        pos.palRutX = rs.getInt("palRutX");
        pos.palFonoX = rs.getInt("palFonoX");
        pos.palCiudadX = rs.getInt("palCiudadX");
        pos.palCodigoX = rs.getInt("palCodigoX");
        pos.palCodigoY = rs.getInt("palCodigoY");
        pos.palDetalleX = rs.getInt("palDetalleX");
        pos.palCantidadX = rs.getInt("palCantidadX");
        pos.palPrecioUX = rs.getInt("palPrecioUX");
        pos.palTotalUX = rs.getInt("palTotalUX");
        pos.totalPalabrasX = rs.getInt("TotalPalabrasX");
        pos.totalPalabrasY = rs.getInt("TotalPalabrasY");
        pos.totalPalabras2X = rs.getInt("TotalPalabras2X");
        pos.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
        pos.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
        pos.palDescuentoX = rs.getInt("PalDescuentoX");
        pos.palDescuentoY = rs.getInt("PalDescuentoY");
        pos.descuentoX = rs.getInt("DescuentoX");
        pos.descuentoY = rs.getInt("DescuentoY");
        pos.palTotalExentoX = rs.getInt("PalTotalExentoX");
        pos.palTotalExentoY = rs.getInt("PalTotalExentoY");
        pos.exentoX = rs.getInt("ExentoX");
        pos.exentoY = rs.getInt("ExentoY");
        pos.ultTotalX = rs.getInt("UltTotalX");
        pos.ultTotalY = rs.getInt("UltTotalY");
        pos.valoresTotalesX = rs.getInt("ValoresTotalesX");
        pos.distanciaTotales = rs.getInt("DistanciaTotales");
        pos.nItemX = rs.getInt("NItemX");
        pos.codigo1X = rs.getInt("Codigo1X");
        pos.unidad1X = rs.getInt("Unidad1X");
        pos.cantidad1X = rs.getInt("Cantidad1X");
        pos.cantidad1Y = rs.getInt("Cantidad1Y");
        pos.producto1X = rs.getInt("Producto1X");
        pos.finDescripcionX = rs.getInt("FinDescripcionX");
        pos.precio1X = rs.getInt("Precio1X");
        pos.porcDescuento1X = rs.getInt("PorcDescuento1X");
        pos.total1X = rs.getInt("Total1X");
        // getBigDecimal keeps the fractional spacing and returns null for a SQL NULL, unlike the
        // getInt calls around it.
        pos.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
        pos.atencionX = rs.getInt("AtencionX");
        pos.atencionY = rs.getInt("AtencionY");
        pos.despachoPorX = rs.getInt("DespachoPorX");
        pos.despachoPorY = rs.getInt("DespachoPorY");
        pos.numeroX = rs.getInt("numeroX");
        pos.numeroY = rs.getInt("numeroY");
        pos.vendedorX = rs.getInt("VendedorX");
        pos.vendedorY = rs.getInt("VendedorY");
        pos.cotizacionX = rs.getInt("CotizacionX");
        pos.cotizacionY = rs.getInt("CotizacionY");
        pos.comentarioX = rs.getInt("ComentarioX");
        pos.comentarioY = rs.getInt("ComentarioY");
        pos.usuarioX = rs.getInt("usuarioX");
        pos.usuarioY = rs.getInt("usuarioY");
        pos.registroX = rs.getInt("registroX");
        pos.registroY = rs.getInt("registroY");
        pos.imprimirSon = rs.getInt("ImprimirSon");
        pos.porteX = rs.getInt("PorteX");
        pos.porteY = rs.getInt("PorteY");
        // Closing the statement also closes rs.
        statement.close();
        return pos;
    }

    /**
     * Guarda en la base de datos los parametros contenidos en el objeto y los
     * registra como la posicion actual
     */
    public void savePosisImp(DbSession c, ImpresionConfig pos) throws AppException {
        // Write transaction with the same begin, check, commit and abort steps as the readers.
        try {
            DbHelper.beginWrite(c);
            Permisos.checkPermission(c, 0);
            // Validation runs after the permission check and before the UPDATE, so values rejected
            // by validar never reach the table and the failure aborts the transaction.
            pos.validar();
            // No WHERE clause, so every row of PosisImpBEX is overwritten. The column list mirrors
            // the columns read in queryPosisImp, so a configuration that was read can be saved
            // back unchanged; a column added to one list belongs in the other as well.
            DbHelper.executeUpdate(c, "UPDATE PosisImpBEX SET RayasOblicuas=" + pos.rayasOblicuas + ""
                    + ",FinDescripcionesY=" + pos.finDescripcionesY + ""
                    + ",kilosX=" + pos.kilosX + ""
                    + ",kilosY=" + pos.kilosY + ""
                    + ",kilos1X=" + pos.kilos1X + ""
                    + ",EmisionX=" + pos.emisionX + ""
                    + ",EmisionY=" + pos.emisionY + ""
                    + ",DiaX=" + pos.diaX + ""
                    + ",DiaY=" + pos.diaY + ""
                    + ",MesX=" + pos.mesX + ""
                    + ",MesY=" + pos.mesY + ""
                    + ",AnoX=" + pos.anoX + ""
                    + ",AnoY=" + pos.anoY + ""
                    + ",AnoSin200X=" + pos.anoSin200X + ""
                    + ",AnoSin200Y=" + pos.anoSin200Y + ""
                    + ",AnoSin20X=" + pos.anoSin20X + ""
                    + ",AnoSin20Y=" + pos.anoSin20Y + ""
                    + ",VencimientoX=" + pos.vencimientoX + ""
                    + ",VencimientoY=" + pos.vencimientoY + ""
                    + ",NombreX=" + pos.nombreX + ""
                    + ",NombreY=" + pos.nombreY + ""
                    + ",RutX=" + pos.rutX + ""
                    + ",RutY=" + pos.rutY + ""
                    + ",DireccionX=" + pos.direccionX + ""
                    + ",DireccionY=" + pos.direccionY + ""
                    + ",ComunaX=" + pos.comunaX + ""
                    + ",ComunaY=" + pos.comunaY + ""
                    + ",CiudadX=" + pos.ciudadX + ""
                    + ",CiudadY=" + pos.ciudadY + ""
                    + ",Ciudad2X=" + pos.ciudad2X + ""
                    + ",Ciudad2Y=" + pos.ciudad2Y + ""
                    + ",FonoX=" + pos.fonoX + ""
                    + ",FonoY=" + pos.fonoY + ""
                    + ",FaxX=" + pos.faxX + ""
                    + ",FaxY=" + pos.faxY + ""
                    + ",CelularX=" + pos.celularX + ""
                    + ",CelularY=" + pos.celularY + ""
                    + ",GiroX=" + pos.giroX + ""
                    + ",GiroY=" + pos.giroY + ""
                    + ",OrdenCompraX=" + pos.ordenCompraX + ""
                    + ",OrdenCompraY=" + pos.ordenCompraY + ""
                    + ",CondicionesPagoX=" + pos.condicionesPagoX + ""
                    + ",CondicionesPagoY=" + pos.condicionesPagoY + ""
                    + ",subTotalX=" + pos.subTotalX + ""
                    + ",subTotalY=" + pos.subTotalY + ""
                    + ",TotalX=" + pos.totalX + ""
                    + ",TotalY=" + pos.totalY + ""
                    + ",palTotalX=" + pos.palTotalX + ""
                    + ",palRutX=" + pos.palRutX + ""
                    + ",palFonoX=" + pos.palFonoX + ""
                    + ",palCiudadX=" + pos.palCiudadX + ""
                    + ",palCodigoX=" + pos.palCodigoX + ""
                    + ",palCodigoY=" + pos.palCodigoY + ""
                    + ",palDetalleX=" + pos.palDetalleX + ""
                    + ",palCantidadX=" + pos.palCantidadX + ""
                    + ",palPrecioUX=" + pos.palPrecioUX + ""
                    + ",palTotalUX=" + pos.palTotalUX + ""
                    + ",TotalPalabrasX=" + pos.totalPalabrasX + ""
                    + ",TotalPalabrasY=" + pos.totalPalabrasY + ""
                    + ",TotalPalabras2X=" + pos.totalPalabras2X + ""
                    + ",TotalPalabras2Y=" + pos.totalPalabras2Y + ""
                    + ",TotalPalabrasFinX=" + pos.totalPalabrasFinX + ""
                    + ",PalDescuentoX=" + pos.palDescuentoX + ""
                    + ",PalDescuentoY=" + pos.palDescuentoY + ""
                    + ",DescuentoX=" + pos.descuentoX + ""
                    + ",DescuentoY=" + pos.descuentoY + ""
                    + ",PalTotalExentoX=" + pos.palTotalExentoX + ""
                    + ",PalTotalExentoY=" + pos.palTotalExentoY + ""
                    + ",ExentoX=" + pos.exentoX + ""
                    + ",ExentoY=" + pos.exentoY + ""
                    + ",UltTotalX=" + pos.ultTotalX + ""
                    + ",UltTotalY=" + pos.ultTotalY + ""
                    + ",ValoresTotalesX=" + pos.valoresTotalesX + ""
                    + ",DistanciaTotales=" + pos.distanciaTotales + ""
                    + ",NItemX=" + pos.nItemX + ""
                    + ",Codigo1X=" + pos.codigo1X + ""
                    + ",Unidad1X=" + pos.unidad1X + ""
                    + ",Cantidad1X=" + pos.cantidad1X + ""
                    + ",Cantidad1Y=" + pos.cantidad1Y + ""
                    + ",Producto1X=" + pos.producto1X + ""
                    + ",FinDescripcionX=" + pos.finDescripcionX + ""
                    + ",Precio1X=" + pos.precio1X + ""
                    + ",PorcDescuento1X=" + pos.porcDescuento1X + ""
                    + ",Total1X=" + pos.total1X + ""
                    + ",interlineadoDetalles=" + pos.interlineadoDetalles + ""
                    + ",AtencionX=" + pos.atencionX + ""
                    + ",AtencionY=" + pos.atencionY + ""
                    + ",DespachoPorX=" + pos.despachoPorX + ""
                    + ",DespachoPorY=" + pos.despachoPorY + ""
                    + ",numeroX=" + pos.numeroX + ""
                    + ",numeroY=" + pos.numeroY + ""
                    + ",VendedorX=" + pos.vendedorX + ""
                    + ",VendedorY=" + pos.vendedorY + ""
                    + ",CotizacionX=" + pos.cotizacionX + ""
                    + ",CotizacionY=" + pos.cotizacionY + ""
                    + ",ComentarioX=" + pos.comentarioX + ""
                    + ",ComentarioY=" + pos.comentarioY + ""
                    + ",usuarioX=" + pos.usuarioX + ""
                    + ",usuarioY=" + pos.usuarioY + ""
                    + ",registroX=" + pos.registroX + ""
                    + ",registroY=" + pos.registroY + ""
                    + ",ImprimirSon=" + pos.imprimirSon + ""
                    + ",PorteX=" + pos.porteX + ""
                    + ",PorteY=" + pos.porteY);
            DbHelper.commit(c);
        } catch (Exception e) {
            throw DbHelper.abort(c, e);
        }
    }

    /**
     * Recupera los datos de las posiciones Cotizacion
     */
    public ConfigImpresionCotizacion getPosisCot(DbSession c) throws AppException {
        try {
            DbHelper.beginRead(c);
            Permisos.checkPermission(c, 0);
            ConfigImpresionCotizacion result = queryPosisCot(c);
            DbHelper.commit(c);
            return result;
        } catch (Exception e) {
            throw DbHelper.abort(c, e);
        }
    }

    /**
     * Loads the quotation print settings from the first row of PosisImpCot, then the footer items
     * from ItemPieCot, both through one Statement.
     */
    static ConfigImpresionCotizacion queryPosisCot(DbSession c) throws SQLException {

        Statement statement = DbHelper.getConnection(c).createStatement();
        ResultSet rs = statement.executeQuery("SELECT * FROM PosisImpCot");
        // As in queryPosisImp, an empty PosisImpCot makes the first getInt throw, and extra rows
        // are ignored.
        rs.next();
        //Crea un objeto del tipo PosisImpCot e instancia sus variables
        ConfigImpresionCotizacion pos = new ConfigImpresionCotizacion();
        // Flags such as mostrarKilos are ints read with getInt, so a NULL column reads as 0. Text
        // columns read with getString stay null when the column is NULL.
        pos.mostrarKilos = rs.getInt("mostrarKilos");
        pos.mostrarFirmaVendedor = rs.getInt("mostrarFirmaVendedor");
        pos.cargoFirmaVendedor = rs.getString("cargoFirmaVendedor");
        pos.detalleExtendidoAlFinal = rs.getInt("detalleExtendidoAlFinal");
        pos.codigoISO = rs.getString("codigoISO");
        pos.mostrarAno = rs.getInt("MostrarAno");
        pos.tipoLetra = rs.getString("TipoLetra");
        pos.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        pos.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        pos.textoEsquina = rs.getString("TextoEsquina");
        pos.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        pos.textoEsquinaX = rs.getInt("TextoEsquinaX");
        pos.textoEsquinaY = rs.getInt("TextoEsquinaY");
        pos.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        pos.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        pos.conLogo = rs.getInt("ConLogo");
        pos.logoALaDerecha = rs.getInt("logoALaDerecha");
        pos.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        pos.altoMaxLogo = rs.getInt("altoMaxLogo");

        pos.textoArribaDet = rs.getString("TextoArribaDet");
        pos.textoAbajoDet = rs.getString("TextoAbajoDet");
        pos.textoComentario = rs.getString("TextoComentario");
        pos.comentarioConTitulo = rs.getInt("ComentarioConTitulo");
        pos.textoAbajoAceptacionCliente = rs.getString("TextoAbajoAceptacionCliente");
        pos.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        pos.conDireccion = rs.getInt("ConDireccion");
        pos.conComuna = rs.getInt("ConComuna");
        pos.conCiudad = rs.getInt("ConCiudad");
        pos.conFono = rs.getInt("ConFono");
        pos.conFax = rs.getInt("ConFax");
        pos.conColNItem = rs.getInt("ConColNItem");
        pos.conColCodigo = rs.getInt("ConColCodigo");
        pos.conColUnidad = rs.getInt("ConColUnidad");
        pos.usarCodsBarra = rs.getInt("usarCodsBarra");
        pos.usarCodsCli = rs.getInt("usarCodsCli");
        pos.textoAlPie = rs.getString("TextoAlPie");
        pos.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        pos.usarDiasValidez = rs.getInt("UsarDiasValidez");
        pos.vendedorAbajo = rs.getInt("VendedorAbajo");
        pos.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
        pos.conAceptacionCliente = rs.getInt("ConAceptacionCliente");
        pos.orientacionH = rs.getInt("OrientacionH");
        pos.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        pos.topeImpY = rs.getInt("topeImpY");
        pos.ahorrarLineas = rs.getInt("ahorrarLineas");
        pos.imgsAbajoDesc = rs.getInt("imgsAbajoDesc");
        pos.prefNumeroPD = rs.getString("prefNumeroPD");
        pos.porteX = rs.getInt("PorteX");
        pos.porteY = rs.getInt("PorteY");
        pos.ajusteX = rs.getInt("AjusteX");
        pos.ajusteY = rs.getInt("AjusteY");
        // The first result set is closed before the same Statement runs the second query. A
        // Statement keeps only one open result set at a time, and executing again would close it
        // anyway.
        rs.close();
        // ORDER BY Numero fixes the order in which footer items are added, and so the order they
        // keep in itemsPie.
        rs = statement.executeQuery("SELECT * FROM ItemPieCot ORDER BY Numero");
        while (rs.next()) {
            // Items are appended to the list held by the new object; with no ItemPieCot rows the
            // loop adds nothing.
            pos.itemsPie.add(new FooterItem(
                    rs.getString("Etiqueta"),
                    rs.getString("Contenido")
                    ));
        }
        // Closing the statement also closes the second result set.
        statement.close();
        return pos;
    }

}
