package facturacion.servidor;

import facturacion.ent.PrintLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.DbHelper;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * Acceso a datos de las posiciones de impresion de la factura preimpresa
 * (tabla PosisImpF).
 */
public class PosisImpDao {

    /**
     * Lee el registro de PosisImpF y lo devuelve como PrintLayout.
     * El statement no se cierra si la lectura falla.
     */
    static PrintLayout readPosisImp(reutil.DbSession session) throws SQLException {
        // Unlike the public methods, this neither calls beginQuery nor Permisos.verificar. It uses
        // the session's connection as it stands.
        Statement myStatement  = DbHelper.getConnection(session).createStatement();
        // SELECT * is safe for column order only because every value is read by name below. Adding
        // columns needs no change here; removing one that is still read fails at its getter.
        String QueryString = "SELECT * FROM PosisImpF";
        ResultSet rs=null;
        rs = myStatement.executeQuery(QueryString);
        // Only the first row returned is read, so PosisImpF is expected to hold a single row. The
        // boolean from next() is not checked; with an empty table the first getter below throws
        // SQLException because there is no current row.
        rs.next();

        PrintLayout posisImp = new PrintLayout();
        // This value is not a PosisImpF column. It is loaded through the same session while rs is
        // still open, before any column is read.
        posisImp.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas(session);

        // getInt returns 0 for SQL NULL, so a NULL position in the table reads as 0. Saving then
        // writes 0 back, not NULL. Columns are looked up by label, which JDBC matches
        // case-insensitively, so the mixed casing here does not matter. A renamed or dropped
        // column makes its getter throw.
        posisImp.kilosX	= rs.getInt("kilosX");
        posisImp.kilosY	= rs.getInt("kilosY");
        posisImp.kilos1X	= rs.getInt("kilos1X");

        posisImp.rayasOblicuas	= rs.getInt("RayasOblicuas");
        posisImp.finDescripcionesY	= rs.getInt("FinDescripcionesY");
        posisImp.emisionX	= rs.getInt("EmisionX");
        posisImp.emisionY	= rs.getInt("EmisionY");
        posisImp.diaX	= rs.getInt("DiaX");
        posisImp.diaY	= rs.getInt("DiaY");
        posisImp.mesX	= rs.getInt("MesX");
        posisImp.mesY	= rs.getInt("MesY");
        posisImp.mesEnPalX	= rs.getInt("MesEnPalX");
        posisImp.mesEnPalY	= rs.getInt("MesEnPalY");
        posisImp.anoX	= rs.getInt("AnoX");
        posisImp.anoY	= rs.getInt("AnoY");
        posisImp.anoSin200X	= rs.getInt("AnoSin200X");
        posisImp.anoSin200Y	= rs.getInt("AnoSin200Y");
        posisImp.anoSin20X	= rs.getInt("AnoSin20X");
        posisImp.anoSin20Y	= rs.getInt("AnoSin20Y");
        posisImp.vencimientoX	= rs.getInt("VencimientoX");
        posisImp.vencimientoY	= rs.getInt("VencimientoY");
        posisImp.nombreX	= rs.getInt("NombreX");
        posisImp.nombreY	= rs.getInt("NombreY");
        posisImp.rutX	= rs.getInt("RutX");
        posisImp.rutY	= rs.getInt("RutY");
        posisImp.direccionX	= rs.getInt("DireccionX");
        posisImp.direccionY	= rs.getInt("DireccionY");
        posisImp.comunaX	= rs.getInt("ComunaX");
        posisImp.comunaY	= rs.getInt("ComunaY");
        posisImp.ciudadX	= rs.getInt("CiudadX");
        posisImp.ciudadY	= rs.getInt("CiudadY");
        posisImp.ciudad2X	= rs.getInt("Ciudad2X");
        posisImp.ciudad2Y	= rs.getInt("Ciudad2Y");
        posisImp.fonoX	= rs.getInt("FonoX");
        posisImp.fonoY	= rs.getInt("FonoY");
        posisImp.faxX	= rs.getInt("FaxX");
        posisImp.faxY	= rs.getInt("FaxY");
        posisImp.celularX	= rs.getInt("CelularX");
        posisImp.celularY	= rs.getInt("CelularY");
        posisImp.giroX	= rs.getInt("GiroX");
        posisImp.giroY	= rs.getInt("GiroY");

        posisImp.nFacturaX	= rs.getInt("NFacturaX");
        posisImp.nFacturaY	= rs.getInt("NFacturaY");
        posisImp.guiaDespachoX	= rs.getInt("GuiaDespachoX");
        posisImp.guiaDespachoY	= rs.getInt("GuiaDespachoY");
        posisImp.guiaDespachoFinX	= rs.getInt("GuiaDespachoFinX");
        posisImp.palSegunGuiasX	= rs.getInt("palSegunGuiasX");
        posisImp.palSegunGuiasY	= rs.getInt("palSegunGuiasY");
        posisImp.ordenCompraX	= rs.getInt("OrdenCompraX");
        posisImp.ordenCompraY	= rs.getInt("OrdenCompraY");
        posisImp.condicionesPagoX	= rs.getInt("CondicionesPagoX");
        posisImp.condicionesPagoY	= rs.getInt("CondicionesPagoY");

        posisImp.subTotalX	= rs.getInt("subTotalX");
        posisImp.subTotalY	= rs.getInt("subTotalY");
        posisImp.netoX	= rs.getInt("NetoX");
        posisImp.netoY	= rs.getInt("NetoY");
        posisImp.ivaX	= rs.getInt("IvaX");
        posisImp.ivaY	= rs.getInt("IvaY");
        posisImp.porcIvaX	= rs.getInt("PorcIvaX");
        posisImp.porcIvaY	= rs.getInt("PorcIvaY");
        posisImp.totalX	= rs.getInt("TotalX");
        posisImp.totalY	= rs.getInt("TotalY");
        posisImp.palNetoX	= rs.getInt("palNetoX");
        posisImp.palIvaX = rs.getInt("palIvaX");
        posisImp.palTotalX = rs.getInt("palTotalX");

        posisImp.totalPalabrasX	= rs.getInt("TotalPalabrasX");
        posisImp.totalPalabrasY	= rs.getInt("TotalPalabrasY");
        posisImp.totalPalabras2X	= rs.getInt("TotalPalabras2X");
        posisImp.totalPalabras2Y 	= rs.getInt("TotalPalabras2Y");
        posisImp.totalPalabrasFinX 	= rs.getInt("TotalPalabrasFinX");

        posisImp.palDescuentoX 	= rs.getInt("PalDescuentoX");
        posisImp.palDescuentoY 	= rs.getInt("PalDescuentoY");
        posisImp.descuentoX 	= rs.getInt("DescuentoX");
        posisImp.descuentoY 	= rs.getInt("DescuentoY");
        posisImp.palTotalExentoX 	= rs.getInt("PalTotalExentoX");
        posisImp.palTotalExentoY	= rs.getInt("PalTotalExentoY");
        posisImp.exentoX 	= rs.getInt("ExentoX");
        posisImp.exentoY 	= rs.getInt("ExentoY");
        posisImp.ultTotalX 	= rs.getInt("UltTotalX");
        posisImp.ultTotalY 	= rs.getInt("UltTotalY");
        posisImp.valoresTotalesX 	= rs.getInt("ValoresTotalesX");
        posisImp.distanciaTotales 	= rs.getInt("DistanciaTotales");

        // Columnas del detalle
        posisImp.nItemX	 = rs.getInt("NItemX");
        // Detail positions are mostly X-only. Cantidad1 is the only detail field with its own Y.
        posisImp.codigo1X	 = rs.getInt("Codigo1X");
        posisImp.unidad1X	 = rs.getInt("Unidad1X");
        posisImp.cantidad1X	 = rs.getInt("Cantidad1X");
        posisImp.cantidad1Y	 = rs.getInt("Cantidad1Y");
        posisImp.producto1X	 = rs.getInt("Producto1X");
        posisImp.finDescripcionX	 = rs.getInt("FinDescripcionX");
        posisImp.precio1X	 = rs.getInt("Precio1X");
        posisImp.porcDescuento1X	 = rs.getInt("PorcDescuento1X");
        posisImp.totalNEX1X	 = rs.getInt("totalNEX1X");
        posisImp.totalBruto1X	 = rs.getInt("totalBruto1X");
        posisImp.iva1X	 = rs.getInt("iva1X");
        posisImp.total1X	 = rs.getInt("Total1X");
        // This is the only column read as BigDecimal, and it becomes null on SQL NULL rather than
        // 0.
        posisImp.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");

        posisImp.atencionX = rs.getInt("AtencionX");
        posisImp.atencionY = rs.getInt("AtencionY");
        posisImp.despachoPorX = rs.getInt("DespachoPorX");
        posisImp.despachoPorY = rs.getInt("DespachoPorY");
        posisImp.vendedorX = rs.getInt("VendedorX");
        posisImp.vendedorY = rs.getInt("VendedorY");
        posisImp.celVendedorX = rs.getInt("celVendedorX");
        posisImp.celVendedorY = rs.getInt("celVendedorY");
        posisImp.cotizacionX = rs.getInt("CotizacionX");
        posisImp.cotizacionY = rs.getInt("CotizacionY");
        posisImp.comentarioX = rs.getInt("ComentarioX");
        posisImp.comentarioY = rs.getInt("ComentarioY");
        posisImp.emailX = rs.getInt("emailX");
        posisImp.emailY = rs.getInt("emailY");
        posisImp.rutRetiradorX = rs.getInt("rutRetiradorX");
        posisImp.rutRetiradorY = rs.getInt("rutRetiradorY");
        posisImp.nombreRetiradorX = rs.getInt("nombreRetiradorX");
        posisImp.nombreRetiradorY = rs.getInt("nombreRetiradorY");

        posisImp.usuarioX = rs.getInt("usuarioX");
        posisImp.usuarioY = rs.getInt("usuarioY");
        posisImp.registroX = rs.getInt("registroX");
        posisImp.registroY = rs.getInt("registroY");
        posisImp.palRutX = rs.getInt("palRutX");
        posisImp.palFonoX = rs.getInt("palFonoX");
        posisImp.palCiudadX = rs.getInt("palCiudadX");
        posisImp.palCodigoX = rs.getInt("palCodigoX");
        posisImp.palCodigoY = rs.getInt("palCodigoY");
        posisImp.palDetalleX = rs.getInt("palDetalleX");
        posisImp.palCantidadX = rs.getInt("palCantidadX");
        posisImp.palPrecioUX = rs.getInt("palPrecioUX");

        posisImp.palTotalUX = rs.getInt("palTotalUX");
        posisImp.palNombreX = rs.getInt("palNombreX");
        posisImp.palDireccionX = rs.getInt("palDireccionX");
        posisImp.palComunaX = rs.getInt("palComunaX");
        posisImp.palFaxX = rs.getInt("palFaxX");
        posisImp.palGiroX = rs.getInt("palGiroX");
        posisImp.palOrdenCompraX = rs.getInt("palOrdenCompraX");
        posisImp.palGuiaDespachoX = rs.getInt("palGuiaDespachoX");
        posisImp.palFechaVencimientoX = rs.getInt("palFechaVencimientoX");
        posisImp.palVendedorX = rs.getInt("palVendedorX");
        posisImp.palCondicionPagoX = rs.getInt("palCondicionPagoX");

        // Impuestos adicionales
        posisImp.idImpAdic1= rs.getInt("idImpAdic1");
        posisImp.idImpAdic2= rs.getInt("idImpAdic2");
        posisImp.idImpAdic3= rs.getInt("idImpAdic3");

        // Tax percentage positions are stored as X/Y pairs like the other fields. montoOtroImpAdic
        // also comes as a pair, read separately below.
        posisImp.porcImpAdic1X=rs.getInt("porcImpAdic1X");
        posisImp.porcImpAdic1Y=rs.getInt("porcImpAdic1Y");
        posisImp.porcImpAdic2X=rs.getInt("porcImpAdic2X");
        posisImp.porcImpAdic2Y=rs.getInt("porcImpAdic2Y");
        posisImp.porcImpAdic3X=rs.getInt("porcImpAdic3X");
        posisImp.porcImpAdic3Y=rs.getInt("porcImpAdic3Y");
        posisImp.porcOtroImpAdicX=rs.getInt("porcOtroImpAdicX");
        posisImp.porcOtroImpAdicY=rs.getInt("porcOtroImpAdicY");

        posisImp.montoImpAdic1X=rs.getInt("montoImpAdic1X");
        posisImp.montoImpAdic1Y=rs.getInt("montoImpAdic1Y");

        posisImp.montoImpAdic2X=rs.getInt("montoImpAdic2X");
        posisImp.montoImpAdic2Y=rs.getInt("montoImpAdic2Y");

        posisImp.montoImpAdic3X=rs.getInt("montoImpAdic3X");
        posisImp.montoImpAdic3Y=rs.getInt("montoImpAdic3Y");

        posisImp.montoOtroImpAdicX=rs.getInt("montoOtroImpAdicX");

        posisImp.montoOtroImpAdicY=rs.getInt("montoOtroImpAdicY");

        // Lineas Extra
        posisImp.lineaExtra1 = rs.getString("lineaExtra1");
        posisImp.lineaExtra1X = rs.getInt("lineaExtra1X") ;
        posisImp.lineaExtra1Y = rs.getInt("lineaExtra1Y") ;

        posisImp.lineaExtra2 = rs.getString("lineaExtra2");
        posisImp.lineaExtra2X = rs.getInt("lineaExtra2X") ;
        posisImp.lineaExtra2Y = rs.getInt("lineaExtra2Y") ;

        posisImp.lineaExtra3 = rs.getString("lineaExtra3");
        posisImp.lineaExtra3X = rs.getInt("lineaExtra3X") ;
        posisImp.lineaExtra3Y = rs.getInt("lineaExtra3Y") ;

        posisImp.imprimirSon = rs.getInt("ImprimirSon");
        posisImp.porteX = rs.getInt("PorteX");
        posisImp.porteY = rs.getInt("PorteY");
        // Closing the statement also closes rs. This line is reached only when every getter
        // succeeded.
        myStatement.close();
        return posisImp;
	}

	/* Metodo que valida y guarda el registro PosisImpF
	 */	
	public void savePosisImp(reutil.DbSession session, PrintLayout posisImp) throws reutil.AppException
	{
		try{
			DbHelper.beginUpdate(session);
			// The permission check runs after beginUpdate. A refusal goes to the catch block, and
			// finish is then never reached.
			Permisos.verificar(session,0);
            
			// Validation runs before any SQL is built. If validar throws, no UPDATE is executed
			// and the exception goes through toAppException like any other.
			posisImp.validar();
			
			// Numeric fields are appended unquoted as their decimal text. Only the three
			// lineaExtra texts are quoted, and they have their single quotes doubled.
			StringBuffer SQLQuery= new StringBuffer();
            // The UPDATE has no WHERE clause, so every row in PosisImpF receives these values.
            // This matches the single-row read in readPosisImp.
            SQLQuery.append("UPDATE PosisImpF SET ");

            // This first assignment has no leading comma; every later fragment starts with one. A
            // new column must keep that pattern, or the SET list gets a doubled or missing
            // separator.
            SQLQuery.append("RayasOblicuas=").append(posisImp.rayasOblicuas);
            SQLQuery.append(",FinDescripcionesY=").append(posisImp.finDescripcionesY);

            SQLQuery.append(",kilosX=").append(posisImp.kilosX);
            SQLQuery.append(",kilosY=").append(posisImp.kilosY);
            SQLQuery.append(",kilos1X=").append(posisImp.kilos1X);

            SQLQuery.append(",EmisionX=").append(posisImp.emisionX);
            SQLQuery.append(",EmisionY=").append(posisImp.emisionY);
            SQLQuery.append(",DiaX=").append(posisImp.diaX);
            SQLQuery.append(",DiaY=").append(posisImp.diaY);
            SQLQuery.append(",MesX=").append(posisImp.mesX);
            SQLQuery.append(",MesY=").append(posisImp.mesY);
            SQLQuery.append(",MesEnPalX=").append(posisImp.mesEnPalX);
            SQLQuery.append(",MesEnPalY=").append(posisImp.mesEnPalY);
            SQLQuery.append(",AnoX=").append(posisImp.anoX);
            SQLQuery.append(",AnoY=").append(posisImp.anoY);
            SQLQuery.append(",AnoSin200X=").append(posisImp.anoSin200X);
            SQLQuery.append(",AnoSin200Y=").append(posisImp.anoSin200Y);
            SQLQuery.append(",AnoSin20X=").append(posisImp.anoSin20X);
            SQLQuery.append(",AnoSin20Y=").append(posisImp.anoSin20Y);
            SQLQuery.append(",VencimientoX=").append(posisImp.vencimientoX);
            SQLQuery.append(",VencimientoY=").append(posisImp.vencimientoY);
            SQLQuery.append(",NombreX=").append(posisImp.nombreX);
            SQLQuery.append(",NombreY=").append(posisImp.nombreY);
            SQLQuery.append(",RutX=").append(posisImp.rutX);
            SQLQuery.append(",RutY=").append(posisImp.rutY);
            SQLQuery.append(",DireccionX=").append(posisImp.direccionX);
            SQLQuery.append(",DireccionY=").append(posisImp.direccionY);
            SQLQuery.append(",ComunaX=").append(posisImp.comunaX);
            SQLQuery.append(",ComunaY=").append(posisImp.comunaY);
            SQLQuery.append(",CiudadX=").append(posisImp.ciudadX);
            SQLQuery.append(",CiudadY=").append(posisImp.ciudadY);
            SQLQuery.append(",Ciudad2X=").append(posisImp.ciudad2X);
            SQLQuery.append(",Ciudad2Y=").append(posisImp.ciudad2Y);
            SQLQuery.append(",FonoX=").append(posisImp.fonoX);
            SQLQuery.append(",FonoY=").append(posisImp.fonoY);
            SQLQuery.append(",FaxX=").append(posisImp.faxX);
            SQLQuery.append(",FaxY=").append(posisImp.faxY);
            SQLQuery.append(",CelularX=").append(posisImp.celularX);
            SQLQuery.append(",CelularY=").append(posisImp.celularY);
            SQLQuery.append(",NFacturaX=").append(posisImp.nFacturaX);
            SQLQuery.append(",NFacturaY=").append(posisImp.nFacturaY);
            SQLQuery.append(",GiroX=").append(posisImp.giroX);
            SQLQuery.append(",GiroY=").append(posisImp.giroY);
            SQLQuery.append(",GuiaDespachoX=").append(posisImp.guiaDespachoX);
            SQLQuery.append(",GuiaDespachoY=").append(posisImp.guiaDespachoY);
            SQLQuery.append(",GuiaDespachoFinX=").append(posisImp.guiaDespachoFinX);
            SQLQuery.append(",palSegunGuiasX=").append(posisImp.palSegunGuiasX);
            SQLQuery.append(",palSegunGuiasY=").append(posisImp.palSegunGuiasY);
            SQLQuery.append(",OrdenCompraX=").append(posisImp.ordenCompraX);
            SQLQuery.append(",OrdenCompraY=").append(posisImp.ordenCompraY);
            SQLQuery.append(",CondicionesPagoX=").append(posisImp.condicionesPagoX);
            SQLQuery.append(",CondicionesPagoY=").append(posisImp.condicionesPagoY);
            SQLQuery.append(",subTotalX=").append(posisImp.subTotalX);
            SQLQuery.append(",subTotalY=").append(posisImp.subTotalY);
            SQLQuery.append(",NetoX=").append(posisImp.netoX);
            SQLQuery.append(",NetoY=").append(posisImp.netoY);
            SQLQuery.append(",IvaX=").append(posisImp.ivaX);
            SQLQuery.append(",IvaY=").append(posisImp.ivaY);
            SQLQuery.append(",PorcIvaX=").append(posisImp.porcIvaX);
            SQLQuery.append(",PorcIvaY=").append(posisImp.porcIvaY);
            SQLQuery.append(",TotalX=").append(posisImp.totalX);
            SQLQuery.append(",TotalY=").append(posisImp.totalY);
            SQLQuery.append(",palNetoX=").append(posisImp.palNetoX);
            SQLQuery.append(",palIvaX=").append(posisImp.palIvaX);
            SQLQuery.append(",palTotalX=").append(posisImp.palTotalX);

            SQLQuery.append(",TotalPalabrasX=").append(posisImp.totalPalabrasX);
            SQLQuery.append(",TotalPalabrasY=").append(posisImp.totalPalabrasY);
            SQLQuery.append(",TotalPalabras2X=").append(posisImp.totalPalabras2X);
            SQLQuery.append(",TotalPalabras2Y=").append(posisImp.totalPalabras2Y);
            SQLQuery.append(",TotalPalabrasFinX=").append(posisImp.totalPalabrasFinX);
            SQLQuery.append(",PalDescuentoX=").append(posisImp.palDescuentoX);
            SQLQuery.append(",PalDescuentoY=").append(posisImp.palDescuentoY);
            SQLQuery.append(",DescuentoX=").append(posisImp.descuentoX);
            SQLQuery.append(",DescuentoY=").append(posisImp.descuentoY);
            SQLQuery.append(",PalTotalExentoX=").append(posisImp.palTotalExentoX);
            SQLQuery.append(",PalTotalExentoY=").append(posisImp.palTotalExentoY);
            SQLQuery.append(",ExentoX=").append(posisImp.exentoX);
            SQLQuery.append(",ExentoY=").append(posisImp.exentoY);
            SQLQuery.append(",UltTotalX=").append(posisImp.ultTotalX);
            SQLQuery.append(",UltTotalY=").append(posisImp.ultTotalY);
            SQLQuery.append(",ValoresTotalesX=").append(posisImp.valoresTotalesX);
            SQLQuery.append(",DistanciaTotales=").append(posisImp.distanciaTotales);

            SQLQuery.append(",NItemX=").append(posisImp.nItemX);
            SQLQuery.append(",Codigo1X=").append(posisImp.codigo1X);
            SQLQuery.append(",Unidad1X=").append(posisImp.unidad1X);
            SQLQuery.append(",Cantidad1X=").append(posisImp.cantidad1X);
            SQLQuery.append(",Cantidad1Y=").append(posisImp.cantidad1Y);
            SQLQuery.append(",Producto1X=").append(posisImp.producto1X);
            SQLQuery.append(",FinDescripcionX=").append(posisImp.finDescripcionX);
            SQLQuery.append(",Precio1X=").append(posisImp.precio1X);
            SQLQuery.append(",PorcDescuento1X=").append(posisImp.porcDescuento1X);
            SQLQuery.append(",totalNEX1X=").append(posisImp.totalNEX1X);
            SQLQuery.append(",totalBruto1X=").append(posisImp.totalBruto1X);
            SQLQuery.append(",iva1X=").append(posisImp.iva1X);
            SQLQuery.append(",Total1X=").append(posisImp.total1X);

            // StringBuffer.append(Object) writes BigDecimal.toString(), so 1.5 becomes
            // interlineadoDetalles=1.5. A null field appends the word null, which SQL reads as
            // NULL, so a NULL read by getBigDecimal round-trips as NULL.
            SQLQuery.append(",interlineadoDetalles=").append(posisImp.interlineadoDetalles);

            SQLQuery.append(",AtencionX=").append(posisImp.atencionX);
            SQLQuery.append(",AtencionY=").append(posisImp.atencionY);
            SQLQuery.append(",DespachoPorX=").append(posisImp.despachoPorX);
            SQLQuery.append(",DespachoPorY=").append(posisImp.despachoPorY);
            SQLQuery.append(",VendedorX=").append(posisImp.vendedorX);
            SQLQuery.append(",VendedorY=").append(posisImp.vendedorY);
            SQLQuery.append(",celVendedorX=").append(posisImp.celVendedorX);
            SQLQuery.append(",celVendedorY=").append(posisImp.celVendedorY);
            SQLQuery.append(",CotizacionX=").append(posisImp.cotizacionX);
            SQLQuery.append(",CotizacionY=").append(posisImp.cotizacionY);
            SQLQuery.append(",ComentarioX=").append(posisImp.comentarioX);
            SQLQuery.append(",ComentarioY=").append(posisImp.comentarioY);
            SQLQuery.append(",emailX=").append(posisImp.emailX);
            SQLQuery.append(",emailY=").append(posisImp.emailY);
            SQLQuery.append(",rutRetiradorX=").append(posisImp.rutRetiradorX);
            SQLQuery.append(",rutRetiradorY=").append(posisImp.rutRetiradorY);
            SQLQuery.append(",nombreRetiradorX=").append(posisImp.nombreRetiradorX);
            SQLQuery.append(",nombreRetiradorY=").append(posisImp.nombreRetiradorY);

            SQLQuery.append(",palRutX=").append(posisImp.palRutX);
            SQLQuery.append(",palFonoX=").append(posisImp.palFonoX);
            SQLQuery.append(",palCiudadX=").append(posisImp.palCiudadX);
            SQLQuery.append(",palCodigoX=").append(posisImp.palCodigoX);
            SQLQuery.append(",palCodigoY=").append(posisImp.palCodigoY);
            SQLQuery.append(",palDetalleX=").append(posisImp.palDetalleX);
            SQLQuery.append(",palCantidadX=").append(posisImp.palCantidadX);
            SQLQuery.append(",palPrecioUX=").append(posisImp.palPrecioUX);
            SQLQuery.append(",palTotalUX=").append(posisImp.palTotalUX);
            SQLQuery.append(",palNombreX=").append(posisImp.palNombreX);
            SQLQuery.append(",palDireccionX=").append(posisImp.palDireccionX);
            SQLQuery.append(",palComunaX=").append(posisImp.palComunaX);
            SQLQuery.append(",palFaxX=").append(posisImp.palFaxX);
            SQLQuery.append(",palGiroX=").append(posisImp.palGiroX);
            SQLQuery.append(",palOrdenCompraX=").append(posisImp.palOrdenCompraX);
            SQLQuery.append(",palGuiaDespachoX=").append(posisImp.palGuiaDespachoX);
            SQLQuery.append(",palFechaVencimientoX=").append(posisImp.palFechaVencimientoX);
            SQLQuery.append(",palVendedorX=").append(posisImp.palVendedorX);
            SQLQuery.append(",palCondicionPagoX=").append(posisImp.palCondicionPagoX);

            SQLQuery.append(",usuarioX=").append(posisImp.usuarioX);
            SQLQuery.append(",usuarioY=").append(posisImp.usuarioY);

            // ImprimirSon is written as a plain int, like the positions.
            SQLQuery.append(",ImprimirSon=").append(posisImp.imprimirSon);

            // Impuestos adicionales
            SQLQuery.append(",idImpAdic1=").append(SqlFormat.formatId((long)posisImp.idImpAdic1));
            // Same formatting as idImpAdic1. The three ids are written in order 1, 2, 3.
            SQLQuery.append(",idImpAdic2=").append(SqlFormat.formatId((long)posisImp.idImpAdic2));
            SQLQuery.append(",idImpAdic3=").append(SqlFormat.formatId((long)posisImp.idImpAdic3));
            SQLQuery.append(",porcImpAdic1X=").append(posisImp.porcImpAdic1X);
            SQLQuery.append(",porcImpAdic1Y=").append(posisImp.porcImpAdic1Y);
            SQLQuery.append(",montoImpAdic1X=").append(posisImp.montoImpAdic1X);
            SQLQuery.append(",montoImpAdic1Y=").append(posisImp.montoImpAdic1Y);            
            SQLQuery.append(",porcImpAdic2X=").append(posisImp.porcImpAdic2X);
            SQLQuery.append(",porcImpAdic2Y=").append(posisImp.porcImpAdic2Y);            
            SQLQuery.append(",montoImpAdic2X=").append(posisImp.montoImpAdic2X);
            SQLQuery.append(",montoImpAdic2Y=").append(posisImp.montoImpAdic2Y);            
            SQLQuery.append(",porcImpAdic3X=").append(posisImp.porcImpAdic3X);
            SQLQuery.append(",porcImpAdic3Y=").append(posisImp.porcImpAdic3Y);
            SQLQuery.append(",montoImpAdic3X=").append(posisImp.montoImpAdic3X);
            SQLQuery.append(",montoImpAdic3Y=").append(posisImp.montoImpAdic3Y);
            SQLQuery.append(",porcOtroImpAdicX=").append(posisImp.porcOtroImpAdicX);
            SQLQuery.append(",porcOtroImpAdicY=").append(posisImp.porcOtroImpAdicY);
            SQLQuery.append(",montoOtroImpAdicX=").append(posisImp.montoOtroImpAdicX);
            SQLQuery.append(",montoOtroImpAdicY=").append(posisImp.montoOtroImpAdicY);
            
            // Lineas extra (las comillas simples se duplican para el literal SQL)
            SQLQuery.append(",")
        	    .append(" lineaExtra1='").append(String.valueOf(posisImp.lineaExtra1).replace("'", "''")).append("', ")
        	    .append("lineaExtra1X=").append(posisImp.lineaExtra1X)
        	    .append(", lineaExtra1Y=").append(posisImp.lineaExtra1Y)
        	    .append(", ")
        	    .append("lineaExtra2='").append(String.valueOf(posisImp.lineaExtra2).replace("'", "''"))
        	    .append("', lineaExtra2X=").append(posisImp.lineaExtra2X)
        	    .append(", ")
        	    .append("lineaExtra2Y=").append(posisImp.lineaExtra2Y)
        	    .append(", lineaExtra3='").append(String.valueOf(posisImp.lineaExtra3).replace("'", "''"))
        	    .append("', ")
        	    .append("lineaExtra3X=").append(posisImp.lineaExtra3X)
        	    .append(", lineaExtra3Y=").append(posisImp.lineaExtra3Y).append(" ");            

            // The lineaExtra block above ends with a space, and this fragment still supplies the
            // separating comma. A lineaExtra that is null (getString returns null for SQL NULL) is
            // written as the four-letter text null, because String.valueOf(Object) returns "null".
            // The next read then gets that text back, not null. Doubling quotes turns it's into
            // 'it''s' inside the literal.
            SQLQuery.append(",registroX=").append(posisImp.registroX);
            SQLQuery.append(",registroY=").append(posisImp.registroY);
            
            // The last fragment has no trailing comma, so the SET list ends cleanly before
            // execution.
            SQLQuery.append(",PorteX=").append(posisImp.porteX);
            SQLQuery.append(",PorteY=").append(posisImp.porteY);

			/*=================================================*
             * Ejecuta el update en la base de datos de acuerdo
			 * con la sentencia preparada.
			 *=================================================*/
            DbHelper.executeUpdate(session,SQLQuery.toString());

			/*=================================================*
             * Transfiere las modificaciones de las tablas en
			 * memoria a la base de datos.
			 *=================================================*/
            DbHelper.finish(session);
		}
		catch (java.lang.Exception e){
			// Every exception is wrapped here, including those from verificar, validar and
			// executeUpdate. finish is skipped on any of these paths.
			throw DbHelper.toAppException(session,e);
		}
	}

	/** Retorna la información de PosisImp */
	public PrintLayout getPosisImp2(reutil.DbSession session) throws reutil.AppException {
		try{
			// This uses beginQuery, where savePosisImp uses beginUpdate. The permission check
			// again comes after it.
			DbHelper.beginQuery(session);
			Permisos.verificar(session,0);

			// The layout returned here comes from loadExportPositions, not from readPosisImp.
			PrintLayout posisImp = loadExportPositions(session);

			// finish is reached only when the load succeeded; on failure the exception is wrapped
			// below instead.
			DbHelper.finish(session);
			return posisImp;
		}catch (java.lang.Exception e){
			throw DbHelper.toAppException(session,e);
		}
	}
}
