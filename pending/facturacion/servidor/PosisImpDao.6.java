package facturacion.servidor;

import facturacion.ent.ImpresionPosiciones;
import facturacion.ent.PrintLayout2;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

// Reads and writes the print-position layouts stored in PosisImpG and in the
// credit note table PosisImpNC, mapping database columns to their layout fields.
public class PosisImpDao {

  /**
   * Builds the general layout from the first row of PosisImpG plus the printer configuration. It
   * begins no transaction and checks no permission itself. It works on whatever connection
   * DbHelper.getConnection returns for the caller's session.
   */
  static PrintLayout2 loadPrintPositionsG(final DbSession dbSession)
    throws SQLException {
    Statement st =
      DbHelper.getConnection(dbSession).createStatement();
    ResultSet rs = st.executeQuery(
      "SELECT * FROM PosisImpG"
    );

    // The result of next() is not checked, because the layout is expected to be the single row of
    // PosisImpG. On an empty table the cursor stays before the first row, and the first getInt
    // call throws SQLException.
    rs.next();

    PrintLayout2 printPos =
      new PrintLayout2();

    // Loaded on the same session while rs is still open. printerConfig lives outside PosisImpG,
    // and savePrintPositionsG never writes it back.
    printPos.printerConfig =
      PrinterConfigDao.loadPrinterConfig(dbSession);

    // getInt yields 0 for a SQL NULL column, so an unset position reads as coordinate 0 rather
    // than failing. This holds for every int field below.
    printPos.kilosX =
      rs.getInt("kilosX");
    printPos.kilosY =
      rs.getInt("kilosY");
    printPos.kilos1X =
      rs.getInt("kilos1X");
    printPos.rayasOblicuas =
      rs.getInt("RayasOblicuas");
    printPos.finDescripcionesY =
      rs.getInt("FinDescripcionesY");
    printPos.emisionX =
      rs.getInt("EmisionX");
    printPos.emisionY =
      rs.getInt("EmisionY");

    printPos.diaX =
      rs.getInt("DiaX");
    printPos.diaY =
      rs.getInt("DiaY");
    printPos.mesX =
      rs.getInt("MesX");
    printPos.mesY =
      rs.getInt("MesY");
    printPos.mesEnPalX =
      rs.getInt("MesEnPalX");
    printPos.mesEnPalY =
      rs.getInt("MesEnPalY");
    printPos.anoX =
      rs.getInt("AnoX");
    printPos.anoY =
      rs.getInt("AnoY");
    printPos.anoSin200X =
      rs.getInt("AnoSin200X");
    printPos.anoSin200Y =
      rs.getInt("AnoSin200Y");
    printPos.anoSin20X =
      rs.getInt("AnoSin20X");
    printPos.anoSin20Y =
      rs.getInt("AnoSin20Y");

    printPos.nombreX =
      rs.getInt("NombreX");
    printPos.nombreY =
      rs.getInt("NombreY");
    printPos.rutX =
      rs.getInt("RutX");
    printPos.rutY =
      rs.getInt("RutY");
    printPos.direccionX =
      rs.getInt("DireccionX");
    printPos.direccionY =
      rs.getInt("DireccionY");
    printPos.comunaX =
      rs.getInt("ComunaX");
    printPos.comunaY =
      rs.getInt("ComunaY");
    printPos.ciudadX =
      rs.getInt("CiudadX");
    printPos.ciudadY =
      rs.getInt("CiudadY");
    printPos.ciudad2X =
      rs.getInt("Ciudad2X");
    printPos.ciudad2Y =
      rs.getInt("Ciudad2Y");
    printPos.fonoX =
      rs.getInt("FonoX");
    printPos.fonoY =
      rs.getInt("FonoY");
    printPos.faxX =
      rs.getInt("FaxX");
    printPos.faxY =
      rs.getInt("FaxY");
    printPos.celularX =
      rs.getInt("CelularX");
    printPos.celularY =
      rs.getInt("CelularY");

    printPos.giroX =
      rs.getInt("GiroX");
    printPos.giroY =
      rs.getInt("GiroY");

    printPos.nFacturaX =
      rs.getInt("NFacturaX");
    printPos.nFacturaY =
      rs.getInt("NFacturaY");

    printPos.guiaDespachoX =
      rs.getInt("GuiaDespachoX");
    printPos.guiaDespachoY =
      rs.getInt("GuiaDespachoY");

    printPos.ordenCompraX =
      rs.getInt("OrdenCompraX");
    printPos.ordenCompraY =
      rs.getInt("OrdenCompraY");
    printPos.condicionesPagoX =
      rs.getInt("CondicionesPagoX");
    printPos.condicionesPagoY =
      rs.getInt("CondicionesPagoY");
    printPos.subTotalX =
      rs.getInt("subTotalX");
    printPos.subTotalY =
      rs.getInt("subTotalY");
    printPos.netoX =
      rs.getInt("NetoX");
    printPos.netoY =
      rs.getInt("NetoY");
    printPos.ivaX =
      rs.getInt("IvaX");
    printPos.ivaY =
      rs.getInt("IvaY");
    printPos.totalX =
      rs.getInt("TotalX");
    printPos.totalY =
      rs.getInt("TotalY");
    printPos.totalPalabrasX =
      rs.getInt("TotalPalabrasX");
    printPos.totalPalabrasY =
      rs.getInt("TotalPalabrasY");
    printPos.totalPalabras2X =
      rs.getInt("TotalPalabras2X");
    printPos.totalPalabras2Y =
      rs.getInt("TotalPalabras2Y");
    printPos.totalPalabrasFinX =
      rs.getInt("TotalPalabrasFinX");
    printPos.palTotalExentoX =
      rs.getInt("PalTotalExentoX");
    printPos.palTotalExentoY =
      rs.getInt("PalTotalExentoY");
    printPos.exentoX =
      rs.getInt("ExentoX");
    printPos.exentoY =
      rs.getInt("ExentoY");
    printPos.ultTotalX =
      rs.getInt("UltTotalX");
    printPos.ultTotalY =
      rs.getInt("UltTotalY");
    printPos.valoresTotalesX =
      rs.getInt("ValoresTotalesX");
    printPos.distanciaTotales =
      rs.getInt("DistanciaTotales");

    printPos.nItemX =
      rs.getInt("NItemX");
    printPos.codigo1X =
      rs.getInt("Codigo1X");
    printPos.unidad1X =
      rs.getInt("Unidad1X");
    printPos.cantidad1X =
      rs.getInt("Cantidad1X");
    printPos.cantidad1Y =
      rs.getInt("Cantidad1Y");
    printPos.producto1X =
      rs.getInt("Producto1X");
    printPos.finDescripcionX =
      rs.getInt("FinDescripcionX");
    printPos.precio1X =
      rs.getInt("Precio1X");
    printPos.porcDescuento1X =
      rs.getInt("PorcDescuento1X");
    printPos.total1X =
      rs.getInt("Total1X");

    // This is the only non-integer value in the layout. getBigDecimal returns null for a NULL
    // column instead of 0, so this field can be null while the int fields fall back to 0.
    printPos.interlineadoDetalles =
      rs.getBigDecimal("interlineadoDetalles");

    printPos.atencionX =
      rs.getInt("AtencionX");
    printPos.atencionY =
      rs.getInt("AtencionY");
    printPos.despachoPorX =
      rs.getInt("DespachoPorX");
    printPos.despachoPorY =
      rs.getInt("DespachoPorY");
    printPos.vendedorX =
      rs.getInt("VendedorX");
    printPos.vendedorY =
      rs.getInt("VendedorY");
    printPos.cotizacionX =
      rs.getInt("CotizacionX");
    printPos.cotizacionY =
      rs.getInt("CotizacionY");
    printPos.comentarioX =
      rs.getInt("ComentarioX");
    printPos.comentarioY =
      rs.getInt("ComentarioY");
    printPos.vehiculoX =
      rs.getInt("vehiculoX");
    printPos.vehiculoY =
      rs.getInt("vehiculoY");
    printPos.choferX =
      rs.getInt("choferX");
    printPos.choferY =
      rs.getInt("choferY");
    printPos.palVehiculoX =
      rs.getInt("palVehiculoX");
    printPos.palVehiculoY =
      rs.getInt("palVehiculoY");
    printPos.palChoferX =
      rs.getInt("palChoferX");
    printPos.palChoferY =
      rs.getInt("palChoferY");
    printPos.palFirmaX =
      rs.getInt("palFirmaX");
    printPos.palFirmaY =
      rs.getInt("palFirmaY");
    printPos.medioTransporteX =
      rs.getInt("medioTransporteX");
    printPos.medioTransporteY =
      rs.getInt("medioTransporteY");
    printPos.nBultosX =
      rs.getInt("nBultosX");
    printPos.nBultosY =
      rs.getInt("nBultosY");
    printPos.palMedioTransporteX =
      rs.getInt("palMedioTransporteX");
    printPos.palMedioTransporteY =
      rs.getInt("palMedioTransporteY");
    printPos.palNBultosX =
      rs.getInt("palNBultosX");
    printPos.palNBultosY =
      rs.getInt("palNBultosY");
    printPos.emailX =
      rs.getInt("emailX");
    printPos.emailY =
      rs.getInt("emailY");
    printPos.rutRetiradorX =
      rs.getInt("rutRetiradorX");
    printPos.rutRetiradorY =
      rs.getInt("rutRetiradorY");
    printPos.nombreRetiradorX =
      rs.getInt("nombreRetiradorX");
    printPos.nombreRetiradorY =
      rs.getInt("nombreRetiradorY");
    printPos.usuarioX =
      rs.getInt("usuarioX");
    printPos.usuarioY =
      rs.getInt("usuarioY");
    printPos.registroX =
      rs.getInt("registroX");
    printPos.registroY =
      rs.getInt("registroY");
    printPos.palRutX =
      rs.getInt("palRutX");
    printPos.palFonoX =
      rs.getInt("palFonoX");
    printPos.palCiudadX =
      rs.getInt("palCiudadX");
    printPos.palCodigoX =
      rs.getInt("palCodigoX");
    printPos.palCodigoY =
      rs.getInt("palCodigoY");
    printPos.palDetalleX =
      rs.getInt("palDetalleX");
    printPos.palCantidadX =
      rs.getInt("palCantidadX");
    printPos.palPrecioUX =
      rs.getInt("palPrecioUX");
    printPos.palTotalUX =
      rs.getInt("palTotalUX");
    printPos.palNombreX =
      rs.getInt("palNombreX");
    printPos.palDireccionX =
      rs.getInt("palDireccionX");
    printPos.palComunaX =
      rs.getInt("palComunaX");
    printPos.palFaxX =
      rs.getInt("palFaxX");
    printPos.palGiroX =
      rs.getInt("palGiroX");
    printPos.palOrdenCompraX =
      rs.getInt("palOrdenCompraX");
    printPos.palVendedorX =
      rs.getInt("palVendedorX");
    printPos.palCondicionPagoX =
      rs.getInt("palCondicionPagoX");

    printPos.porteX =
      rs.getInt("PorteX");
    printPos.porteY =
      rs.getInt("PorteY");


    // Closing the statement also closes rs. This line is reached only when every read above
    // succeeded.
    st.close();

    return printPos;
  }

  /**
   * Writes every layout field back to PosisImpG in one UPDATE inside a write transaction.
   * printerConfig is not part of this statement.
   */
  public void savePrintPositionsG(final DbSession dbSession, final PrintLayout2 printPos)
    throws AppException {
    try {
      DbHelper.beginWrite(dbSession);
      // Checked after the write transaction begins and before validation. A caller without the
      // permission never reaches validate or the UPDATE.
      Permisos.check(dbSession, 0);

      // Runs before the statement is built, so a layout it rejects leaves the table untouched.
      printPos.validate();

      // This UPDATE has no WHERE clause, so it overwrites every row of PosisImpG. That matches the
      // loaders, which only ever read the first row. Values are concatenated as SQL literals. Ints
      // print as plain digits, and a null interlineadoDetalles becomes the word null, which the
      // database stores as NULL.
      DbHelper.executeUpdate(dbSession,
        "UPDATE PosisImpG SET " +
        "RayasOblicuas="
        + printPos.rayasOblicuas +
        ",FinDescripcionesY="
        + printPos.finDescripcionesY +
        ",kilosX="
        + printPos.kilosX +
        ",kilosY="
        + printPos.kilosY +
        ",kilos1X="
        + printPos.kilos1X +
        ",EmisionX="
        + printPos.emisionX +
        ",EmisionY="
        + printPos.emisionY +
        ",DiaX="
        + printPos.diaX +
        ",DiaY="
        + printPos.diaY +
        ",MesX="
        + printPos.mesX +
        ",MesY="
        + printPos.mesY +
        ",MesEnPalX="
        + printPos.mesEnPalX +
        ",MesEnPalY="
        + printPos.mesEnPalY +
        ",AnoX="
        + printPos.anoX +
        ",AnoY="
        + printPos.anoY +
        ",AnoSin200X="
        + printPos.anoSin200X +
        ",AnoSin200Y="
        + printPos.anoSin200Y +
        ",AnoSin20X="
        + printPos.anoSin20X +
        ",AnoSin20Y="
        + printPos.anoSin20Y +
        ",NombreX="
        + printPos.nombreX +
        ",NombreY="
        + printPos.nombreY +
        ",RutX="
        + printPos.rutX +
        ",RutY="
        + printPos.rutY +
        ",DireccionX="
        + printPos.direccionX +
        ",DireccionY="
        + printPos.direccionY +
        ",ComunaX="
        + printPos.comunaX +
        ",ComunaY="
        + printPos.comunaY +
        ",CiudadX="
        + printPos.ciudadX +
        ",CiudadY="
        + printPos.ciudadY +
        ",Ciudad2X="
        + printPos.ciudad2X +
        ",Ciudad2Y="
        + printPos.ciudad2Y +
        ",FonoX="
        + printPos.fonoX +
        ",FonoY="
        + printPos.fonoY +
        ",FaxX="
        + printPos.faxX +
        ",FaxY="
        + printPos.faxY +
        ",CelularX="
        + printPos.celularX +
        ",CelularY="
        + printPos.celularY +
        ",NFacturaX="
        + printPos.nFacturaX +
        ",NFacturaY="
        + printPos.nFacturaY +
        ",GiroX="
        + printPos.giroX +
        ",GiroY="
        + printPos.giroY +
        ",GuiaDespachoX="
        + printPos.guiaDespachoX +
        ",GuiaDespachoY="
        + printPos.guiaDespachoY +
        ",OrdenCompraX="
        + printPos.ordenCompraX +
        ",OrdenCompraY="
        + printPos.ordenCompraY +
        ",CondicionesPagoX="
        + printPos.condicionesPagoX +
        ",CondicionesPagoY="
        + printPos.condicionesPagoY +
        ",subTotalX="
        + printPos.subTotalX +
        ",subTotalY="
        + printPos.subTotalY +
        ",NetoX="
        + printPos.netoX +
        ",NetoY="
        + printPos.netoY +
        ",IvaX="
        + printPos.ivaX +
        ",IvaY="
        + printPos.ivaY +
        ",TotalX="
        + printPos.totalX +
        ",TotalY="
        + printPos.totalY +
        ",TotalPalabrasX="
        + printPos.totalPalabrasX +
        ",TotalPalabrasY="
        + printPos.totalPalabrasY +
        ",TotalPalabras2X="
        + printPos.totalPalabras2X +
        ",TotalPalabras2Y="
        + printPos.totalPalabras2Y +
        ",TotalPalabrasFinX="
        + printPos.totalPalabrasFinX +
        ",PalTotalExentoX="
        + printPos.palTotalExentoX +
        ",PalTotalExentoY="
        + printPos.palTotalExentoY +
        ",ExentoX="
        + printPos.exentoX +
        ",ExentoY="
        + printPos.exentoY +
        ",UltTotalX="
        + printPos.ultTotalX +
        ",UltTotalY="
        + printPos.ultTotalY +
        ",ValoresTotalesX="
        + printPos.valoresTotalesX +
        ",DistanciaTotales="
        + printPos.distanciaTotales +
        ",NItemX="
        + printPos.nItemX +
        ",Codigo1X="
        + printPos.codigo1X +
        ",Unidad1X="
        + printPos.unidad1X +
        ",Cantidad1X="
        + printPos.cantidad1X +
        ",Cantidad1Y="
        + printPos.cantidad1Y +
        ",Producto1X="
        + printPos.producto1X +
        ",FinDescripcionX="
        + printPos.finDescripcionX +
        ",Precio1X="
        + printPos.precio1X +
        ",PorcDescuento1X="
        + printPos.porcDescuento1X +
        ",Total1X="
        + printPos.total1X +
        ",interlineadoDetalles="
        + printPos.interlineadoDetalles +
        ",AtencionX="
        + printPos.atencionX +
        ",AtencionY="
        + printPos.atencionY +
        ",DespachoPorX="
        + printPos.despachoPorX +
        ",DespachoPorY="
        + printPos.despachoPorY +
        ",VendedorX="
        + printPos.vendedorX +
        ",VendedorY="
        + printPos.vendedorY +
        ",CotizacionX="
        + printPos.cotizacionX +
        ",CotizacionY="
        + printPos.cotizacionY +
        ",ComentarioX="
        + printPos.comentarioX +
        ",ComentarioY="
        + printPos.comentarioY +
        ",VehiculoX="
        + printPos.vehiculoX +
        ",VehiculoY="
        + printPos.vehiculoY +
        ",ChoferX="
        + printPos.choferX +
        ",ChoferY="
        + printPos.choferY +
        ",PalVehiculoX="
        + printPos.palVehiculoX +
        ",PalVehiculoY="
        + printPos.palVehiculoY +
        ",PalChoferX="
        + printPos.palChoferX +
        ",PalChoferY="
        + printPos.palChoferY +
        ",PalFirmaX="
        + printPos.palFirmaX +
        ",PalFirmaY="
        + printPos.palFirmaY +
        ", " +
        "medioTransporteX="
        + printPos.medioTransporteX +
        ", " +
        "medioTransporteY="
        + printPos.medioTransporteY + ", " +
        "nBultosX="
        + printPos.nBultosX + ", " +
        "nBultosY="
        + printPos.nBultosY + ", " +
        "palMedioTransporteX="
        + printPos.palMedioTransporteX + ", " +
        "palMedioTransporteY="
        + printPos.palMedioTransporteY + ", " +
        "palNBultosX="
        + printPos.palNBultosX + ", " +
        "palNBultosY="
        + printPos.palNBultosY + " " +
        ",emailX=" + printPos.emailX +
        ",emailY=" + printPos.emailY +
        ",rutRetiradorX=" + printPos.rutRetiradorX +
        ",rutRetiradorY=" + printPos.rutRetiradorY +
        ",nombreRetiradorX=" + printPos.nombreRetiradorX +
        ",nombreRetiradorY=" + printPos.nombreRetiradorY +
        ",registroX=" + printPos.registroX +
        ",registroY=" + printPos.registroY +
        ",usuarioX=" + printPos.usuarioX +
        ",usuarioY=" + printPos.usuarioY +
        ",palRutX=" + printPos.palRutX +
        ",palFonoX=" + printPos.palFonoX +
        ",palCiudadX=" + printPos.palCiudadX +
        ",palCodigoX=" + printPos.palCodigoX +
        ",palCodigoY=" + printPos.palCodigoY +
        ",palDetalleX=" + printPos.palDetalleX +
        ",palCantidadX=" + printPos.palCantidadX +
        ",palPrecioUX=" + printPos.palPrecioUX +
        ",palTotalUX=" + printPos.palTotalUX +
        ",palNombreX=" + printPos.palNombreX +
        ",palDireccionX=" + printPos.palDireccionX +
        ",palComunaX=" + printPos.palComunaX +
        ",palFaxX=" + printPos.palFaxX +
        ",palGiroX=" + printPos.palGiroX +
        ",palOrdenCompraX=" + printPos.palOrdenCompraX +
        ",palVendedorX=" + printPos.palVendedorX +
        ",palCondicionPagoX=" + printPos.palCondicionPagoX +
        ",PorteX=" + printPos.porteX +
        ",PorteY=" + printPos.porteY
      );

      // Reached only after the UPDATE returns. Any earlier exception skips this and goes to
      // wrapError.
      DbHelper.finish(dbSession);
    } catch (Exception e) {
      // Every failure leaves the method as the AppException returned by DbHelper.wrapError, which
      // receives the session. That includes a permission refusal, a validate rejection and an SQL
      // error.
      throw DbHelper.wrapError(dbSession, e);
    }
  }

  /**
   * This is the public entry for the credit note layout. It opens a read transaction and checks
   * permission around readPrintPositionsNC, which does neither itself.
   */
  public ImpresionPosiciones loadPrintPositionsNC(final DbSession dbSession)
    throws AppException {
    try {
      DbHelper.beginRead(dbSession);
      Permisos.check(dbSession, 0);

      ImpresionPosiciones ret =
        readPrintPositionsNC(dbSession);

      // Runs only after every column was read, so a failed read goes straight to wrapError without
      // finishing the session here.
      DbHelper.finish(dbSession);

      return ret;
    } catch (Exception e) {
      throw DbHelper.wrapError(dbSession, e);
    }
  }

  /**
   * This has the same shape as loadPrintPositionsG but reads PosisImpNC. It adds Vencimiento,
   * PorcIva, Descuento, PalDescuento, TextoCorreccion, palFechaVencimiento and ImprimirSon. It
   * lacks the kilos, MesEnPal, GuiaDespacho, Cotizacion, vehiculo, chofer, palFirma,
   * medioTransporte, nBultos and registro columns. Like the G reader, it opens no transaction and
   * checks no permission.
   */
  static ImpresionPosiciones readPrintPositionsNC(final DbSession dbSession)
    throws SQLException {
    Statement st =
      DbHelper.getConnection(dbSession).createStatement();
    ResultSet rs = st.executeQuery(
      "SELECT * FROM PosisImpNC"
    );

    // The same single-row rule applies as for PosisImpG. Because next() is unchecked, an empty
    // PosisImpNC makes the first getInt below throw SQLException.
    rs.next();

    ImpresionPosiciones printPos =
      new ImpresionPosiciones();
    // Both loaders fetch the same printer configuration, so the G and NC layouts always share it.
    printPos.printerConfig = PrinterConfigDao.loadPrinterConfig(dbSession);
    printPos.rayasOblicuas =
      rs.getInt("RayasOblicuas");
    printPos.finDescripcionesY =
      rs.getInt("FinDescripcionesY");
    printPos.emisionX =
      rs.getInt("EmisionX");
    printPos.emisionY =
      rs.getInt("EmisionY");
    printPos.diaX =
      rs.getInt("DiaX");
    printPos.diaY =
      rs.getInt("DiaY");
    printPos.mesX =
      rs.getInt("MesX");
    printPos.mesY =
      rs.getInt("MesY");
    printPos.anoX =
      rs.getInt("AnoX");
    printPos.anoY =
      rs.getInt("AnoY");
    printPos.anoSin200X =
      rs.getInt("AnoSin200X");
    printPos.anoSin200Y =
      rs.getInt("AnoSin200Y");
    printPos.anoSin20X =
      rs.getInt("AnoSin20X");
    printPos.anoSin20Y =
      rs.getInt("AnoSin20Y");
    printPos.vencimientoX =
      rs.getInt("VencimientoX");
    printPos.vencimientoY =
      rs.getInt("VencimientoY");
    printPos.nombreX =
      rs.getInt("NombreX");
    printPos.nombreY =
      rs.getInt("NombreY");
    printPos.rutX =
      rs.getInt("RutX");
    printPos.rutY =
      rs.getInt("RutY");
    printPos.direccionX =
      rs.getInt("DireccionX");
    printPos.direccionY =
      rs.getInt("DireccionY");
    printPos.comunaX =
      rs.getInt("ComunaX");
    printPos.comunaY =
      rs.getInt("ComunaY");
    printPos.ciudadX =
      rs.getInt("CiudadX");
    printPos.ciudadY =
      rs.getInt("CiudadY");
    printPos.ciudad2X =
      rs.getInt("Ciudad2X");
    printPos.ciudad2Y =
      rs.getInt("Ciudad2Y");
    printPos.fonoX =
      rs.getInt("FonoX");
    printPos.fonoY =
      rs.getInt("FonoY");
    printPos.faxX =
      rs.getInt("FaxX");
    printPos.faxY =
      rs.getInt("FaxY");
    printPos.celularX =
      rs.getInt("CelularX");
    printPos.celularY =
      rs.getInt("CelularY");
    printPos.giroX =
      rs.getInt("GiroX");
    printPos.giroY =
      rs.getInt("GiroY");

    printPos.nFacturaX =
      rs.getInt("NFacturaX");
    printPos.nFacturaY =
      rs.getInt("NFacturaY");

    printPos.ordenCompraX =
      rs.getInt("OrdenCompraX");
    printPos.ordenCompraY =
      rs.getInt("OrdenCompraY");
    printPos.condicionesPagoX =
      rs.getInt("CondicionesPagoX");
    printPos.condicionesPagoY =
      rs.getInt("CondicionesPagoY");
    printPos.subTotalX =
      rs.getInt("subTotalX");
    printPos.subTotalY =
      rs.getInt("subTotalY");
    printPos.netoX =
      rs.getInt("NetoX");
    printPos.netoY =
      rs.getInt("NetoY");
    printPos.ivaX =
      rs.getInt("IvaX");
    printPos.ivaY =
      rs.getInt("IvaY");
    printPos.porcIvaX =
      rs.getInt("PorcIvaX");
    printPos.porcIvaY =
      rs.getInt("PorcIvaY");
    printPos.totalX =
      rs.getInt("TotalX");
    printPos.totalY =
      rs.getInt("TotalY");
    printPos.totalPalabrasX =
      rs.getInt("TotalPalabrasX");
    printPos.totalPalabrasY =
      rs.getInt("TotalPalabrasY");
    printPos.totalPalabras2X =
      rs.getInt("TotalPalabras2X");
    printPos.totalPalabras2Y =
      rs.getInt("TotalPalabras2Y");
    printPos.totalPalabrasFinX =
      rs.getInt("TotalPalabrasFinX");
    printPos.palDescuentoX =
      rs.getInt("PalDescuentoX");
    printPos.palDescuentoY =
      rs.getInt("PalDescuentoY");
    printPos.descuentoX =
      rs.getInt("DescuentoX");
    printPos.descuentoY =
      rs.getInt("DescuentoY");
    printPos.palTotalExentoX =
      rs.getInt("PalTotalExentoX");
    printPos.palTotalExentoY =
      rs.getInt("PalTotalExentoY");
    printPos.exentoX =
      rs.getInt("ExentoX");
    printPos.exentoY =
      rs.getInt("ExentoY");
    printPos.ultTotalX =
      rs.getInt("UltTotalX");
    printPos.ultTotalY =
      rs.getInt("UltTotalY");
    printPos.valoresTotalesX =
      rs.getInt("ValoresTotalesX");
    printPos.distanciaTotales =
      rs.getInt("DistanciaTotales");

    printPos.nItemX =
      rs.getInt("NItemX");
    printPos.codigo1X =
      rs.getInt("Codigo1X");
    printPos.unidad1X =
      rs.getInt("Unidad1X");
    printPos.cantidad1X =
      rs.getInt("Cantidad1X");
    printPos.cantidad1Y =
      rs.getInt("Cantidad1Y");
    printPos.producto1X =
      rs.getInt("Producto1X");
    printPos.finDescripcionX =
      rs.getInt("FinDescripcionX");
    printPos.precio1X =
      rs.getInt("Precio1X");
    printPos.porcDescuento1X =
      rs.getInt("PorcDescuento1X");
    printPos.total1X =
      rs.getInt("Total1X");


    // As in the G layout, this can be null when the column is NULL, unlike the int fields around
    // it.
    printPos.interlineadoDetalles =
      rs.getBigDecimal("interlineadoDetalles");

    printPos.atencionX =
      rs.getInt("AtencionX");
    printPos.atencionY =
      rs.getInt("AtencionY");
    printPos.despachoPorX =
      rs.getInt("DespachoPorX");
    printPos.despachoPorY =
      rs.getInt("DespachoPorY");
    printPos.vendedorX =
      rs.getInt("VendedorX");
    printPos.vendedorY =
      rs.getInt("VendedorY");
    printPos.comentarioX =
      rs.getInt("ComentarioX");
    printPos.comentarioY =
      rs.getInt("ComentarioY");
    printPos.textoCorreccionX =
      rs.getInt("TextoCorreccionX");
    printPos.textoCorreccionY =
      rs.getInt("TextoCorreccionY");
    printPos.textoCorreccionFinX =
      rs.getInt("TextoCorreccionFinX");

    printPos.emailX =
      rs.getInt("emailX");
    printPos.emailY =
      rs.getInt("emailY");
    printPos.rutRetiradorX =
      rs.getInt("rutRetiradorX");
    printPos.rutRetiradorY =
      rs.getInt("rutRetiradorY");
    printPos.nombreRetiradorX =
      rs.getInt("nombreRetiradorX");
    printPos.nombreRetiradorY =
      rs.getInt("nombreRetiradorY");

    printPos.usuarioX =
      rs.getInt("usuarioX");
    printPos.usuarioY =
      rs.getInt("usuarioY");

    printPos.palRutX =
      rs.getInt("palRutX");
    printPos.palFonoX =
      rs.getInt("palFonoX");
    printPos.palCiudadX =
      rs.getInt("palCiudadX");
    printPos.palCodigoX =
      rs.getInt("palCodigoX");
    printPos.palCodigoY =
      rs.getInt("palCodigoY");
    printPos.palDetalleX =
      rs.getInt("palDetalleX");
    printPos.palCantidadX =
      rs.getInt("palCantidadX");
    printPos.palPrecioUX =
      rs.getInt("palPrecioUX");
    printPos.palTotalUX =
      rs.getInt("palTotalUX");
    printPos.palNombreX =
      rs.getInt("palNombreX");
    printPos.palDireccionX =
      rs.getInt("palDireccionX");
    printPos.palComunaX =
      rs.getInt("palComunaX");
    printPos.palFaxX =
      rs.getInt("palFaxX");
    printPos.palGiroX =
      rs.getInt("palGiroX");
    printPos.palOrdenCompraX =
      rs.getInt("palOrdenCompraX");
    printPos.palFechaVencimientoX =
      rs.getInt("palFechaVencimientoX");
    printPos.palVendedorX =
      rs.getInt("palVendedorX");
    printPos.palCondicionPagoX =
      rs.getInt("palCondicionPagoX");

    // Read as an int like the coordinates, so a NULL column gives 0.
    printPos.imprimirSon =
      rs.getInt("ImprimirSon");

    printPos.porteX =
      rs.getInt("PorteX");
    printPos.porteY =
      rs.getInt("PorteY");

    // Also closes rs, and is reached only when every read above succeeded.
    st.close();

    return printPos;
  }
}
