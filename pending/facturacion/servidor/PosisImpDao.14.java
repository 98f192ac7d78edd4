package facturacion.servidor;

import facturacion.ent.InvoiceLayout;
import facturacion.ent.LetterLayout2;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;
import reutil.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PosisImpDao {

	/**
	 * This method opens no transaction or read session and does no Permisos check. Both are left
	 * to the caller.
	 */
	static LetterLayout2 loadLetterLayout(DbSession db) throws SQLException {
		ResultSet rs;
		LetterLayout2 ret;

		Statement st = DbHelper.getConnection(db).createStatement();
		rs = st.executeQuery("SELECT * FROM PosisImpSC");
		// Only the first row is used. The result of next() is ignored, so on an empty PosisImpSC
		// the first getter below throws SQLException because the cursor is not on a row.
		rs.next();
		ret = new LetterLayout2();

		// A SQL NULL in an int column comes back as 0 from getInt. A NULL in a text column comes
		// back as null from getString.
		ret.mostrarAno = rs.getInt("MostrarAno");
		ret.tipoLetra = rs.getString("TipoLetra");
		ret.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
		ret.textoEsquina = rs.getString("TextoEsquina");
		ret.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
		ret.textoEsquinaX = rs.getInt("TextoEsquinaX");
		ret.textoEsquinaY = rs.getInt("TextoEsquinaY");
		ret.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
		ret.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
		ret.conLogo = rs.getInt("ConLogo");
		ret.logoALaDerecha = rs.getInt("logoALaDerecha");
		ret.anchoMaxLogo = rs.getInt("anchoMaxLogo");
		ret.altoMaxLogo = rs.getInt("altoMaxLogo");
		ret.textoArribaDet = rs.getString("TextoArribaDet");
		ret.textoAbajoDet = rs.getString("TextoAbajoDet");
		ret.textoComentario = rs.getString("textoComentario");
		ret.comentarioConTitulo = rs.getInt("comentarioConTitulo");
		ret.detallesSoloMayusculas = rs.getInt("detallesSoloMayusculas");
		ret.conColNItem = rs.getInt("conColNItem");
		ret.conColCodigo = rs.getInt("conColCodigo");
		ret.conColCodigoProv = rs.getInt("conColCodigoProv");
		ret.porteLetraDetalles = rs.getInt("porteLetraDetalles");
		ret.conDireccion = rs.getInt("ConDireccion");
		ret.conComuna = rs.getInt("ConComuna");
		ret.conCiudad = rs.getInt("ConCiudad");
		ret.conFono = rs.getInt("ConFono");
		ret.conFax = rs.getInt("conFax");
		ret.textoAlPie = rs.getString("TextoAlPie");
		ret.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
		ret.orientacionH = rs.getInt("OrientacionH");
		ret.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
		ret.copias = rs.getString("copias");
		ret.mostrarCC = rs.getInt("mostrarCC");
		ret.topeImpY = rs.getInt("topeImpY");
		ret.ahorrarLineas = rs.getInt("ahorrarLineas");
		ret.porteX = rs.getInt("PorteX");
		ret.porteY = rs.getInt("PorteY");
		ret.ajusteX = rs.getInt("AjusteX");
		ret.ajusteY = rs.getInt("AjusteY");
		rs.close();
		// Running a second query on the same Statement is possible because the first result set
		// was closed above. Footer rows are added to itemsPie in Numero order.
		rs = st.executeQuery("SELECT * FROM ItemPieSC ORDER BY Numero");
		while (rs.next())
			ret.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs
					.getString("Contenido")));
		// Closing the Statement also closes the footer result set.
		st.close();
		return ret;
	}

	/**
	 * The order is: begin the transaction, check the permission, validate, then write. Anything
	 * thrown at any of these steps, including the check or validate, is passed to
	 * DbHelper.handleError, and its result is thrown.
	 */
	public void saveLetterLayout(DbSession ds, LetterLayout2 pi)
			throws AppException {
		try {

			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);
			pi.validate();

			// There is no WHERE clause, so this sets every row of PosisImpSC. Since the loader
			// reads only the first row, the table is used as a single settings row. Text fields
			// are passed as ? parameters, and numeric fields are concatenated into the SQL text.
			PreparedStatement ps = DbHelper
					.getConnection(ds)
					.prepareStatement(
							"UPDATE PosisImpSC SET MostrarAno="
									+ pi.mostrarAno
									+ ",TipoLetra=?"
									+ ",PorteLetraEsquina="
									+ pi.porteLetraEsquina
									+ ",DetallesSoloMayusculas="
									+ pi.detallesSoloMayusculas
									+ ",TextoEsquina=?"
									+ ",InterlineadoTextoEsquina="
									+ pi.interlineadoTextoEsquina
									+ ",TextoEsquinaX="
									+ pi.textoEsquinaX
									+ ",TextoEsquinaY="
									+ pi.textoEsquinaY
									+ ",textoEsquinaConTitulo="
									+ pi.textoEsquinaConTitulo
									+ ",textoEsquinaCentrado="
									+ pi.textoEsquinaCentrado
									+ ",conLogo="
									+ pi.conLogo
									+ ",logoALaDerecha="
									+ pi.logoALaDerecha
									+ ",anchoMaxLogo="
									+ pi.anchoMaxLogo
									+ ",altoMaxLogo="
									+ pi.altoMaxLogo
									+ ",TextoArribaDet=?"
									+ ",TextoAbajoDet=?"
									+ ",textoComentario=?"
									+ ","
									+ "comentarioConTitulo="
									+ pi.comentarioConTitulo
									+ ",conColNItem="
									+ pi.conColNItem
									+ ",conColCodigo="
									+ pi.conColCodigo
									+ ",conColCodigoProv="
									+ pi.conColCodigoProv
									+ ",porteLetraDetalles="
									+ pi.porteLetraDetalles
									+ ","
									+ "conDireccion="
									+ pi.conDireccion
									+ ",conComuna="
									+ pi.conComuna
									+ ",conCiudad="
									+ pi.conCiudad
									+ ",conFono="
									+ pi.conFono
									+ ",conFax="
									+ pi.conFax
									+ ",TextoAlPie=?"
									+ ",UnaSolaLineaAlPie="
									+ pi.unaSolaLineaAlPie
									+ ",OrientacionH="
									+ pi.orientacionH
									+ ",CentrarLogosAbajo="
									+ pi.centrarLogosAbajo
									+ ",mostrarCC="
									+ pi.mostrarCC
									+ ",copias=?"
									+ ",topeImpY="
									+ pi.topeImpY
									+ ",ahorrarLineas="
									+ pi.ahorrarLineas
									+ ",porteX="
									+ pi.porteX
									+ ",PorteY="
									+ pi.porteY
									+ ",AjusteX="
									+ pi.ajusteX
									+ ",AjusteY="
									+ pi.ajusteY);
			try {
				// The indexes follow the order of the ? placeholders in the statement text above:
				// TipoLetra, TextoEsquina, TextoArribaDet, TextoAbajoDet, textoComentario,
				// TextoAlPie, copias. Adding or moving a text column in the SQL shifts every later
				// index.
				ps.setString(1, pi.tipoLetra);
				ps.setString(2, pi.textoEsquina);
				ps.setString(3, pi.textoArribaDet);
				ps.setString(4, pi.textoAbajoDet);
				ps.setString(5, pi.textoComentario);
				ps.setString(6, pi.textoAlPie);
				ps.setString(7, pi.copias);
				ps.executeUpdate();
			} finally {
				ps.close();
			}

			// The footer items are replaced as a whole. Every row is deleted and the current list
			// is inserted again inside the transaction begun above, so the delete and the inserts
			// are committed together by commitTransaction. An empty itemsPie leaves ItemPieSC
			// empty.
			DbHelper.execute(ds, "DELETE FROM ItemPieSC");
			PreparedStatement psItem = DbHelper.getConnection(ds).prepareStatement(
					"INSERT INTO ItemPieSC (Numero, Etiqueta, Contenido) VALUES(?, ?, ?)");
			try {
				for (int i = 0; i < pi.itemsPie.size(); i++) {
					// itemsPie is read as a raw list, which is why the cast is needed. An element
					// of another type throws ClassCastException, and handleError receives it like
					// any other error.
					FooterItem item = (FooterItem) pi.itemsPie.get(i);
					// Numero is written as the list index, from 0 to size-1, so the ORDER BY
					// Numero in loadLetterLayout returns the items in the same order. For example,
					// three items are saved with Numero 0, 1 and 2.
					psItem.setInt(1, i);
					psItem.setString(2, item.label);
					psItem.setString(3, item.content);
					psItem.executeUpdate();
				}
			} finally {
				psItem.close();
			}
			DbHelper.commitTransaction(ds);
		} catch (Exception e) {
			throw DbHelper.handleError(ds, e);
		}
	}

	/**
	 * This wraps readInvoiceLayout in a read session that includes the permission check.
	 * DbHelper.end is reached only on success. On failure, control goes to handleError instead.
	 */
	public InvoiceLayout loadInvoiceLayout(DbSession db) throws AppException {
		try {
			DbHelper.beginRead(db);

			Permisos.check(db, 0);
			InvoiceLayout pi = readInvoiceLayout(db);
			DbHelper.end(db);
			return pi;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * This has the same shape as loadLetterLayout. Only the first row of PosisImpOD is used, an
	 * empty table makes the first getter throw SQLException, and no session or permission handling
	 * happens here.
	 */
	static InvoiceLayout readInvoiceLayout(DbSession db) throws SQLException {
		ResultSet rs;
		InvoiceLayout ret;

		Statement st = DbHelper.getConnection(db).createStatement();
		rs = st.executeQuery("SELECT * FROM PosisImpOD");
		rs.next();
		ret = new InvoiceLayout();

		// dtsEnMayusculas comes from ValoresDao rather than from PosisImpOD, and saveInvoiceLayout
		// does not write it back. It is read through the same session while rs is still open.
		ret.dtsEnMayusculas = ValoresDao.loadDTsEnMayusculas(db);
		ret.rayasOblicuas = rs.getInt("RayasOblicuas");
		ret.finDescripcionesY = rs.getInt("FinDescripcionesY");
		ret.emisionX = rs.getInt("EmisionX");
		ret.emisionY = rs.getInt("EmisionY");
		ret.diaX = rs.getInt("DiaX");
		ret.diaY = rs.getInt("DiaY");
		ret.mesX = rs.getInt("MesX");
		ret.mesY = rs.getInt("MesY");
		ret.mesEnPalX = rs.getInt("MesEnPalX");
		ret.mesEnPalY = rs.getInt("MesEnPalY");
		ret.anoX = rs.getInt("AnoX");
		ret.anoY = rs.getInt("AnoY");
		ret.anoSin200X = rs.getInt("AnoSin200X");
		ret.anoSin200Y = rs.getInt("AnoSin200Y");
		ret.anoSin20X = rs.getInt("AnoSin20X");
		ret.anoSin20Y = rs.getInt("AnoSin20Y");
		ret.vencimientoX = rs.getInt("VencimientoX");
		ret.vencimientoY = rs.getInt("VencimientoY");
		ret.nombreX = rs.getInt("NombreX");
		ret.nombreY = rs.getInt("NombreY");
		ret.rutX = rs.getInt("RutX");
		ret.rutY = rs.getInt("RutY");
		ret.direccionX = rs.getInt("DireccionX");
		ret.direccionY = rs.getInt("DireccionY");
		ret.comunaX = rs.getInt("ComunaX");
		ret.comunaY = rs.getInt("ComunaY");
		ret.ciudadX = rs.getInt("CiudadX");
		ret.ciudadY = rs.getInt("CiudadY");
		ret.ciudad2X = rs.getInt("Ciudad2X");
		ret.ciudad2Y = rs.getInt("Ciudad2Y");
		ret.fonoX = rs.getInt("FonoX");
		ret.fonoY = rs.getInt("FonoY");
		ret.faxX = rs.getInt("FaxX");
		ret.faxY = rs.getInt("FaxY");
		ret.celularX = rs.getInt("CelularX");
		ret.celularY = rs.getInt("CelularY");
		ret.giroX = rs.getInt("GiroX");
		ret.giroY = rs.getInt("GiroY");
		ret.nFacturaX = rs.getInt("NFacturaX");
		ret.nFacturaY = rs.getInt("NFacturaY");
		ret.guiaDespachoX = rs.getInt("GuiaDespachoX");
		ret.guiaDespachoY = rs.getInt("GuiaDespachoY");
		ret.guiaDespachoFinX = rs.getInt("GuiaDespachoFinX");
		ret.palSegunGuiasX = rs.getInt("palSegunGuiasX");
		ret.palSegunGuiasY = rs.getInt("palSegunGuiasY");
		ret.ordenCompraX = rs.getInt("OrdenCompraX");
		ret.ordenCompraY = rs.getInt("OrdenCompraY");
		ret.condicionesPagoX = rs.getInt("CondicionesPagoX");
		ret.condicionesPagoY = rs.getInt("CondicionesPagoY");
		ret.subTotalX = rs.getInt("subTotalX");
		ret.subTotalY = rs.getInt("subTotalY");
		ret.netoX = rs.getInt("NetoX");
		ret.netoY = rs.getInt("NetoY");
		ret.ivaX = rs.getInt("IvaX");
		ret.ivaY = rs.getInt("IvaY");
		ret.porcIvaX = rs.getInt("PorcIvaX");

		ret.porcIvaY = rs.getInt("PorcIvaY");
		ret.totalX = rs.getInt("TotalX");
		ret.totalY = rs.getInt("TotalY");
		ret.palNetoX = rs.getInt("palNetoX");
		ret.palIvaX = rs.getInt("palIvaX");
		ret.palTotalX = rs.getInt("palTotalX");
		ret.palRutX = rs.getInt("palRutX");
		ret.palFonoX = rs.getInt("palFonoX");
		ret.palCiudadX = rs.getInt("palCiudadX");
		ret.palCodigoX = rs.getInt("palCodigoX");
		ret.palCodigoY = rs.getInt("palCodigoY");
		ret.palDetalleX = rs.getInt("palDetalleX");
		ret.palCantidadX = rs.getInt("palCantidadX");
		ret.palPrecioUX = rs.getInt("palPrecioUX");
		ret.palTotalUX = rs.getInt("palTotalUX");
		ret.totalPalabrasX = rs.getInt("TotalPalabrasX");
		ret.totalPalabrasY = rs.getInt("TotalPalabrasY");
		ret.totalPalabras2X = rs.getInt("TotalPalabras2X");
		ret.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
		ret.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
		ret.palDescuentoX = rs.getInt("PalDescuentoX");
		ret.palDescuentoY = rs.getInt("PalDescuentoY");
		ret.descuentoX = rs.getInt("DescuentoX");
		ret.descuentoY = rs.getInt("DescuentoY");
		ret.palTotalExentoX = rs.getInt("PalTotalExentoX");
		ret.palTotalExentoY = rs.getInt("PalTotalExentoY");
		ret.exentoX = rs.getInt("ExentoX");
		ret.exentoY = rs.getInt("ExentoY");
		ret.ultTotalX = rs.getInt("UltTotalX");
		ret.ultTotalY = rs.getInt("UltTotalY");
		ret.valoresTotalesX = rs.getInt("ValoresTotalesX");
		ret.distanciaTotales = rs.getInt("DistanciaTotales");
		ret.nItemX = rs.getInt("NItemX");
		ret.codigo1X = rs.getInt("Codigo1X");
		ret.unidad1X = rs.getInt("Unidad1X");
		ret.cantidad1X = rs.getInt("Cantidad1X");
		ret.cantidad1Y = rs.getInt("Cantidad1Y");
		ret.producto1X = rs.getInt("Producto1X");
		ret.finDescripcionX = rs.getInt("FinDescripcionX");
		ret.precio1X = rs.getInt("Precio1X");
		ret.porcDescuento1X = rs.getInt("PorcDescuento1X");
		ret.totalNEX1X = rs.getInt("totalNEX1X");
		ret.totalBruto1X = rs.getInt("totalBruto1X");
		ret.iva1X = rs.getInt("iva1X");
		ret.total1X = rs.getInt("Total1X");
		// This column is the only BigDecimal here, so a SQL NULL stays null instead of becoming 0.
		ret.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
		ret.atencionX = rs.getInt("AtencionX");
		ret.atencionY = rs.getInt("AtencionY");
		ret.despachoPorX = rs.getInt("DespachoPorX");
		ret.despachoPorY = rs.getInt("DespachoPorY");
		ret.vendedorX = rs.getInt("VendedorX");
		ret.vendedorY = rs.getInt("VendedorY");
		ret.celVendedorX = rs.getInt("celVendedorX");
		ret.celVendedorY = rs.getInt("celVendedorY");
		ret.cotizacionX = rs.getInt("CotizacionX");
		ret.cotizacionY = rs.getInt("CotizacionY");
		ret.comentarioX = rs.getInt("ComentarioX");
		ret.comentarioY = rs.getInt("ComentarioY");
		ret.emailX = rs.getInt("emailX");
		ret.emailY = rs.getInt("emailY");
		ret.rutRetiradorX = rs.getInt("rutRetiradorX");
		ret.rutRetiradorY = rs.getInt("rutRetiradorY");
		ret.nombreRetiradorX = rs.getInt("nombreRetiradorX");
		ret.nombreRetiradorY = rs.getInt("nombreRetiradorY");
		ret.usuarioX = rs.getInt("usuarioX");
		ret.usuarioY = rs.getInt("usuarioY");
		ret.registroX = rs.getInt("registroX");
		ret.registroY = rs.getInt("registroY");

		ret.empresaTransporteX = rs.getInt("empresaTransporteX");
		ret.empresaTransporteY = rs.getInt("empresaTransporteY");
		ret.tipoDespachoX = rs.getInt("tipoDespachoX");
		ret.tipoDespachoY = rs.getInt("tipoDespachoY");
		ret.nBoletoX = rs.getInt("nBoletoX");
		ret.nBoletoY = rs.getInt("nBoletoY");

		ret.palDireccionX = rs.getInt("palDireccionX");
		ret.palComunaX = rs.getInt("palComunaX");
		ret.palFaxX = rs.getInt("palFaxX");
		ret.palGiroX = rs.getInt("palGiroX");
		ret.palOrdenCompraX = rs.getInt("palOrdenCompraX");
		ret.palGuiaDespachoX = rs.getInt("palGuiaDespachoX");
		ret.palFechaVencimientoX = rs.getInt("palFechaVencimientoX");
		ret.palVendedorX = rs.getInt("palVendedorX");
		ret.palCondicionPagoX = rs.getInt("palCondicionPagoX");

		ret.idImpAdic1 = rs.getInt("idImpAdic1");
		ret.idImpAdic2 = rs.getInt("idImpAdic2");
		ret.idImpAdic3 = rs.getInt("idImpAdic3");
		ret.porcImpAdic1X = rs.getInt("porcImpAdic1X");
		ret.porcImpAdic1Y = rs.getInt("porcImpAdic1Y");
		ret.porcImpAdic2X = rs.getInt("porcImpAdic2X");
		ret.porcImpAdic2Y = rs.getInt("porcImpAdic2Y");
		ret.porcImpAdic3X = rs.getInt("porcImpAdic3X");
		ret.porcImpAdic3Y = rs.getInt("porcImpAdic3Y");
		ret.porcOtroImpAdicX = rs.getInt("porcOtroImpAdicX");
		ret.porcOtroImpAdicY = rs.getInt("porcOtroImpAdicY");
		ret.montoImpAdic1X = rs.getInt("montoImpAdic1X");
		ret.montoImpAdic1Y = rs.getInt("montoImpAdic1Y");
		ret.montoImpAdic2X = rs.getInt("montoImpAdic2X");
		ret.montoImpAdic2Y = rs.getInt("montoImpAdic2Y");
		ret.montoImpAdic3X = rs.getInt("montoImpAdic3X");
		ret.montoImpAdic3Y = rs.getInt("montoImpAdic3Y");
		ret.montoOtroImpAdicX = rs.getInt("montoOtroImpAdicX");
		ret.montoOtroImpAdicY = rs.getInt("montoOtroImpAdicY");
		ret.imprimirSon = rs.getInt("ImprimirSon");
		ret.porteX = rs.getInt("PorteX");
		ret.porteY = rs.getInt("PorteY");
		st.close();
		return ret;
	}

	/**
	 * Unlike saveLetterLayout, this uses beginWrite and end around a single UPDATE, with no child
	 * table to replace.
	 */
	public void saveInvoiceLayout(DbSession ds, InvoiceLayout pi)
			throws AppException {
		try {
			DbHelper.beginWrite(ds);
			Permisos.check(ds, 0);
			pi.validate();

			// There is no WHERE clause, so every row of PosisImpOD is set. Every value is written
			// straight into the SQL text. interlineadoDetalles is written in BigDecimal's string
			// form, and the three idImpAdic values go through SqlFormat.formatId instead of being
			// concatenated as plain ints.
			DbHelper.execute(ds, "UPDATE PosisImpOD SET RayasOblicuas=" + pi.rayasOblicuas
					+ ",FinDescripcionesY=" + pi.finDescripcionesY + ",EmisionX=" + pi.emisionX
					+ ",EmisionY=" + pi.emisionY + ",DiaX=" + pi.diaX + ",DiaY=" + pi.diaY
					+ ",MesX=" + pi.mesX + ",MesY=" + pi.mesY + ",MesEnPalX="
					+ pi.mesEnPalX
					+ ",MesEnPalY=" + pi.mesEnPalY + ",AnoX=" + pi.anoX + ",AnoY=" + pi.anoY
					+ ",AnoSin200X=" + pi.anoSin200X + ",AnoSin200Y=" + pi.anoSin200Y
					+ ",AnoSin20X=" + pi.anoSin20X + ",AnoSin20Y=" + pi.anoSin20Y
					+ ",VencimientoX=" + pi.vencimientoX + ",VencimientoY=" + pi.vencimientoY
					+ ",NombreX=" + pi.nombreX + ",NombreY=" + pi.nombreY + ",RutX="
					+ pi.rutX + ",RutY=" + pi.rutY + ",DireccionX=" + pi.direccionX
					+ ",DireccionY=" + pi.direccionY + ",ComunaX=" + pi.comunaX
					+ ",ComunaY=" + pi.comunaY + ",CiudadX=" + pi.ciudadX + ",CiudadY="
					+ pi.ciudadY + ",Ciudad2X=" + pi.ciudad2X + ",Ciudad2Y=" + pi.ciudad2Y
					+ ",FonoX=" + pi.fonoX + ",FonoY=" + pi.fonoY + ",FaxX=" + pi.faxX
					+ ",FaxY=" + pi.faxY + ",CelularX=" + pi.celularX + ",CelularY="
					+ pi.celularY + ",NFacturaX=" + pi.nFacturaX + ",NFacturaY=" + pi.nFacturaY
					+ ",GiroX=" + pi.giroX + ",GiroY=" + pi.giroY + ",GuiaDespachoX="
					+ pi.guiaDespachoX + ",GuiaDespachoY=" + pi.guiaDespachoY + ",GuiaDespachoFinX="
					+ pi.guiaDespachoFinX + ",palSegunGuiasX=" + pi.palSegunGuiasX + ",palSegunGuiasY="
					+ pi.palSegunGuiasY + ",OrdenCompraX=" + pi.ordenCompraX + ",OrdenCompraY="
					+ pi.ordenCompraY + ",CondicionesPagoX=" + pi.condicionesPagoX
					+ ",CondicionesPagoY=" + pi.condicionesPagoY + ",subTotalX=" + pi.subTotalX
					+ ",subTotalY=" + pi.subTotalY + ",NetoX=" + pi.netoX + ",NetoY="
					+ pi.netoY + ",IvaX=" + pi.ivaX + ",IvaY=" + pi.ivaY
					+ ",PorcIvaX=" + pi.porcIvaX + ",PorcIvaY=" + pi.porcIvaY
					+ ",TotalX=" + pi.totalX + ",TotalY=" + pi.totalY + ",palNetoX="
					+ pi.palNetoX + ",palIvaX=" + pi.palIvaX + ",palTotalX=" + pi.palTotalX
					+ ",palRutX=" + pi.palRutX + ",palFonoX=" + pi.palFonoX
					+ ",palCiudadX=" + pi.palCiudadX + ",palCodigoX=" + pi.palCodigoX
					+ ",palCodigoY=" + pi.palCodigoY + ",palDetalleX=" + pi.palDetalleX
					+ ",palCantidadX=" + pi.palCantidadX + ",palPrecioUX=" + pi.palPrecioUX
					+ ",palTotalUX=" + pi.palTotalUX + ",TotalPalabrasX=" + pi.totalPalabrasX
					+ ",TotalPalabrasY=" + pi.totalPalabrasY + ",TotalPalabras2X="
					+ pi.totalPalabras2X + ",TotalPalabras2Y=" + pi.totalPalabras2Y
					+ ",TotalPalabrasFinX=" + pi.totalPalabrasFinX + ",PalDescuentoX="
					+ pi.palDescuentoX + ",PalDescuentoY=" + pi.palDescuentoY + ",DescuentoX="
					+ pi.descuentoX + ",DescuentoY=" + pi.descuentoY + ",PalTotalExentoX="
					+ pi.palTotalExentoX + ",PalTotalExentoY=" + pi.palTotalExentoY + ",ExentoX="
					+ pi.exentoX + ",ExentoY=" + pi.exentoY + ",UltTotalX=" + pi.ultTotalX
					+ ",UltTotalY=" + pi.ultTotalY + ",ValoresTotalesX=" + pi.valoresTotalesX
					+ ",DistanciaTotales=" + pi.distanciaTotales + ",NItemX=" + pi.nItemX
					+ ",Codigo1X=" + pi.codigo1X + ",Unidad1X=" + pi.unidad1X
					+ ",Cantidad1X=" + pi.cantidad1X + ",Cantidad1Y=" + pi.cantidad1Y
					+ ",Producto1X=" + pi.producto1X + ",FinDescripcionX=" + pi.finDescripcionX
					+ ",Precio1X=" + pi.precio1X + ",PorcDescuento1X=" + pi.porcDescuento1X
					+ ",totalNEX1X=" + pi.totalNEX1X + ",totalBruto1X=" + pi.totalBruto1X
					+ ",iva1X=" + pi.iva1X + ",Total1X=" + pi.total1X
					+ ",interlineadoDetalles=" + pi.interlineadoDetalles + ",AtencionX="
					+ pi.atencionX + ",AtencionY=" + pi.atencionY + ",DespachoPorX="
					+ pi.despachoPorX + ",DespachoPorY=" + pi.despachoPorY + ",VendedorX="
					+ pi.vendedorX + ",VendedorY=" + pi.vendedorY + ",celVendedorX="
					+ pi.celVendedorX + ",celVendedorY=" + pi.celVendedorY + ",CotizacionX="
					+ pi.cotizacionX + ",CotizacionY=" + pi.cotizacionY + ",ComentarioX="
					+ pi.comentarioX + ",ComentarioY=" + pi.comentarioY + ",emailX=" + pi.emailX
					+ ",emailY=" + pi.emailY + ",rutRetiradorX=" + pi.rutRetiradorX
					+ ",rutRetiradorY=" + pi.rutRetiradorY + ",nombreRetiradorX="
					+ pi.nombreRetiradorX + ",nombreRetiradorY=" + pi.nombreRetiradorY
					+ ",palDireccionX=" + pi.palDireccionX + ",palComunaX=" + pi.palComunaX
					+ ",palFaxX=" + pi.palFaxX + ",palGiroX=" + pi.palGiroX
					+ ",palOrdenCompraX=" + pi.palOrdenCompraX + ",palGuiaDespachoX="
					+ pi.palGuiaDespachoX + ",palFechaVencimientoX=" + pi.palFechaVencimientoX
					+ ",palVendedorX=" + pi.palVendedorX + ",palCondicionPagoX="
					+ pi.palCondicionPagoX + ",empresaTransporteX=" + pi.empresaTransporteX
					+ ",empresaTransporteY=" + pi.empresaTransporteY + ",tipoDespachoX="
					+ pi.tipoDespachoX + ",tipoDespachoY=" + pi.tipoDespachoY + ",nBoletoX="
					+ pi.nBoletoX + ",nBoletoY=" + pi.nBoletoY + ",usuarioX="
					+ pi.usuarioX + ",usuarioY=" + pi.usuarioY + ",ImprimirSon=" + pi.imprimirSon
					+ ",idImpAdic1=" + SqlFormat.formatId(pi.idImpAdic1) + ",idImpAdic2="
					+ SqlFormat.formatId(pi.idImpAdic2) + ",idImpAdic3="
					+ SqlFormat.formatId(pi.idImpAdic3) + ",porcImpAdic1X=" + pi.porcImpAdic1X
					+ ",porcImpAdic1Y=" + pi.porcImpAdic1Y + ",montoImpAdic1X="
					+ pi.montoImpAdic1X + ",montoImpAdic1Y=" + pi.montoImpAdic1Y + ",porcImpAdic2X="
					+ pi.porcImpAdic2X + ",porcImpAdic2Y=" + pi.porcImpAdic2Y + ",montoImpAdic2X="
					+ pi.montoImpAdic2X + ",montoImpAdic2Y=" + pi.montoImpAdic2Y + ",porcImpAdic3X="
					+ pi.porcImpAdic3X + ",porcImpAdic3Y=" + pi.porcImpAdic3Y + ",montoImpAdic3X="
					+ pi.montoImpAdic3X + ",montoImpAdic3Y=" + pi.montoImpAdic3Y
					+ ",porcOtroImpAdicX=" + pi.porcOtroImpAdicX + ",porcOtroImpAdicY="
					+ pi.porcOtroImpAdicY + ",montoOtroImpAdicX=" + pi.montoOtroImpAdicX
					+ ",montoOtroImpAdicY=" + pi.montoOtroImpAdicY + ",registroX="
					+ pi.registroX + ",registroY=" + pi.registroY + ",PorteX=" + pi.porteX
					+ ",PorteY=" + pi.porteY);
			DbHelper.end(ds);
		} catch (Exception e) {
			throw DbHelper.handleError(ds, e);
		}
	}
}
