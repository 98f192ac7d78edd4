package facturacion.servidor;

import facturacion.ent.ImpresionConfig;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class PosisImpDao {

	// Reads the single row of print positions from PosisImpB.
	static ImpresionConfig readPositions(DbSession ed) throws SQLException {
		Statement st = DbHelper.getConnection(ed).createStatement();
		ResultSet rs;
		rs = st.executeQuery("SELECT * FROM PosisImpB");
		rs.next();
		ImpresionConfig p1 = new ImpresionConfig();
		p1.dtsEnMayusculas = ValoresDao.loadDTsEnMayusculas(ed);
		p1.kilosX = rs.getInt("kilosX");
		p1.kilosY = rs.getInt("kilosY");
		p1.kilos1X = rs.getInt("kilos1X");
		p1.rayasOblicuas = rs.getInt("RayasOblicuas");
		p1.finDescripcionesY = rs.getInt("FinDescripcionesY");
		p1.emisionX = rs.getInt("EmisionX");
		p1.emisionY = rs.getInt("EmisionY");
		p1.diaX = rs.getInt("DiaX");
		p1.diaY = rs.getInt("DiaY");
		p1.mesX = rs.getInt("MesX");
		p1.mesY = rs.getInt("MesY");
		p1.anoX = rs.getInt("AnoX");
		p1.anoY = rs.getInt("AnoY");
		p1.anoSin200X = rs.getInt("AnoSin200X");
		p1.anoSin200Y = rs.getInt("AnoSin200Y");
		p1.anoSin20X = rs.getInt("AnoSin20X");
		p1.anoSin20Y = rs.getInt("AnoSin20Y");
		p1.vencimientoX = rs.getInt("VencimientoX");
		p1.vencimientoY = rs.getInt("VencimientoY");
		p1.nombreX = rs.getInt("NombreX");
		p1.nombreY = rs.getInt("NombreY");
		p1.rutX = rs.getInt("RutX");
		p1.rutY = rs.getInt("RutY");
		p1.direccionX = rs.getInt("DireccionX");
		p1.direccionY = rs.getInt("DireccionY");
		p1.comunaX = rs.getInt("ComunaX");
		p1.comunaY = rs.getInt("ComunaY");
		p1.ciudadX = rs.getInt("CiudadX");
		p1.ciudadY = rs.getInt("CiudadY");
		p1.ciudad2X = rs.getInt("Ciudad2X");
		p1.ciudad2Y = rs.getInt("Ciudad2Y");
		p1.fonoX = rs.getInt("FonoX");
		p1.fonoY = rs.getInt("FonoY");
		p1.faxX = rs.getInt("FaxX");
		p1.faxY = rs.getInt("FaxY");
		p1.celularX = rs.getInt("CelularX");
		p1.celularY = rs.getInt("CelularY");
		p1.giroX = rs.getInt("GiroX");
		p1.giroY = rs.getInt("GiroY");
		p1.ordenCompraX = rs.getInt("OrdenCompraX");
		p1.ordenCompraY = rs.getInt("OrdenCompraY");
		p1.condicionesPagoX = rs.getInt("CondicionesPagoX");
		p1.condicionesPagoY = rs.getInt("CondicionesPagoY");
		p1.subTotalX = rs.getInt("subTotalX");
		p1.subTotalY = rs.getInt("subTotalY");
		p1.netoX = rs.getInt("NetoX");
		p1.netoY = rs.getInt("NetoY");
		p1.ivaX = rs.getInt("IvaX");
		p1.ivaY = rs.getInt("IvaY");
		p1.porcIvaX = rs.getInt("PorcIvaX");
		p1.porcIvaY = rs.getInt("PorcIvaY");
		p1.totalX = rs.getInt("TotalX");
		p1.totalY = rs.getInt("TotalY");
		p1.palNetoX = rs.getInt("palNetoX");
		p1.palIvaX = rs.getInt("palIvaX");
		p1.palTotalX = rs.getInt("palTotalX");
		p1.palRutX = rs.getInt("palRutX");
		p1.palFonoX = rs.getInt("palFonoX");
		p1.palCiudadX = rs.getInt("palCiudadX");
		p1.palCodigoX = rs.getInt("palCodigoX");
		p1.palCodigoY = rs.getInt("palCodigoY");
		p1.palDetalleX = rs.getInt("palDetalleX");
		p1.palCantidadX = rs.getInt("palCantidadX");
		p1.palPrecioUX = rs.getInt("palPrecioUX");
		p1.palTotalUX = rs.getInt("palTotalUX");
		p1.totalPalabrasX = rs.getInt("TotalPalabrasX");
		p1.totalPalabrasY = rs.getInt("TotalPalabrasY");
		p1.totalPalabras2X = rs.getInt("TotalPalabras2X");
		p1.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
		p1.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
		p1.palDescuentoX = rs.getInt("PalDescuentoX");
		p1.palDescuentoY = rs.getInt("PalDescuentoY");
		p1.descuentoX = rs.getInt("DescuentoX");
		p1.descuentoY = rs.getInt("DescuentoY");
		p1.palTotalExentoX = rs.getInt("PalTotalExentoX");
		p1.palTotalExentoY = rs.getInt("PalTotalExentoY");
		p1.exentoX = rs.getInt("ExentoX");
		p1.exentoY = rs.getInt("ExentoY");
		p1.ultTotalX = rs.getInt("UltTotalX");
		p1.ultTotalY = rs.getInt("UltTotalY");
		p1.valoresTotalesX = rs.getInt("ValoresTotalesX");
		p1.distanciaTotales = rs.getInt("DistanciaTotales");
		p1.nItemX = rs.getInt("NItemX");
		p1.codigo1X = rs.getInt("Codigo1X");
		p1.unidad1X = rs.getInt("Unidad1X");
		p1.cantidad1X = rs.getInt("Cantidad1X");
		p1.cantidad1Y = rs.getInt("Cantidad1Y");
		p1.producto1X = rs.getInt("Producto1X");
		p1.finDescripcionX = rs.getInt("FinDescripcionX");
		p1.precio1X = rs.getInt("Precio1X");
		p1.porcDescuento1X = rs.getInt("PorcDescuento1X");
		p1.total1X = rs.getInt("Total1X");
		p1.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
		p1.atencionX = rs.getInt("AtencionX");
		p1.atencionY = rs.getInt("AtencionY");
		p1.despachoPorX = rs.getInt("DespachoPorX");
		p1.despachoPorY = rs.getInt("DespachoPorY");
		p1.numeroX = rs.getInt("numeroX");
		p1.numeroY = rs.getInt("numeroY");
		p1.vendedorX = rs.getInt("VendedorX");
		p1.vendedorY = rs.getInt("VendedorY");
		p1.cotizacionX = rs.getInt("CotizacionX");
		p1.cotizacionY = rs.getInt("CotizacionY");
		p1.comentarioX = rs.getInt("ComentarioX");
		p1.comentarioY = rs.getInt("ComentarioY");
		p1.usuarioX = rs.getInt("usuarioX");
		p1.usuarioY = rs.getInt("usuarioY");
		p1.registroX = rs.getInt("registroX");
		p1.registroY = rs.getInt("registroY");
		p1.imprimirSon = rs.getInt("ImprimirSon");
		p1.usarFormatoEspecial = rs.getInt("usarFormatoEspecial");
		p1.textoArriba = rs.getString("textoArriba");
		p1.porteX = rs.getInt("PorteX");
		p1.porteY = rs.getInt("PorteY");
		st.close();
		return p1;
	}

	public ImpresionConfig loadBackupPositions(DbSession ed) throws AppException {
		try {
			DbHelper.beginRead(ed);
			Permisos.check(ed, 0);
			ImpresionConfig p1 = readBackupPositions(ed);
			DbHelper.finish(ed);
			return p1;
		} catch (Exception e) {
			throw DbHelper.wrapException(ed, e);
		}
	}

	// Reads the single row of print positions from PosisImpBTA.
	static ImpresionConfig readBackupPositions(DbSession ed) throws SQLException {
		Statement st = DbHelper.getConnection(ed).createStatement();
		ResultSet rs;
		rs = st.executeQuery("SELECT * FROM PosisImpBTA");
		rs.next();
		ImpresionConfig p1 = new ImpresionConfig();
		p1.dtsEnMayusculas = ValoresDao.loadDTsEnMayusculas(ed);
		p1.kilosX = rs.getInt("kilosX");
		p1.kilosY = rs.getInt("kilosY");
		p1.kilos1X = rs.getInt("kilos1X");
		p1.rayasOblicuas = rs.getInt("RayasOblicuas");
		p1.finDescripcionesY = rs.getInt("FinDescripcionesY");
		p1.emisionX = rs.getInt("EmisionX");
		p1.emisionY = rs.getInt("EmisionY");
		p1.diaX = rs.getInt("DiaX");
		p1.diaY = rs.getInt("DiaY");
		p1.mesX = rs.getInt("MesX");
		p1.mesY = rs.getInt("MesY");
		p1.anoX = rs.getInt("AnoX");
		p1.anoY = rs.getInt("AnoY");
		p1.anoSin200X = rs.getInt("AnoSin200X");
		p1.anoSin200Y = rs.getInt("AnoSin200Y");
		p1.anoSin20X = rs.getInt("AnoSin20X");
		p1.anoSin20Y = rs.getInt("AnoSin20Y");
		p1.vencimientoX = rs.getInt("VencimientoX");
		p1.vencimientoY = rs.getInt("VencimientoY");
		p1.nombreX = rs.getInt("NombreX");
		p1.nombreY = rs.getInt("NombreY");
		p1.rutX = rs.getInt("RutX");
		p1.rutY = rs.getInt("RutY");
		p1.direccionX = rs.getInt("DireccionX");
		p1.direccionY = rs.getInt("DireccionY");
		p1.comunaX = rs.getInt("ComunaX");
		p1.comunaY = rs.getInt("ComunaY");
		p1.ciudadX = rs.getInt("CiudadX");
		p1.ciudadY = rs.getInt("CiudadY");
		p1.ciudad2X = rs.getInt("Ciudad2X");
		p1.ciudad2Y = rs.getInt("Ciudad2Y");
		p1.fonoX = rs.getInt("FonoX");
		p1.fonoY = rs.getInt("FonoY");
		p1.faxX = rs.getInt("FaxX");
		p1.faxY = rs.getInt("FaxY");
		p1.celularX = rs.getInt("CelularX");
		p1.celularY = rs.getInt("CelularY");
		p1.giroX = rs.getInt("GiroX");
		p1.giroY = rs.getInt("GiroY");
		p1.ordenCompraX = rs.getInt("OrdenCompraX");
		p1.ordenCompraY = rs.getInt("OrdenCompraY");
		p1.condicionesPagoX = rs.getInt("CondicionesPagoX");
		p1.condicionesPagoY = rs.getInt("CondicionesPagoY");
		p1.subTotalX = rs.getInt("subTotalX");
		p1.subTotalY = rs.getInt("subTotalY");
		p1.netoX = rs.getInt("NetoX");
		p1.netoY = rs.getInt("NetoY");
		p1.ivaX = rs.getInt("IvaX");
		p1.ivaY = rs.getInt("IvaY");
		p1.porcIvaX = rs.getInt("PorcIvaX");
		p1.porcIvaY = rs.getInt("PorcIvaY");
		p1.totalX = rs.getInt("TotalX");
		p1.totalY = rs.getInt("TotalY");
		p1.palNetoX = rs.getInt("palNetoX");
		p1.palIvaX = rs.getInt("palIvaX");
		p1.palTotalX = rs.getInt("palTotalX");
		p1.palRutX = rs.getInt("palRutX");
		p1.palFonoX = rs.getInt("palFonoX");
		p1.palCiudadX = rs.getInt("palCiudadX");
		p1.palCodigoX = rs.getInt("palCodigoX");
		p1.palCodigoY = rs.getInt("palCodigoY");
		p1.palDetalleX = rs.getInt("palDetalleX");
		p1.palCantidadX = rs.getInt("palCantidadX");
		p1.palPrecioUX = rs.getInt("palPrecioUX");
		p1.palTotalUX = rs.getInt("palTotalUX");
		p1.totalPalabrasX = rs.getInt("TotalPalabrasX");
		p1.totalPalabrasY = rs.getInt("TotalPalabrasY");
		p1.totalPalabras2X = rs.getInt("TotalPalabras2X");
		p1.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
		p1.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
		p1.palDescuentoX = rs.getInt("PalDescuentoX");
		p1.palDescuentoY = rs.getInt("PalDescuentoY");
		p1.descuentoX = rs.getInt("DescuentoX");
		p1.descuentoY = rs.getInt("DescuentoY");
		p1.palTotalExentoX = rs.getInt("PalTotalExentoX");
		p1.palTotalExentoY = rs.getInt("PalTotalExentoY");
		p1.exentoX = rs.getInt("ExentoX");
		p1.exentoY = rs.getInt("ExentoY");
		p1.ultTotalX = rs.getInt("UltTotalX");
		p1.ultTotalY = rs.getInt("UltTotalY");
		p1.valoresTotalesX = rs.getInt("ValoresTotalesX");
		p1.distanciaTotales = rs.getInt("DistanciaTotales");
		p1.nItemX = rs.getInt("NItemX");
		p1.codigo1X = rs.getInt("Codigo1X");
		p1.unidad1X = rs.getInt("Unidad1X");
		p1.cantidad1X = rs.getInt("Cantidad1X");
		p1.cantidad1Y = rs.getInt("Cantidad1Y");
		p1.producto1X = rs.getInt("Producto1X");
		p1.finDescripcionX = rs.getInt("FinDescripcionX");
		p1.precio1X = rs.getInt("Precio1X");
		p1.porcDescuento1X = rs.getInt("PorcDescuento1X");
		p1.total1X = rs.getInt("Total1X");
		p1.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
		p1.atencionX = rs.getInt("AtencionX");
		p1.atencionY = rs.getInt("AtencionY");
		p1.despachoPorX = rs.getInt("DespachoPorX");
		p1.despachoPorY = rs.getInt("DespachoPorY");
		p1.numeroX = rs.getInt("numeroX");
		p1.numeroY = rs.getInt("numeroY");
		p1.vendedorX = rs.getInt("VendedorX");
		p1.vendedorY = rs.getInt("VendedorY");
		p1.cotizacionX = rs.getInt("CotizacionX");
		p1.cotizacionY = rs.getInt("CotizacionY");
		p1.comentarioX = rs.getInt("ComentarioX");
		p1.comentarioY = rs.getInt("ComentarioY");
		p1.usuarioX = rs.getInt("usuarioX");
		p1.usuarioY = rs.getInt("usuarioY");
		p1.registroX = rs.getInt("registroX");
		p1.registroY = rs.getInt("registroY");
		p1.imprimirSon = rs.getInt("ImprimirSon");
		p1.usarFormatoEspecial = rs.getInt("usarFormatoEspecial");
		p1.textoArriba = rs.getString("textoArriba");
		p1.porteX = rs.getInt("PorteX");
		p1.porteY = rs.getInt("PorteY");
		st.close();
		return p1;
	}

	public void updatePositionsSql(DbSession ed, ImpresionConfig p1) throws AppException {
		try {
			DbHelper.beginWrite(ed);
			Permisos.check(ed, 0);
			p1.prepare();
			// single quotes in the free text are doubled so they stay inside the SQL literal
			String textoArriba = p1.textoArriba == null ? null : p1.textoArriba.replace("'", "''");
			DbHelper.executeUpdate(ed, "UPDATE PosisImpB SET RayasOblicuas=" + p1.rayasOblicuas + ",FinDescripcionesY=" + p1.finDescripcionesY + ",kilosX=" + p1.kilosX + ",kilosY=" + p1.kilosY + ",kilos1X=" + p1.kilos1X + ",emisionX=" + p1.emisionX + ",EmisionY=" + p1.emisionY + ",DiaX=" + p1.diaX + ",DiaY=" + p1.diaY + ",MesX=" + p1.mesX + ",MesY=" + p1.mesY + ",AnoX=" + p1.anoX + ",AnoY=" + p1.anoY + ",AnoSin200X=" + p1.anoSin200X + ",AnoSin200Y=" + p1.anoSin200Y + ",AnoSin20X=" + p1.anoSin20X + ",AnoSin20Y=" + p1.anoSin20Y + ",VencimientoX=" + p1.vencimientoX + ",VencimientoY=" + p1.vencimientoY + ",NombreX=" + p1.nombreX + ",NombreY=" + p1.nombreY + ",RutX=" + p1.rutX + ",RutY=" + p1.rutY + ",DireccionX=" + p1.direccionX + ",DireccionY=" + p1.direccionY + ",ComunaX=" + p1.comunaX + ",ComunaY=" + p1.comunaY + ",CiudadX=" + p1.ciudadX + ",CiudadY=" + p1.ciudadY + ",Ciudad2X=" + p1.ciudad2X + ",Ciudad2Y=" + p1.ciudad2Y + ",FonoX=" + p1.fonoX + ",FonoY=" + p1.fonoY + ",FaxX=" + p1.faxX + ",FaxY=" + p1.faxY + ",CelularX=" + p1.celularX + ",CelularY=" + p1.celularY + ",GiroX=" + p1.giroX + ",GiroY=" + p1.giroY + ",OrdenCompraX=" + p1.ordenCompraX + ",OrdenCompraY=" + p1.ordenCompraY + ",CondicionesPagoX=" + p1.condicionesPagoX + ",CondicionesPagoY=" + p1.condicionesPagoY + ",subTotalX=" + p1.subTotalX + ",subTotalY=" + p1.subTotalY + ",NetoX=" + p1.netoX + ",NetoY=" + p1.netoY + ",IvaX=" + p1.ivaX + ",IvaY=" + p1.ivaY + ",PorcIvaX=" + p1.porcIvaX + ",PorcIvaY=" + p1.porcIvaY + ",TotalX=" + p1.totalX + ",TotalY=" + p1.totalY + ",palNetoX=" + p1.palNetoX + ",palIvaX=" + p1.palIvaX + ",palTotalX=" + p1.palTotalX + ",palRutX=" + p1.palRutX + ",palFonoX=" + p1.palFonoX + ",palCiudadX=" + p1.palCiudadX + ",palCodigoX=" + p1.palCodigoX + ",palCodigoY=" + p1.palCodigoY + ",palDetalleX=" + p1.palDetalleX + ",palCantidadX=" + p1.palCantidadX + ",palPrecioUX=" + p1.palPrecioUX + ",palTotalUX=" + p1.palTotalUX + ",TotalPalabrasX=" + p1.totalPalabrasX + ",TotalPalabrasY=" + p1.totalPalabrasY + ",TotalPalabras2X=" + p1.totalPalabras2X + ",TotalPalabras2Y=" + p1.totalPalabras2Y + ",TotalPalabrasFinX=" + p1.totalPalabrasFinX + ",PalDescuentoX=" + p1.palDescuentoX + ",PalDescuentoY=" + p1.palDescuentoY + ",DescuentoX=" + p1.descuentoX + ",DescuentoY=" + p1.descuentoY + ",PalTotalExentoX=" + p1.palTotalExentoX + ",PalTotalExentoY=" + p1.palTotalExentoY + ",ExentoX=" + p1.exentoX + ",ExentoY=" + p1.exentoY + ",UltTotalX=" + p1.ultTotalX + ",UltTotalY=" + p1.ultTotalY + ",ValoresTotalesX=" + p1.valoresTotalesX + ",DistanciaTotales=" + p1.distanciaTotales + ",NItemX=" + p1.nItemX + ",Codigo1X=" + p1.codigo1X + ",Unidad1X=" + p1.unidad1X + ",Cantidad1X=" + p1.cantidad1X + ",Cantidad1Y=" + p1.cantidad1Y + ",Producto1X=" + p1.producto1X + ",FinDescripcionX=" + p1.finDescripcionX + ",Precio1X=" + p1.precio1X + ",PorcDescuento1X=" + p1.porcDescuento1X + ",Total1X=" + p1.total1X + ",interlineadoDetalles=" + p1.interlineadoDetalles + ",AtencionX=" + p1.atencionX + ",AtencionY=" + p1.atencionY + ",DespachoPorX=" + p1.despachoPorX + ",DespachoPorY=" + p1.despachoPorY + ",numeroX=" + p1.numeroX + ",numeroY=" + p1.numeroY + ",VendedorX=" + p1.vendedorX + ",VendedorY=" + p1.vendedorY + ",CotizacionX=" + p1.cotizacionX + ",CotizacionY=" + p1.cotizacionY + ",ComentarioX=" + p1.comentarioX + ",ComentarioY=" + p1.comentarioY + ",usuarioX=" + p1.usuarioX + ",usuarioY=" + p1.usuarioY + ",registroX=" + p1.registroX + ",registroY=" + p1.registroY + ",ImprimirSon=" + p1.imprimirSon + ",usarFormatoEspecial=" + p1.usarFormatoEspecial + ",textoArriba='" + textoArriba + "'" + ",PorteX=" + p1.porteX + ",PorteY=" + p1.porteY);
			DbHelper.finish(ed);
		} catch (Exception e) {
			throw DbHelper.wrapException(ed, e);
		}
	}

	public void savePositions(DbSession ed, ImpresionConfig p1) throws AppException {
		try {
			DbHelper.beginWrite(ed);
			Permisos.check(ed, 0);
			p1.prepare();
			updatePosisImpBta(ed, p1);
			DbHelper.finish(ed);
		} catch (Exception e) {
			throw DbHelper.wrapException(ed, e);
		}		
	}

}
