package facturacion.servidor;

import facturacion.ent.ImpresionConfig;
import facturacion.ent.ImpresionPosiciones;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Data access for the printing position settings kept in the PosisImpNC and PosisImpND tables.
 * Every public method runs inside a DbSession and ends it with DbHelper.terminar on success. On
 * failure it hands the session to DbHelper.manejarError, and the AppException that call returns is
 * what the caller sees.
 */
public class PosisImpDao
{
	/**
	 * Overwrites the stored NC positions with every field of posisImp. The UPDATE has no WHERE
	 * clause, so every row of PosisImpNC receives the same values and the table acts as one shared
	 * settings record. Unlike the ND save, this statement also writes the pal* label columns.
	 */
	public void guardarPosisImpNC( DbSession dbs, ImpresionPosiciones posisImp ) throws AppException
	{
		try
		{
			// The write session is opened before the permission check, so a failed check also
			// passes through manejarError with an open session.
			DbHelper.iniciarEscritura( dbs );
			Permisos.verificar(dbs,0);
			// Validation runs before the statement is built. If it throws, the UPDATE is never
			// sent and the stored positions stay as they were.
			posisImp.validar();
			// Values are joined into the SQL by Java string conversion. Ints appear as plain
			// decimals, e.g. emisionX 120 gives "EmisionX=120". A null interlineadoDetalles is
			// written as the text null, which SQL reads as NULL. Each column name here must match
			// both the table and the matching line in the ND save and load.
			DbHelper.ejecutar( dbs,	"UPDATE PosisImpNC SET "
											+ "RayasOblicuas="			+ posisImp.rayasOblicuas
											+ ",FinDescripcionesY="	+ posisImp.finDescripcionesY
											+ ",EmisionX="						+ posisImp.emisionX
											+ ",EmisionY="						+ posisImp.emisionY
											+ ",DiaX="								+ posisImp.diaX
											+ ",DiaY="								+ posisImp.diaY
											+ ",MesX="								+ posisImp.mesX
											+ ",MesY="								+ posisImp.mesY
											+ ",AnoX="								+ posisImp.anoX
											+ ",AnoY="								+ posisImp.anoY
											+ ",AnoSin200X="					+ posisImp.anoSin200X
											+ ",AnoSin200Y="					+ posisImp.anoSin200Y
											+ ",AnoSin20X="						+ posisImp.anoSin20X
											+ ",AnoSin20Y="						+ posisImp.anoSin20Y
											+ ",VencimientoX="				+ posisImp.vencimientoX
											+ ",VencimientoY="				+ posisImp.vencimientoY
											+ ",NombreX="							+ posisImp.nombreX
											+ ",NombreY="							+ posisImp.nombreY
											+ ",RutX="								+ posisImp.rutX
											+ ",RutY="								+ posisImp.rutY
											+ ",DireccionX="					+ posisImp.direccionX
											+ ",DireccionY="					+ posisImp.direccionY
											+ ",ComunaX="							+ posisImp.comunaX
											+ ",ComunaY="							+ posisImp.comunaY
											+ ",CiudadX="							+ posisImp.ciudadX
											+ ",CiudadY="							+ posisImp.ciudadY
											+ ",Ciudad2X="						+ posisImp.ciudad2X
											+ ",Ciudad2Y="						+ posisImp.ciudad2Y
											+ ",FonoX="								+ posisImp.fonoX
											+ ",FonoY="								+ posisImp.fonoY
											+ ",FaxX="								+ posisImp.faxX
											+ ",FaxY="								+ posisImp.faxY
											+ ",CelularX="						+ posisImp.celularX
											+ ",CelularY="						+ posisImp.celularY
											+ ",NFacturaX="						+ posisImp.nFacturaX
											+ ",NFacturaY="						+ posisImp.nFacturaY
											+ ",GiroX="								+ posisImp.giroX
											+ ",GiroY="								+ posisImp.giroY
											+ ",OrdenCompraX="				+ posisImp.ordenCompraX
											+ ",OrdenCompraY="				+ posisImp.ordenCompraY
											+ ",CondicionesPagoX="		+ posisImp.condicionesPagoX
											+ ",CondicionesPagoY="		+ posisImp.condicionesPagoY
											+ ",subTotalX="						+ posisImp.subTotalX
											+ ",subTotalY="						+ posisImp.subTotalY
											+ ",NetoX="								+ posisImp.netoX
											+ ",NetoY="								+ posisImp.netoY
											+ ",IvaX="								+ posisImp.ivaX
											+ ",IvaY="								+ posisImp.ivaY
											+ ",PorcIvaX="						+ posisImp.porcIvaX
											+ ",PorcIvaY="						+ posisImp.porcIvaY
											+ ",TotalX="							+ posisImp.totalX
											+ ",TotalY="							+ posisImp.totalY
											+ ",TotalPalabrasX="			+ posisImp.totalPalabrasX
											+ ",TotalPalabrasY="			+ posisImp.totalPalabrasY
											+ ",TotalPalabras2X="			+ posisImp.totalPalabras2X
											+ ",TotalPalabras2Y="			+ posisImp.totalPalabras2Y
											+ ",TotalPalabrasFinX="		+ posisImp.totalPalabrasFinX
											+ ",PalDescuentoX="				+ posisImp.palDescuentoX
											+ ",PalDescuentoY="				+ posisImp.palDescuentoY
											+ ",DescuentoX="					+ posisImp.descuentoX
											+ ",DescuentoY="					+ posisImp.descuentoY
											+ ",PalTotalExentoX="			+ posisImp.palTotalExentoX
											+ ",PalTotalExentoY="			+ posisImp.palTotalExentoY
											+ ",ExentoX="							+ posisImp.exentoX
											+ ",ExentoY="							+ posisImp.exentoY
											+ ",UltTotalX="						+ posisImp.ultTotalX
											+ ",UltTotalY="						+ posisImp.ultTotalY
											+ ",ValoresTotalesX="			+	posisImp.valoresTotalesX
											+ ",DistanciaTotales="		+	posisImp.distanciaTotales
											+ ",NItemX="							+ posisImp.nItemX
											+ ",Codigo1X="						+ posisImp.codigo1X
											+ ",Unidad1X="						+ posisImp.unidad1X
											+ ",Cantidad1X="					+ posisImp.cantidad1X
											+ ",Cantidad1Y="					+ posisImp.cantidad1Y
											+ ",Producto1X="					+ posisImp.producto1X
											+ ",FinDescripcionX="			+ posisImp.finDescripcionX
											+ ",Precio1X="						+ posisImp.precio1X
											+ ",PorcDescuento1X="			+ posisImp.porcDescuento1X
											+ ",Total1X="							+ posisImp.total1X
											+ ",interlineadoDetalles="+ posisImp.interlineadoDetalles
											+ ",AtencionX="						+ posisImp.atencionX
											+ ",AtencionY="						+ posisImp.atencionY
											+ ",DespachoPorX="				+ posisImp.despachoPorX
											+ ",DespachoPorY="				+ posisImp.despachoPorY
											+ ",VendedorX="						+ posisImp.vendedorX
											+ ",VendedorY="						+ posisImp.vendedorY
											+ ",ComentarioX="					+ posisImp.comentarioX
											+ ",ComentarioY="					+ posisImp.comentarioY
											+ ",TextoCorreccionX="		+ posisImp.textoCorreccionX
											+ ",TextoCorreccionY="		+ posisImp.textoCorreccionY
											+ ",TextoCorreccionFinX="	+	posisImp.textoCorreccionFinX
											+ ",emailX="							+	posisImp.emailX
											+ ",emailY="							+	posisImp.emailY
											+ ",rutRetiradorX="				+	posisImp.rutRetiradorX
											+ ",rutRetiradorY="				+	posisImp.rutRetiradorY
											+ ",nombreRetiradorX="		+	posisImp.nombreRetiradorX
											+ ",nombreRetiradorY="		+	posisImp.nombreRetiradorY
											+ ",usuarioX="						+	posisImp.usuarioX
											+ ",usuarioY="						+	posisImp.usuarioY
											+ ",palRutX="							+	posisImp.palRutX
											+ ",palFonoX="						+	posisImp.palFonoX
											+ ",palCiudadX="					+	posisImp.palCiudadX
											+ ",palCodigoX="					+	posisImp.palCodigoX
											+ ",palCodigoY="					+	posisImp.palCodigoY
											+ ",palDetalleX="					+	posisImp.palDetalleX
											+ ",palCantidadX="				+	posisImp.palCantidadX
											+ ",palPrecioUX="					+	posisImp.palPrecioUX
											+ ",palTotalUX="					+	posisImp.palTotalUX
											+ ",palNombreX="					+	posisImp.palNombreX
											+ ",palDireccionX="				+	posisImp.palDireccionX
											+ ",palComunaX="					+	posisImp.palComunaX
											+ ",palFaxX="							+	posisImp.palFaxX
											+ ",palGiroX="						+	posisImp.palGiroX
											+ ",palOrdenCompraX="			+	posisImp.palOrdenCompraX
											+ ",palFechaVencimientoX="+	posisImp.palFechaVencimientoX
											+ ",palVendedorX="				+	posisImp.palVendedorX
											+ ",palCondicionPagoX="		+	posisImp.palCondicionPagoX
											+ ",ImprimirSon="					+ posisImp.imprimirSon
											+ ",PorteX="							+	posisImp.porteX
											+ ",PorteY="							+ posisImp.porteY
											);
			// Only reached when the UPDATE returns without throwing. Any exception skips this call
			// and goes to manejarError instead.
			DbHelper.terminar( dbs );
		}
		catch( Exception e ) { throw DbHelper.manejarError( dbs, e ); }
	}


	/**
	 * Reads the ND positions under a read session, with the same permission check as the saves.
	 */
	public ImpresionPosiciones leerPosisImpND( DbSession dbs ) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura( dbs );
			Permisos.verificar(dbs,0);
			ImpresionPosiciones posisImp = cargarPosisImpND(dbs);
			DbHelper.terminar( dbs );
			return posisImp;
		}
		catch( Exception e ) { throw DbHelper.manejarError( dbs, e );	}
	}
	
	
	/**
	 * Loads the first row of PosisImpND into a new ImpresionPosiciones. The caller must already
	 * hold an open session, because this method neither starts nor ends one. SQLException is
	 * passed up unwrapped for the caller to handle.
	 */
	static ImpresionPosiciones cargarPosisImpND( DbSession dbs ) throws SQLException
	{
		// The statement is closed at the end of this method only on the normal path. If an
		// exception is thrown before then, it is left to the session's cleanup.
		Statement stmt = DbHelper.conexion( dbs ).createStatement();
		ResultSet rs = stmt.executeQuery( "SELECT * FROM PosisImpND" );
		// The result of next() is not checked. With an empty table, the first getInt call throws
		// SQLException because there is no current row. With several rows, only the first one the
		// database returns is used.
		rs.next();
		ImpresionPosiciones posisImp = new ImpresionPosiciones();
		// The codigo field does not come from the table. It is taken from CodigoSecuencia using
		// the same session, so each load makes that call once.
		posisImp.codigo = CodigoSecuencia.obtenerCodigo( dbs );
		posisImp.rayasOblicuas = rs.getInt( "RayasOblicuas" );
		posisImp.finDescripcionesY = rs.getInt( "FinDescripcionesY" );
		posisImp.emisionX = rs.getInt( "EmisionX" );
		posisImp.emisionY = rs.getInt( "EmisionY" );
		posisImp.diaX = rs.getInt( "DiaX" );
		posisImp.diaY = rs.getInt( "DiaY" );
		posisImp.mesX = rs.getInt( "MesX" );
		posisImp.mesY = rs.getInt( "MesY" );
		posisImp.anoX = rs.getInt( "AnoX" );
		posisImp.anoY = rs.getInt( "AnoY" );
		posisImp.anoSin200X = rs.getInt( "AnoSin200X" );
		posisImp.anoSin200Y = rs.getInt( "AnoSin200Y" );
		posisImp.anoSin20X = rs.getInt( "AnoSin20X" );
		posisImp.anoSin20Y = rs.getInt( "AnoSin20Y" );
		posisImp.vencimientoX = rs.getInt( "VencimientoX" );
		posisImp.vencimientoY = rs.getInt( "VencimientoY" );
		posisImp.nombreX = rs.getInt( "NombreX" );
		posisImp.nombreY = rs.getInt( "NombreY" );
		posisImp.rutX = rs.getInt( "RutX" );
		posisImp.rutY = rs.getInt( "RutY" );
		posisImp.direccionX = rs.getInt( "DireccionX" );
		posisImp.direccionY = rs.getInt( "DireccionY" );
		posisImp.comunaX = rs.getInt( "ComunaX" );
		posisImp.comunaY = rs.getInt( "ComunaY" );
		posisImp.ciudadX = rs.getInt( "CiudadX" );
		posisImp.ciudadY = rs.getInt( "CiudadY" );
		posisImp.ciudad2X = rs.getInt( "Ciudad2X" );
		posisImp.ciudad2Y = rs.getInt( "Ciudad2Y" );
		posisImp.fonoX = rs.getInt( "FonoX" );
		posisImp.fonoY = rs.getInt( "FonoY" );
		posisImp.faxX = rs.getInt( "FaxX" );
		posisImp.faxY = rs.getInt( "FaxY" );
		posisImp.celularX = rs.getInt( "CelularX" );
		posisImp.celularY = rs.getInt( "CelularY" );
		posisImp.giroX = rs.getInt( "GiroX" );
		posisImp.giroY = rs.getInt( "GiroY" );
		posisImp.nFacturaX = rs.getInt( "NFacturaX" );
		posisImp.nFacturaY = rs.getInt( "NFacturaY" );
		posisImp.ordenCompraX = rs.getInt( "OrdenCompraX" );
		posisImp.ordenCompraY = rs.getInt( "OrdenCompraY" );
		posisImp.condicionesPagoX = rs.getInt( "CondicionesPagoX" );
		posisImp.condicionesPagoY = rs.getInt( "CondicionesPagoY" );
		// The column names subTotalX and subTotalY are lowercase here and in both UPDATE
		// statements. Keep them that way if the database compares names with case sensitivity.
		posisImp.subTotalX = rs.getInt( "subTotalX" );
		posisImp.subTotalY = rs.getInt( "subTotalY" );
		posisImp.netoX = rs.getInt( "NetoX" );
		posisImp.netoY = rs.getInt( "NetoY" );
		posisImp.ivaX = rs.getInt( "IvaX" );
		posisImp.ivaY = rs.getInt( "IvaY" );
		posisImp.porcIvaX = rs.getInt( "PorcIvaX" );
		posisImp.porcIvaY = rs.getInt( "PorcIvaY" );
		posisImp.totalX = rs.getInt( "TotalX" );
		posisImp.totalY = rs.getInt( "TotalY" );
		posisImp.totalPalabrasX = rs.getInt( "TotalPalabrasX" );
		posisImp.totalPalabrasY = rs.getInt( "TotalPalabrasY" );
		posisImp.totalPalabras2X = rs.getInt( "TotalPalabras2X" );
		posisImp.totalPalabras2Y = rs.getInt( "TotalPalabras2Y" );
		posisImp.totalPalabrasFinX = rs.getInt( "TotalPalabrasFinX" );
		posisImp.palDescuentoX = rs.getInt( "PalDescuentoX" );
		posisImp.palDescuentoY = rs.getInt( "PalDescuentoY" );
		posisImp.descuentoX = rs.getInt( "DescuentoX" );
		posisImp.descuentoY = rs.getInt( "DescuentoY" );
		posisImp.palTotalExentoX = rs.getInt( "PalTotalExentoX" );
		posisImp.palTotalExentoY = rs.getInt( "PalTotalExentoY" );
		posisImp.exentoX = rs.getInt( "ExentoX" );
		posisImp.exentoY = rs.getInt( "ExentoY" );
		posisImp.ultTotalX = rs.getInt( "UltTotalX" );
		posisImp.ultTotalY = rs.getInt( "UltTotalY" );
		posisImp.valoresTotalesX = rs.getInt( "ValoresTotalesX" );
		posisImp.distanciaTotales = rs.getInt( "DistanciaTotales" );
		posisImp.nItemX = rs.getInt( "NItemX" );
		posisImp.codigo1X = rs.getInt( "Codigo1X" );
		posisImp.unidad1X = rs.getInt( "Unidad1X" );
		posisImp.cantidad1X = rs.getInt( "Cantidad1X" );
		posisImp.cantidad1Y = rs.getInt( "Cantidad1Y" );
		posisImp.producto1X = rs.getInt( "Producto1X" );
		posisImp.finDescripcionX = rs.getInt( "FinDescripcionX" );
		posisImp.precio1X = rs.getInt( "Precio1X" );
		posisImp.porcDescuento1X = rs.getInt( "PorcDescuento1X" );
		posisImp.total1X = rs.getInt( "Total1X" );
		// This is read as a BigDecimal rather than an int, so a NULL column gives null here. A
		// null then goes back into the saves as the literal null.
		posisImp.interlineadoDetalles = rs.getBigDecimal( "interlineadoDetalles" );
		posisImp.atencionX = rs.getInt( "AtencionX" );
		posisImp.atencionY = rs.getInt( "AtencionY" );
		posisImp.despachoPorX = rs.getInt( "DespachoPorX" );
		posisImp.despachoPorY = rs.getInt( "DespachoPorY" );
		posisImp.vendedorX = rs.getInt( "VendedorX" );
		posisImp.vendedorY = rs.getInt( "VendedorY" );
		posisImp.comentarioX = rs.getInt( "ComentarioX" );
		posisImp.comentarioY = rs.getInt( "ComentarioY" );
		posisImp.textoCorreccionX = rs.getInt( "TextoCorreccionX" );
		posisImp.textoCorreccionY = rs.getInt( "TextoCorreccionY" );
		posisImp.textoCorreccionFinX = rs.getInt( "TextoCorreccionFinX" );
		posisImp.emailX = rs.getInt( "emailX" );
		posisImp.emailY = rs.getInt( "emailY" );
		posisImp.rutRetiradorX = rs.getInt( "rutRetiradorX" );
		posisImp.rutRetiradorY = rs.getInt( "rutRetiradorY" );
		posisImp.nombreRetiradorX = rs.getInt( "nombreRetiradorX" );
		posisImp.nombreRetiradorY = rs.getInt( "nombreRetiradorY" );
		posisImp.usuarioX = rs.getInt( "usuarioX" );
		posisImp.usuarioY = rs.getInt( "usuarioY" );
		// None of the pal* label positions are read from PosisImpND. In the returned object they
		// keep whatever ImpresionPosiciones sets when it is constructed.
		posisImp.imprimirSon = rs.getInt( "ImprimirSon" );
		// Two assignments share this line. PorteY is the last column mapped.
		posisImp.porteX = rs.getInt( "PorteX" );	posisImp.porteY = rs.getInt( "PorteY" );
		// Closing the statement also closes rs, as JDBC defines for a Statement and its ResultSet.
		stmt.close();
		return posisImp;
	}


	/**
	 * Overwrites every row of PosisImpND with posisImp, in the same way as the NC save. The column
	 * list leaves out the pal* label columns, so those columns keep their stored values whatever
	 * the object holds.
	 */
	public void guardarPosisImpND( DbSession dbs, ImpresionPosiciones posisImp ) throws AppException
	{
		try
		{
			DbHelper.iniciarEscritura( dbs );
			Permisos.verificar(dbs,0);
			// Validation comes before the UPDATE, so a rejected object leaves the table untouched.
			posisImp.validar();
			// The order and names of these columns match cargarPosisImpND. A column added to one
			// of them must be added to the other, or saved and reloaded values will no longer
			// round-trip.
			DbHelper.ejecutar( dbs,	"UPDATE PosisImpND SET "
											+ "RayasOblicuas="			+ posisImp.rayasOblicuas
											+ ",FinDescripcionesY="	+ posisImp.finDescripcionesY
											+ ",EmisionX="						+ posisImp.emisionX
											+ ",EmisionY="						+ posisImp.emisionY
											+ ",DiaX="								+ posisImp.diaX
											+ ",DiaY="								+ posisImp.diaY
											+ ",MesX="								+ posisImp.mesX
											+ ",MesY="								+ posisImp.mesY
											+ ",AnoX="								+ posisImp.anoX
											+ ",AnoY="								+ posisImp.anoY
											+ ",AnoSin200X="					+ posisImp.anoSin200X
											+ ",AnoSin200Y="					+ posisImp.anoSin200Y
											+ ",AnoSin20X="						+ posisImp.anoSin20X
											+ ",AnoSin20Y="						+ posisImp.anoSin20Y
											+ ",VencimientoX="				+ posisImp.vencimientoX
											+ ",VencimientoY="				+ posisImp.vencimientoY
											+ ",NombreX="							+ posisImp.nombreX
											+ ",NombreY="							+ posisImp.nombreY
											+ ",RutX="								+ posisImp.rutX
											+ ",RutY="								+ posisImp.rutY
											+ ",DireccionX="					+ posisImp.direccionX
											+ ",DireccionY="					+ posisImp.direccionY
											+ ",ComunaX="							+ posisImp.comunaX
											+ ",ComunaY="							+ posisImp.comunaY
											+ ",CiudadX="							+ posisImp.ciudadX
											+ ",CiudadY="							+ posisImp.ciudadY
											+ ",Ciudad2X="						+ posisImp.ciudad2X
											+ ",Ciudad2Y="						+ posisImp.ciudad2Y
											+ ",FonoX="								+ posisImp.fonoX
											+ ",FonoY="								+ posisImp.fonoY
											+ ",FaxX="								+ posisImp.faxX
											+ ",FaxY="								+ posisImp.faxY
											+ ",CelularX="						+ posisImp.celularX
											+ ",CelularY="						+ posisImp.celularY
											+ ",NFacturaX="						+ posisImp.nFacturaX
											+ ",NFacturaY="						+ posisImp.nFacturaY
											+ ",GiroX="								+ posisImp.giroX
											+ ",GiroY="								+ posisImp.giroY
											+ ",OrdenCompraX="				+ posisImp.ordenCompraX
											+ ",OrdenCompraY="				+ posisImp.ordenCompraY
											+ ",CondicionesPagoX="		+ posisImp.condicionesPagoX
											+ ",CondicionesPagoY="		+ posisImp.condicionesPagoY
											+ ",subTotalX="						+ posisImp.subTotalX
											+ ",subTotalY="						+ posisImp.subTotalY
											+ ",NetoX="								+ posisImp.netoX
											+ ",NetoY="								+ posisImp.netoY
											+ ",IvaX="								+ posisImp.ivaX
											+ ",IvaY="								+ posisImp.ivaY
											+ ",PorcIvaX="						+ posisImp.porcIvaX
											+ ",PorcIvaY="						+ posisImp.porcIvaY
											+ ",TotalX="							+ posisImp.totalX
											+ ",TotalY="							+ posisImp.totalY
											+ ",TotalPalabrasX="			+ posisImp.totalPalabrasX
											+ ",TotalPalabrasY="			+ posisImp.totalPalabrasY
											+ ",TotalPalabras2X="			+ posisImp.totalPalabras2X
											+ ",TotalPalabras2Y="			+ posisImp.totalPalabras2Y
											+ ",TotalPalabrasFinX="		+ posisImp.totalPalabrasFinX
											+ ",PalDescuentoX="				+ posisImp.palDescuentoX
											+ ",PalDescuentoY="				+ posisImp.palDescuentoY
											+ ",DescuentoX="					+ posisImp.descuentoX
											+ ",DescuentoY="					+ posisImp.descuentoY
											+ ",PalTotalExentoX="			+ posisImp.palTotalExentoX
											+ ",PalTotalExentoY="			+ posisImp.palTotalExentoY
											+ ",ExentoX="							+ posisImp.exentoX
											+ ",ExentoY="							+ posisImp.exentoY
											+ ",UltTotalX="						+ posisImp.ultTotalX
											+ ",UltTotalY="						+ posisImp.ultTotalY
											+ ",ValoresTotalesX="			+	posisImp.valoresTotalesX
											+ ",DistanciaTotales="		+	posisImp.distanciaTotales
											+ ",NItemX="							+ posisImp.nItemX
											+ ",Codigo1X="						+ posisImp.codigo1X
											+ ",Unidad1X="						+ posisImp.unidad1X
											+ ",Cantidad1X="					+ posisImp.cantidad1X
											+ ",Cantidad1Y="					+ posisImp.cantidad1Y
											+ ",Producto1X="					+ posisImp.producto1X
											+ ",FinDescripcionX="			+ posisImp.finDescripcionX
											+ ",Precio1X="						+ posisImp.precio1X
											+ ",PorcDescuento1X="			+ posisImp.porcDescuento1X
											+ ",Total1X="							+ posisImp.total1X
											+ ",interlineadoDetalles="+ posisImp.interlineadoDetalles
											+ ",AtencionX="						+ posisImp.atencionX
											+ ",AtencionY="						+ posisImp.atencionY
											+ ",DespachoPorX="				+ posisImp.despachoPorX
											+ ",DespachoPorY="				+ posisImp.despachoPorY
											+ ",VendedorX="						+ posisImp.vendedorX
											+ ",VendedorY="						+ posisImp.vendedorY
											+ ",ComentarioX="					+ posisImp.comentarioX
											+ ",ComentarioY="					+ posisImp.comentarioY
											+ ",TextoCorreccionX="		+ posisImp.textoCorreccionX
											+ ",TextoCorreccionY="		+ posisImp.textoCorreccionY
											+ ",TextoCorreccionFinX="	+	posisImp.textoCorreccionFinX
											+ ",emailX="							+	posisImp.emailX
											+ ",emailY="							+	posisImp.emailY
											+ ",rutRetiradorX="				+	posisImp.rutRetiradorX
											+ ",rutRetiradorY="				+	posisImp.rutRetiradorY
											+ ",nombreRetiradorX="		+	posisImp.nombreRetiradorX
											+ ",nombreRetiradorY="		+	posisImp.nombreRetiradorY
											+ ",usuarioX="						+	posisImp.usuarioX
											+ ",usuarioY="						+	posisImp.usuarioY
											+ ",ImprimirSon="					+ posisImp.imprimirSon
											+ ",PorteX="							+	posisImp.porteX
											+ ",PorteY="							+ posisImp.porteY
											);
			DbHelper.terminar( dbs );
		}
		catch( Exception e ) { throw DbHelper.manejarError( dbs, e ); }
	}


	/**
	 * Returns the ImpresionConfig built by readPositions within a read session, after the same
	 * permission check used for the position tables.
	 */
	public ImpresionConfig leerConfigImpresion( DbSession dbs ) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura( dbs );
			Permisos.verificar(dbs,0);
			ImpresionConfig posisImpression = readPositions(dbs);
			DbHelper.terminar( dbs );
			return posisImpression;
		}
		catch( Exception e ) { throw DbHelper.manejarError( dbs, e );	}
	}

}
