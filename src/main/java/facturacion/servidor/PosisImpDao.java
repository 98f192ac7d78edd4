package facturacion.servidor;

import facturacion.ent.LetterFormLayout;
import facturacion.ent.OftLayout;
import facturacion.ent.OtOrvPrintLayout;
import facturacion.ent.OtgLayout;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import facturacion.ent.FixedLine;
import facturacion.ent.GrLayout;
import facturacion.ent.HeaderLabel;
import facturacion.ent.PrintPosisLayout;
import facturacion.ent.PrintText;

import facturacion.ent.PrintLayout;
import reutil.SqlFormat;
import facturacion.ent.PrintLayout2;
import facturacion.ent.ImpresionPosiciones;
import facturacion.ent.ImpresionConfig;
import facturacion.ent.ConfigImpresionCotizacion;
import java.sql.PreparedStatement;
import facturacion.ent.ConfigImpresionGasto;
import facturacion.ent.ConfigImpresionNotaVenta;
import facturacion.ent.ConfigImpresionOtta;
import facturacion.ent.ConfigImpresionPagoC;
import facturacion.ent.CELayout;
import facturacion.ent.CotParcialLayout;
import facturacion.ent.PagoVLayout;
import facturacion.ent.CornerPrintLayout;
import facturacion.ent.PrintLayoutOC;
import facturacion.ent.PrintLayoutOCParcial;
import facturacion.ent.PrintLayoutOT;
import facturacion.ent.LetterLayout2;
import facturacion.ent.PrintLayoutTI;
import facturacion.ent.PrintLayoutVA;
import facturacion.ent.PrintLayoutVC;
import facturacion.ent.PrintLayoutVD;
import facturacion.ent.PrintLayoutVE;
import facturacion.ent.PrintLayoutVS;
import facturacion.ent.PrintLayoutVT;
import facturacion.ent.InvoiceLayout;

/**
 * Acceso a datos de las posiciones de impresión.
 */
public class PosisImpDao { 

	/**
	 * Opens the read, checks permission 0, then delegates to loadLetterFormLayout. Any exception,
	 * including one from Permisos.check, goes to DbHelper.handleException and whatever that
	 * returns is thrown.
	 */
	public LetterFormLayout getLetterFormLayout(DbSession ds) throws AppException {
		try {
			DbHelper.startRead(ds);
			Permisos.check(ds, 0);

			LetterFormLayout p = loadLetterFormLayout(ds);
			DbHelper.endRead(ds);
			return p;
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}
	
	/**
	 * Package-level entry point with no permission check and no startRead or endRead. The caller
	 * must already hold an open read on ds, so other server code can load the layout inside its
	 * own session.
	 */
	static LetterFormLayout loadLetterFormLayout(DbSession ds) throws SQLException {
		Statement st = DbHelper.getConnection(ds).createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM PosisImpresionLF");
		// The layout tables are read as a single row: only the first row is used. On an empty
		// table the getInt calls throw SQLException, since the cursor is not on a row.
		rs.next();
		LetterFormLayout p = new LetterFormLayout();
		p.rayasOblicuas = rs.getInt("RayasOblicuas");
		p.finDescripcionesY = rs.getInt("FinDescripcionesY");
		p.emisionX = rs.getInt("EmisionX");
		p.emisionY = rs.getInt("EmisionY");
		p.diaX = rs.getInt("DiaX");
		p.diaY = rs.getInt("DiaY");
		p.mesX = rs.getInt("MesX");
		p.mesY = rs.getInt("MesY");
		p.anoX = rs.getInt("AnoX");
		p.anoY = rs.getInt("AnoY");
		p.anoSin200X = rs.getInt("AnoSin200X");
		p.anoSin200Y = rs.getInt("AnoSin200Y");
		p.anoSin20X = rs.getInt("AnoSin20X");
		p.anoSin20Y = rs.getInt("AnoSin20Y");
		p.vencimientoX = rs.getInt("VencimientoX");
		p.vencimientoY = rs.getInt("VencimientoY");
		p.nombreX = rs.getInt("NombreX");
		p.nombreY = rs.getInt("NombreY");
		p.rutX = rs.getInt("RutX");
		p.rutY = rs.getInt("RutY");
		p.direccionX = rs.getInt("DireccionX");
		p.direccionY = rs.getInt("DireccionY");
		p.comunaX = rs.getInt("ComunaX");
		p.comunaY = rs.getInt("ComunaY");
		p.ciudadX = rs.getInt("CiudadX");
		p.ciudadY = rs.getInt("CiudadY");
		p.fonoX = rs.getInt("FonoX");
		p.fonoY = rs.getInt("FonoY");
		p.faxX = rs.getInt("FaxX");
		p.faxY = rs.getInt("FaxY");
		p.celularX = rs.getInt("CelularX");
		p.celularY = rs.getInt("CelularY");
		p.giroX = rs.getInt("GiroX");
		p.giroY = rs.getInt("GiroY");
		p.condicionesPagoX = rs.getInt("CondicionesPagoX");
		p.condicionesPagoY = rs.getInt("CondicionesPagoY");
		p.palTotalADeducirX = rs.getInt("PalTotalADeducirX");
		p.palTotalADeducirY = rs.getInt("PalTotalADeducirY");
		p.valoresTotalesX = rs.getInt("ValoresTotalesX");
		p.distanciaTotales = rs.getInt("DistanciaTotales");
		p.totalX = rs.getInt("TotalX");
		p.totalY = rs.getInt("TotalY");
		p.totalPalabrasX = rs.getInt("TotalPalabrasX");
		p.totalPalabrasY = rs.getInt("TotalPalabrasY");
		p.totalPalabras2X = rs.getInt("TotalPalabras2X");
		p.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
		p.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
		p.palTotalX = rs.getInt("PalTotalX");
		p.palTotalY = rs.getInt("PalTotalY");
		p.subTotalX = rs.getInt("subTotalX");
		p.subTotalY = rs.getInt("subTotalY");
		p.ivaTercerosX = rs.getInt("ivaTercerosX");
		p.ivaTercerosY = rs.getInt("ivaTercerosY");
		p.subTotalCIVAX = rs.getInt("subTotalCIVAX");
		p.subTotalCIVAY = rs.getInt("subTotalCIVAY");
		p.palTotalExentoX = rs.getInt("palTotalExentoX");
		p.palTotalExentoY = rs.getInt("palTotalExentoY");
		p.exentoX = rs.getInt("exentoX");
		p.exentoY = rs.getInt("exentoY");
		p.comisionMartilloX = rs.getInt("ComisionMartilloX");
		p.comisionMartilloY = rs.getInt("ComisionMartilloY");
		p.porcComisionMartilloX = rs.getInt("PorcComisionMartilloX");
		p.porcComisionMartilloY = rs.getInt("PorcComisionMartilloY");
		p.ivaComisionMartilloX = rs.getInt("IvaComisionMartilloX");
		p.ivaComisionMartilloY = rs.getInt("IvaComisionMartilloY");
		p.otrosCargosX = rs.getInt("OtrosCargosX");
		p.otrosCargosY = rs.getInt("OtrosCargosY");
		p.ivaOtrosCargosX = rs.getInt("IvaOtrosCargosX");
		p.ivaOtrosCargosY = rs.getInt("IvaOtrosCargosY");
		p.totalOtrosCargosX = rs.getInt("TotalOtrosCargosX");
		p.totalOtrosCargosY = rs.getInt("TotalOtrosCargosY");
		p.totalCargosX = rs.getInt("TotalCargosX");
		p.totalCargosY = rs.getInt("TotalCargosY");
		p.noMostrarCargosDinamicamente = rs.getInt("NoMostrarCargosDinamicamente");
		p.porcIvaX = rs.getInt("PorcIvaX");
		p.porcIvaY = rs.getInt("PorcIvaY");
		p.nItemX = rs.getInt("NItemX");
		p.nLote1X = rs.getInt("NLote1X");
		p.cantidad1X = rs.getInt("Cantidad1X");
		p.cantidad1Y = rs.getInt("Cantidad1Y");
		p.producto1X = rs.getInt("Producto1X");
		p.finDescripcionX = rs.getInt("FinDescripcionX");
		p.precio1X = rs.getInt("Precio1X");
		p.total1X = rs.getInt("Total1X");
		// Read as BigDecimal so that line spacing can be fractional. A NULL column gives null
		// here, while getInt gives 0 for NULL.
		p.interlineadoDetalles = rs.getBigDecimal("InterlineadoDetalles");
		p.atencionX = rs.getInt("AtencionX");
		p.atencionY = rs.getInt("AtencionY");
		p.nRemateX = rs.getInt("NRemateX");
		p.nRemateY = rs.getInt("NRemateY");
		p.comentarioX = rs.getInt("ComentarioX");
		p.comentarioY = rs.getInt("ComentarioY");
		p.fechaRemateX = rs.getInt("FechaRemateX");
		p.fechaRemateY = rs.getInt("FechaRemateY");
		p.guiasX = rs.getInt("GuiasX");
		p.guiasY = rs.getInt("GuiasY");
		p.finGuiasX = rs.getInt("FinGuiasX");
		p.nLineasGuias = rs.getInt("NLineasGuias");
		p.numeroX = rs.getInt("NumeroX");
		p.numeroY = rs.getInt("NumeroY");
		p.imprimirSon = rs.getInt("ImprimirSon");
		p.porteX = rs.getInt("PorteX");
		p.porteY = rs.getInt("PorteY");

		st.close();
		
		return p;
	}

	/**
	 * Fills the same LetterFormLayout class from PosisImpresionL instead of PosisImpresionLF. A
	 * column added to the layout has to be mapped in both places. The order of the assignments
	 * does not matter because every value is read by column name.
	 */
	public LetterFormLayout getLetterLayout(DbSession ds) throws AppException {
		try {
			DbHelper.startRead(ds);
			Permisos.check(ds, 0);

			Statement st = DbHelper.getConnection(ds).createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM PosisImpresionL");
			rs.next();
			LetterFormLayout p = new LetterFormLayout();
			p.rayasOblicuas = rs.getInt("RayasOblicuas");
			p.finDescripcionesY = rs.getInt("FinDescripcionesY");
			p.emisionX = rs.getInt("EmisionX");
			p.emisionY = rs.getInt("EmisionY");
			p.diaX = rs.getInt("DiaX");
			p.diaY = rs.getInt("DiaY");
			p.mesX = rs.getInt("MesX");
			p.mesY = rs.getInt("MesY");
			p.anoX = rs.getInt("AnoX");
			p.anoY = rs.getInt("AnoY");
			p.anoSin200X = rs.getInt("AnoSin200X");
			p.anoSin200Y = rs.getInt("AnoSin200Y");
			p.anoSin20X = rs.getInt("AnoSin20X");
			p.anoSin20Y = rs.getInt("AnoSin20Y");
			p.vencimientoX = rs.getInt("VencimientoX");
			p.vencimientoY = rs.getInt("VencimientoY");
			p.nombreX = rs.getInt("NombreX");
			p.nombreY = rs.getInt("NombreY");
			p.rutX = rs.getInt("RutX");
			p.rutY = rs.getInt("RutY");
			p.direccionX = rs.getInt("DireccionX");
			p.direccionY = rs.getInt("DireccionY");
			p.comunaX = rs.getInt("ComunaX");
			p.comunaY = rs.getInt("ComunaY");
			p.ciudadX = rs.getInt("CiudadX");
			p.ciudadY = rs.getInt("CiudadY");
			p.fonoX = rs.getInt("FonoX");
			p.fonoY = rs.getInt("FonoY");
			p.faxX = rs.getInt("FaxX");
			p.faxY = rs.getInt("FaxY");
			p.celularX = rs.getInt("CelularX");
			p.celularY = rs.getInt("CelularY");
			p.giroX = rs.getInt("GiroX");
			p.giroY = rs.getInt("GiroY");
			p.condicionesPagoX = rs.getInt("CondicionesPagoX");
			p.condicionesPagoY = rs.getInt("CondicionesPagoY");
			p.subTotalX = rs.getInt("subTotalX");
			p.subTotalY = rs.getInt("subTotalY");
			p.ivaTercerosX = rs.getInt("ivaTercerosX");
			p.ivaTercerosY = rs.getInt("ivaTercerosY");
			p.subTotalCIVAX = rs.getInt("subTotalCIVAX");
			p.subTotalCIVAY = rs.getInt("subTotalCIVAY");
			p.palTotalExentoX = rs.getInt("palTotalExentoX");
			p.palTotalExentoY = rs.getInt("palTotalExentoY");
			p.exentoX = rs.getInt("exentoX");
			p.exentoY = rs.getInt("exentoY");
			p.palTotalADeducirX = rs.getInt("PalTotalADeducirX");
			p.palTotalADeducirY = rs.getInt("PalTotalADeducirY");
			p.valoresTotalesX = rs.getInt("ValoresTotalesX");
			p.distanciaTotales = rs.getInt("DistanciaTotales");
			p.totalX = rs.getInt("TotalX");
			p.totalY = rs.getInt("TotalY");
			p.totalPalabrasX = rs.getInt("TotalPalabrasX");
			p.totalPalabrasY = rs.getInt("TotalPalabrasY");
			p.totalPalabras2X = rs.getInt("TotalPalabras2X");
			p.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
			p.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
			p.palTotalX = rs.getInt("PalTotalX");
			p.palTotalY = rs.getInt("PalTotalY");
			p.comisionMartilloX = rs.getInt("ComisionMartilloX");
			p.comisionMartilloY = rs.getInt("ComisionMartilloY");
			p.porcComisionMartilloX = rs.getInt("PorcComisionMartilloX");
			p.porcComisionMartilloY = rs.getInt("PorcComisionMartilloY");
			p.ivaComisionMartilloX = rs.getInt("IvaComisionMartilloX");
			p.ivaComisionMartilloY = rs.getInt("IvaComisionMartilloY");
			p.otrosCargosX = rs.getInt("OtrosCargosX");
			p.otrosCargosY = rs.getInt("OtrosCargosY");
			p.ivaOtrosCargosX = rs.getInt("IvaOtrosCargosX");
			p.ivaOtrosCargosY = rs.getInt("IvaOtrosCargosY");
			p.totalOtrosCargosX = rs.getInt("TotalOtrosCargosX");
			p.totalOtrosCargosY = rs.getInt("TotalOtrosCargosY");
			p.totalCargosX = rs.getInt("TotalCargosX");
			p.totalCargosY = rs.getInt("TotalCargosY");
			p.noMostrarCargosDinamicamente = rs.getInt("NoMostrarCargosDinamicamente");
			p.porcIvaX = rs.getInt("PorcIvaX");
			p.porcIvaY = rs.getInt("PorcIvaY");
			p.nItemX = rs.getInt("NItemX");
			p.nLote1X = rs.getInt("NLote1X");
			p.cantidad1X = rs.getInt("Cantidad1X");
			p.cantidad1Y = rs.getInt("Cantidad1Y");
			p.producto1X = rs.getInt("Producto1X");
			p.finDescripcionX = rs.getInt("FinDescripcionX");
			p.precio1X = rs.getInt("Precio1X");
			p.total1X = rs.getInt("Total1X");
			p.interlineadoDetalles = rs.getBigDecimal("InterlineadoDetalles");
			p.atencionX = rs.getInt("AtencionX");
			p.atencionY = rs.getInt("AtencionY");
			p.nRemateX = rs.getInt("NRemateX");
			p.nRemateY = rs.getInt("NRemateY");
			p.comentarioX = rs.getInt("ComentarioX");
			p.comentarioY = rs.getInt("ComentarioY");
			p.fechaRemateX = rs.getInt("FechaRemateX");
			p.fechaRemateY = rs.getInt("FechaRemateY");
			p.guiasX = rs.getInt("GuiasX");
			p.guiasY = rs.getInt("GuiasY");
			p.finGuiasX = rs.getInt("FinGuiasX");
			p.nLineasGuias = rs.getInt("NLineasGuias");
			p.numeroX = rs.getInt("NumeroX");
			p.numeroY = rs.getInt("NumeroY");
			p.imprimirSon = rs.getInt("ImprimirSon");
			p.porteX = rs.getInt("PorteX");
			p.porteY = rs.getInt("PorteY");
			st.close();
			DbHelper.endRead(ds);
			return p;
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}

	/**
	 * Reads the single PosisImpOTG row: size and offset values, orientation, and three text
	 * fields.
	 */
	public OtgLayout getOtgLayout(DbSession ds) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);

			Statement st = DbHelper.getConnection(ds).createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM PosisImpOTG");
			rs.next();
			OtgLayout p = new OtgLayout();
			p.porteX = rs.getInt("porteX");
			p.porteY = rs.getInt("porteY");
			p.ajusteX = rs.getInt("ajusteX");
			p.ajusteY = rs.getInt("ajusteY");
			p.orientacionH = rs.getInt("orientacionH");
			// getString gives null for a NULL column, and saveOtgLayout hands that null to
			// escapeSql when the layout is saved.
			p.datosEmpresa = rs.getString("datosEmpresa");
			p.tipoLetra = rs.getString("tipoLetra");
			p.condiciones = rs.getString("condiciones");
			p.porteLetraCondiciones = rs.getInt("porteLetraCondiciones");
			st.close();
			DbHelper.endRead(ds);
			return p;
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}

	/**
	 * Both the permission check and the UPDATE run inside the write that startWrite opens.
	 * commitWrite is reached only when both succeed.
	 */
	public void saveOtgLayout(DbSession ds, OtgLayout p) throws AppException {
		try {
			DbHelper.startWrite(ds);
			Permisos.check(ds, 0);

			// A single UPDATE with no WHERE clause writes every column of PosisImpOTG. Ints go in
			// as plain numbers, and the three text fields go through escapeSql.
			DbHelper.execute(ds, "UPDATE PosisImpOTG SET "
					+ "porteX="+p.porteX+",porteY="+p.porteY+",ajusteX="+p.ajusteX+",ajusteY="+p.ajusteY+",orientacionH="+p.orientacionH+", "
					+ "datosEmpresa='"+escapeSql(p.datosEmpresa)+"', "
					+ "condiciones='"+escapeSql(p.condiciones)+"', porteLetraCondiciones="+p.porteLetraCondiciones+", "
					+ "tipoLetra='"+escapeSql(p.tipoLetra)+"'");

			DbHelper.commitWrite(ds);
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}

	/**
	 * The public wrapper adds the read session and permission check around loadOftLayout, which
	 * does the actual mapping.
	 */
	public OftLayout getOftLayout(DbSession ds) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);

			OftLayout p = PosisImpDao.loadOftLayout(ds);
			DbHelper.endRead(ds);
			return p;
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}
	
	/**
	 * Like loadLetterFormLayout, this needs an open read on ds from the caller. It returns the
	 * settings from the first PosisImpOFT row plus every ItemPieOFT row.
	 */
	static OftLayout loadOftLayout(DbSession ds) throws SQLException {
 		Statement st = DbHelper.getConnection(ds).createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM PosisImpOFT");
		rs.next();
		OftLayout p = new OftLayout();
		p.detalleExtendidoAlFinal = rs.getInt("detalleExtendidoAlFinal");
		p.codigoISO = rs.getString("codigoISO");
		p.mostrarAno = rs.getInt("MostrarAno");
		p.tipoLetra = rs.getString("TipoLetra");
		p.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
		p.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
		p.textoEsquina = rs.getString("TextoEsquina");
		p.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
		p.textoEsquinaX = rs.getInt("TextoEsquinaX");
		p.textoEsquinaY = rs.getInt("TextoEsquinaY");
		p.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
		p.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
		p.conLogo = rs.getInt("ConLogo");
		p.logoALaDerecha = rs.getInt("logoALaDerecha");
		p.textoArribaDet = rs.getString("TextoArribaDet");
		p.textoAbajoDet = rs.getString("TextoAbajoDet");
		p.textoComentario = rs.getString("TextoComentario");
		p.comentarioConTitulo = rs.getInt("ComentarioConTitulo");
		p.textoAbajoAceptacionCliente = rs.getString("TextoAbajoAceptacionCliente");
		p.conDireccion = rs.getInt("ConDireccion");
		p.conComuna = rs.getInt("ConComuna");
		p.conCiudad = rs.getInt("ConCiudad");
		p.conFono = rs.getInt("ConFono");
		p.conFax = rs.getInt("ConFax");
		p.conColNItem = rs.getInt("ConColNItem");
		p.conColCodigo = rs.getInt("ConColCodigo");
		p.conColUnidad = rs.getInt("ConColUnidad");
		p.textoAlPie = rs.getString("TextoAlPie");
		p.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
		p.usarDiasValidez = rs.getInt("UsarDiasValidez");
		p.vendedorAbajo = rs.getInt("VendedorAbajo");
		p.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
		p.conAceptacionCliente = rs.getInt("ConAceptacionCliente");
		p.orientacionH = rs.getInt("OrientacionH");
		p.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
		p.porteX = rs.getInt("PorteX");
		p.porteY = rs.getInt("PorteY");
		p.ajusteX = rs.getInt("AjusteX");
		p.ajusteY = rs.getInt("AjusteY");
		// The result set is closed before the same Statement runs the footer query. Closing st
		// further down also closes that second result set.
		rs.close();
		// Footer items come from a separate table, one row per item. They are appended in Numero
		// order, which is the order saveOftLayout wrote them.
		rs = st.executeQuery("SELECT * FROM ItemPieOFT ORDER BY Numero");
		while (rs.next())
			p.footerItems.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
		st.close();
		return p;
		
	}	

	/**
	 * The main row and the whole footer list are saved inside one write. The footer table ends up
	 * holding exactly p.footerItems.
	 */
	public void saveOftLayout(DbSession ds, OftLayout p) throws AppException {
		try {
			DbHelper.startWrite(ds);
			Permisos.check(ds, 0);

			// The UPDATE has no WHERE clause, so it sets every row of PosisImpOFT; the loaders
			// read only the first row. Int fields are concatenated as numbers, and text fields are
			// wrapped in quotes after escapeSql.
			DbHelper.execute(ds,"UPDATE PosisImpOFT SET codigoISO='"+escapeSql(p.codigoISO)+"'"
					+ ",detalleExtendidoAlFinal="+p.detalleExtendidoAlFinal+",mostrarAno="+p.mostrarAno+",TipoLetra='"+escapeSql(p.tipoLetra)+"',PorteLetraEsquina="+p.porteLetraEsquina+",DetallesSoloMayusculas="+p.detallesSoloMayusculas+",TextoEsquina='"+escapeSql(p.textoEsquina)+"',InterlineadoTextoEsquina="+p.interlineadoTextoEsquina+",TextoEsquinaX="+p.textoEsquinaX+",TextoEsquinaY="+p.textoEsquinaY+",textoEsquinaConTitulo="+p.textoEsquinaConTitulo+",textoEsquinaCentrado="+p.textoEsquinaCentrado+",conLogo="+p.conLogo+",logoALaDerecha="+p.logoALaDerecha+",TextoArribaDet='"+escapeSql(p.textoArribaDet)+"',TextoAbajoDet='"+escapeSql(p.textoAbajoDet)+"',TextoComentario='"+escapeSql(p.textoComentario)+"',ComentarioConTitulo="+p.comentarioConTitulo+",TextoAbajoAceptacionCliente='"+escapeSql(p.textoAbajoAceptacionCliente)+"',ConDireccion="+p.conDireccion+",ConComuna="+p.conComuna+",ConCiudad="+p.conCiudad+",ConFono="+p.conFono+",ConFax="+p.conFax+",ConColNItem="+p.conColNItem+",ConColCodigo="+p.conColCodigo+",ConColUnidad="+p.conColUnidad+",TextoAlPie='"+escapeSql(p.textoAlPie)+"',UnaSolaLineaAlPie="+p.unaSolaLineaAlPie+",UsarDiasValidez="+p.usarDiasValidez+",VendedorAbajo="+p.vendedorAbajo+",VendedorAbajoIzq="+p.vendedorAbajoIzq+",ConAceptacionCliente="+p.conAceptacionCliente+",OrientacionH="+p.orientacionH+",CentrarLogosAbajo="+p.centrarLogosAbajo+",PorteX="+p.porteX+",PorteY="+p.porteY+",AjusteX="+p.ajusteX+",AjusteY="+p.ajusteY);
			// Footer rows are replaced as a whole rather than matched one by one. Because this
			// delete, the inserts and commitWrite share one write, a failing insert skips the
			// commit.
			DbHelper.execute(ds, "DELETE FROM ItemPieOFT");
			// Numero is the list index, 0 to size-1, so loading with ORDER BY Numero gives back
			// the saved order. Three items are stored as 0, 1 and 2. An empty list leaves
			// ItemPieOFT with no rows.
			for (int i = 0; i < p.footerItems.size(); i++)
				DbHelper.execute(ds, "INSERT INTO ItemPieOFT (Numero, Etiqueta, Contenido) "
						+ "VALUES("+i+", '"+escapeSql(p.footerItems.get(i).label)+"', '"+escapeSql(p.footerItems.get(i).value)+"')");
			DbHelper.commitWrite(ds);
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}
	
	/**
	 * Follows the same pattern as loadOftLayout, using PosisImpOTOrv and ItemPieOTOrv. It maps a
	 * smaller set of columns, for example it has no ConColUnidad or aceptación fields.
	 */
	public OtOrvPrintLayout getOtrvLayout(DbSession ds) throws AppException {
		try {
			DbHelper.startRead(ds);
			Permisos.check(ds, 0);

			Statement st = DbHelper.getConnection(ds).createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM PosisImpOTOrv");
			rs.next();
			OtOrvPrintLayout p = new OtOrvPrintLayout();
			p.mostrarAno = rs.getInt("MostrarAno");
			p.tipoLetra = rs.getString("TipoLetra");
			p.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
			p.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
			p.textoEsquina = rs.getString("TextoEsquina");
			p.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
			p.textoEsquinaX = rs.getInt("TextoEsquinaX");
			p.textoEsquinaY = rs.getInt("TextoEsquinaY");
			p.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
			p.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
			p.conLogo = rs.getInt("ConLogo");
			p.logoALaDerecha = rs.getInt("logoALaDerecha");
			p.textoArribaDet = rs.getString("TextoArribaDet");
			p.textoAbajoDet = rs.getString("TextoAbajoDet");
			p.textoComentario = rs.getString("TextoComentario");
			p.comentarioConTitulo = rs.getInt("ComentarioConTitulo");
			p.conDireccion = rs.getInt("ConDireccion");
			p.conComuna = rs.getInt("ConComuna");
			p.conCiudad = rs.getInt("ConCiudad");
			p.conFono = rs.getInt("ConFono");
			p.conFax = rs.getInt("ConFax");
			p.conColNItem = rs.getInt("ConColNItem");
			p.conColCodigo = rs.getInt("ConColCodigo");
			p.textoAlPie = rs.getString("TextoAlPie");
			p.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
			p.orientacionH = rs.getInt("OrientacionH");
			p.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
			p.porteX = rs.getInt("PorteX");
			p.porteY = rs.getInt("PorteY");
			p.ajusteX = rs.getInt("AjusteX");
			p.ajusteY = rs.getInt("AjusteY");
			rs.close();
			// Footer rows keep their stored Numero order when they are added to p.itemsPie.
			rs = st.executeQuery("SELECT * FROM ItemPieOTOrv ORDER BY Numero");
			while (rs.next())
				p.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
			st.close();
			DbHelper.endRead(ds);
			return p;
		}
		catch (Exception e) {
			throw DbHelper.handleException(ds, e);
		}
	}

	/** Duplica las comillas simples para poder incluir el texto dentro de un literal SQL. */
	private static String escapeSql(String s) {
		// A quote is doubled, so "O'Higgins" becomes O''Higgins and the literal 'O''Higgins'
		// stores the original text. Null comes back unchanged.
		return s == null ? null : s.replace("'", "''");
	}


	public void saveOtOrvPosis(DbSession session, OtOrvPrintLayout otOrvLayout) throws reutil.AppException {
		try {
			reutil.DbHelper.beginTransaction(session);
			Permisos.checkPermission(session, 0);

			otOrvLayout.prepareForSave();

			reutil.DbHelper.execute(session,
				"UPDATE PosisImpOTOrv SET " +
				"MostrarAno=" + otOrvLayout.mostrarAno + "," + "TipoLetra='" + otOrvLayout.tipoLetra + "'," +
				"PorteLetraEsquina=" + otOrvLayout.porteLetraEsquina + "," +
				"DetallesSoloMayusculas=" + otOrvLayout.detallesSoloMayusculas + "," + "TextoEsquina='" + otOrvLayout.textoEsquina + "'," +
				"InterlineadoTextoEsquina=" + otOrvLayout.interlineadoTextoEsquina + "," + "TextoEsquinaX=" + otOrvLayout.textoEsquinaX +
				"," + "TextoEsquinaY=" + otOrvLayout.textoEsquinaY + "," + "textoEsquinaConTitulo=" + otOrvLayout.textoEsquinaConTitulo +
				"," + "textoEsquinaCentrado=" + otOrvLayout.textoEsquinaCentrado + "," + "conLogo=" + otOrvLayout.conLogo + "," +
				"logoALaDerecha=" + otOrvLayout.logoALaDerecha + "," +
				"TextoArribaDet='" + otOrvLayout.textoArribaDet + "'," + "TextoAbajoDet='" + otOrvLayout.textoAbajoDet + "'," +
				"TextoComentario='" + otOrvLayout.textoComentario + "'," + "ComentarioConTitulo=" + otOrvLayout.comentarioConTitulo + "," +
				"ConDireccion=" + otOrvLayout.conDireccion + "," + "ConComuna=" + otOrvLayout.conComuna + "," +
				"ConCiudad=" + otOrvLayout.conCiudad + "," + "ConFono=" + otOrvLayout.conFono + "," +
				"ConFax=" + otOrvLayout.conFax + "," + "ConColNItem=" + otOrvLayout.conColNItem + "," +
				"ConColCodigo=" + otOrvLayout.conColCodigo + "," + "TextoAlPie='" + otOrvLayout.textoAlPie + "'," +
				"UnaSolaLineaAlPie=" + otOrvLayout.unaSolaLineaAlPie + "," +"OrientacionH=" + otOrvLayout.orientacionH +
				",CentrarLogosAbajo=" + otOrvLayout.centrarLogosAbajo + ",PorteX=" + otOrvLayout.porteX + "," + "PorteY=" + otOrvLayout.porteY +
				",AjusteX=" + otOrvLayout.ajusteX + "," + "AjusteY=" + otOrvLayout.ajusteY
			);

			/* Reescribir los items del pie en ItemPieOTOrv. */
			reutil.DbHelper.execute(session,"DELETE FROM ItemPieOTOrv");
			for (int n = 0; n < otOrvLayout.itemsPie.size(); n++)
				reutil.DbHelper.execute(session,"INSERT INTO ItemPieOTOrv " +
					"(Numero, Etiqueta, Contenido) VALUES(" + n + ", '"+ ((FooterItem) otOrvLayout.itemsPie.get(n)).label + "', '" +
					((FooterItem) otOrvLayout.itemsPie.get(n)).value+"')"
				);

			reutil.DbHelper.commitTransaction(session);

		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // saveOtOrvPosis

	public PrintPosisLayout loadPosisFe(DbSession session) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(session);
			Permisos.checkPermission(session, 0);
			PrintPosisLayout posisFe = readPosisFe(session);

			reutil.DbHelper.endRead(session);
			return posisFe;
		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // loadPosisFe

	static PrintPosisLayout loadPosisFeQuiet(DbSession session) throws reutil.AppException, SQLException {
		try {
			reutil.DbHelper.beginRead(session);
			PrintPosisLayout posisFe = readPosisFe(session);

			reutil.DbHelper.endRead(session);
			return posisFe;
		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // loadPosisFeQuiet

	static PrintPosisLayout readPosisFe(DbSession session) throws SQLException {
		Statement stmt = reutil.DbHelper.getConnection(session).createStatement();
		ResultSet st = stmt.executeQuery("SELECT * FROM PosisImpFE");
		st.next();

		PrintPosisLayout posisFe = new PrintPosisLayout();

		posisFe.id = st.getInt("id");
		posisFe.porteX = st.getInt("porteX");
		posisFe.porteY = st.getInt("porteY");
		posisFe.conLogo = st.getInt("conLogo");
		posisFe.logoX = st.getInt("logoX");
		posisFe.logoY = st.getInt("logoY");
		posisFe.anchoLogoMax = st.getInt("anchoLogoMax");
		posisFe.altoLogoMax = st.getInt("altoLogoMax");
		posisFe.altoLogoAbajoMax = st.getInt("altoLogoAbajoMax");
		posisFe.lineaEntreDets = st.getInt("lineaEntreDets");
		posisFe.unidadSII = st.getString("unidadSII");
		posisFe.porteLetraCabecera = st.getInt("porteLetraCabecera");
		posisFe.porteLetraDetalles = st.getInt("porteLetraDetalles");
		posisFe.interlineadoCabecera = st.getInt("interlineadoCabecera");
		posisFe.interlineadoDetalles = st.getInt("interlineadoDetalles");
		posisFe.colorRecuadroSup = st.getInt("colorRecuadroSup");
		posisFe.ahorrarLineas = st.getInt("ahorrarLineas");
		posisFe.colCodigo = st.getInt("colCodigo");
		posisFe.colNItem = st.getInt("colNItem");
		posisFe.colValorDesc = st.getInt("colValorDesc");
		posisFe.colPorcDesc = st.getInt("colPorcDesc");
		posisFe.colPorcImpAdic = st.getInt("colPorcImpAdic");
		posisFe.anchoColCodigo = st.getInt("anchoColCodigo");
		posisFe.anchoColValorDesc = st.getInt("anchoColValorDesc");
		posisFe.anchoColPorcDesc = st.getInt("anchoColPorcDesc");
		posisFe.anchoColPorcImpAdic = st.getInt("anchoColPorcImpAdic");
		posisFe.estiloCabecDet = st.getInt("estiloCabecDet");
		posisFe.recibidoLargo = st.getInt("recibidoLargo");
		posisFe.soloMayusculas = st.getInt("soloMayusculas");
		posisFe.obs = st.getString("obs");
		posisFe.porteLetraObs = st.getInt("porteLetraObs");
		posisFe.porteLetraRef = st.getInt("porteLetraRef");
		posisFe.montoEnPalF = st.getInt("montoEnPalF");
		posisFe.montoEnPalG = st.getInt("montoEnPalG");
		posisFe.signoPesoDet = st.getInt("signoPesoDet");
		posisFe.mostrarSumaCantF = st.getInt("mostrarSumaCantF");
		posisFe.mostrarSumaCantG = st.getInt("mostrarSumaCantG");

		/* Carga de distintos tipos de texto o graficos. */
		Statement stmt2 = reutil.DbHelper.createStatement(session);
		ResultSet cab;
		cab =
		stmt2.executeQuery("SELECT * FROM TextoCabeFE " +
			"WHERE idPosis=" + posisFe.id + " ORDER BY nItem"
		);

		while (cab.next()) {
			HeaderLabel li = new HeaderLabel();
			li.etiqueta = cab.getString("etiqueta");
			li.xEtiqueta = cab.getInt("xEtiqueta");
			li.xContenido = cab.getInt("xContenido");
			li.field = cab.getInt("codContenido");
			li.nFila = cab.getInt("nFila");
			li.negrita = cab.getInt("negrita");
			posisFe.textosCabe.add(li);
		} // while
		stmt2.close();

		stmt2 = reutil.DbHelper.createStatement(session);
		cab = stmt2.executeQuery("SELECT * FROM LineaFijaFE WHERE idPosis=" + posisFe.id + " " +"ORDER BY nItem");
		while (cab.next()) {
			FixedLine li = new FixedLine();
			li.desdeX = cab.getInt("desdeX");
			li.desdeY = cab.getInt("desdeY");
			li.hastaX = cab.getInt("hastaX");
			li.hastaY = cab.getInt("hastaY");
			li.color = cab.getInt("color");
			li.espesor = cab.getInt("espesor");
			posisFe.lineasFijas.add(li);
		} // while
		stmt2.close();

		stmt2 = reutil.DbHelper.createStatement(session);
		cab = stmt2.executeQuery("SELECT * FROM TextoArribaFE WHERE idPosis=" + posisFe.id + " " +"ORDER BY nItem");
		while (cab.next()) {
			PrintText ti = new PrintText();
			ti.texto = cab.getString("texto");
			ti.porte = cab.getInt("porte");
			ti.color = cab.getInt("color");
			ti.x = cab.getInt("x");
			ti.y = cab.getInt("y");
			ti.negrita = cab.getInt("negrita");
			ti.align = cab.getInt("align");
			posisFe.textosArriba.add(ti);
		} // while
		stmt2.close();

		stmt2 = reutil.DbHelper.createStatement(session);
		cab = stmt2.executeQuery("SELECT * FROM TextoAdicFE WHERE idPosis=" + posisFe.id + " " +"ORDER BY nItem");
		while (cab.next()) {
			PrintText ti = new PrintText();
			ti.texto = cab.getString("texto");
			ti.porte = cab.getInt("porte");
			ti.color = cab.getInt("color");
			ti.x = cab.getInt("x");
			ti.y = cab.getInt("y");
			ti.negrita = cab.getInt("negrita");
			ti.align = cab.getInt("align");
			posisFe.textosAdic.add(ti);
		} // while

		stmt2.close();
		stmt.close();
		return posisFe;
	} // readPosisFe

	public void savePosisFe(DbSession session, PrintPosisLayout pozis) throws reutil.AppException {
		try {
			reutil.DbHelper.beginTransaction(session);
			Permisos.checkPermission(session, 0);

			pozis.normalize();
			pozis.prepareForSave();

			reutil.DbHelper.execute(session,
				"UPDATE PosisImpFE SET "
				+ "porteX=" + pozis.porteX + ", " + "porteY=" + pozis.porteY + ", " + "conLogo=" + pozis.conLogo + ", "
				+ "logoX=" + pozis.logoX + ", " + "logoY=" + pozis.logoY + ", " + "anchoLogoMax=" + pozis.anchoLogoMax
				+ ", " + "altoLogoMax=" + pozis.altoLogoMax + ", " + "altoLogoAbajoMax=" + pozis.altoLogoAbajoMax + ", "
				+ "lineaEntreDets=" + pozis.lineaEntreDets + ", " + "unidadSII='" + pozis.unidadSII + "', " + "porteLetraCabecera=" + pozis.porteLetraCabecera
				+ ", " + "ahorrarLineas=" + pozis.ahorrarLineas + ", " + "porteLetraDetalles=" + pozis.porteLetraDetalles
				+ ", " + "interlineadoCabecera=" + pozis.interlineadoCabecera + ", " + "interlineadoDetalles=" + pozis.interlineadoDetalles + ", "
				+ "colorRecuadroSup=" + pozis.colorRecuadroSup + ", " + "colNItem=" + pozis.colNItem + ", " + "colCodigo=" + pozis.colCodigo
				+ ", " + "colValorDesc=" + pozis.colValorDesc + ", " + "colPorcDesc=" + pozis.colPorcDesc + ", " + "colPorcImpAdic="
				+ pozis.colPorcImpAdic + ", " + "anchoColCodigo=" + pozis.anchoColCodigo + ", " + "anchoColValorDesc="+ pozis.anchoColValorDesc + ", "
				+ "anchoColPorcDesc=" + pozis.anchoColPorcDesc + ", anchoColPorcImpAdic=" + pozis.anchoColPorcImpAdic + ","
				+ "estiloCabecDet=" + pozis.estiloCabecDet + ",recibidoLargo=" + pozis.recibidoLargo + ", " + "soloMayusculas=" + pozis.soloMayusculas + ", "
				+ "obs='" + pozis.obs + "', porteLetraObs=" + pozis.porteLetraObs + ",porteLetraRef=" + pozis.porteLetraRef + ",montoEnPalF="
				+ pozis.montoEnPalF + ",montoEnPalG=" + pozis.montoEnPalG + ",signoPesoDet=" + pozis.signoPesoDet + ",mostrarSumaCantF="
				+ pozis.mostrarSumaCantF + ",mostrarSumaCantG="+pozis.mostrarSumaCantG
			);

			reutil.DbHelper.execute(session,"DELETE FROM TextoArribaFE");

			reutil.DbHelper.execute(session,"DELETE FROM TextoCabeFE");

			reutil.DbHelper.execute(session,"DELETE FROM TextoAdicFE");

			reutil.DbHelper.execute(session,"DELETE FROM LineaFijaFE");

			PrintText ti;
			int n;
			for (n = 0; n < pozis.textosArriba.size(); n++) {
				ti = (PrintText) pozis.textosArriba.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoArribaFE " + "(idPosis, nItem, " + "texto, porte, color, "
					+ "x, y, negrita, align) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + ti.texto + "', "
					+ ti.porte + ", " + ti.color + ", " + ti.x + ", " + ti.y + ", " + ti.negrita + ", " + ti.align + ")"
				);
			} // for

			for (n = 0; n < pozis.textosAdic.size(); n++) {
				ti = (PrintText) pozis.textosAdic.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoAdicFE " + "(idPosis, nItem, " + "texto, porte, color, "
					+ "x, y, negrita, align) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + ti.texto + "', "
					+ ti.porte + ", " + ti.color + ", " + ti.x + ", " + ti.y + ", " + ti.negrita + ", " + ti.align + ")"
				);
			} // for

			for (n = 0; n < pozis.textosCabe.size(); n++) {
				HeaderLabel il = (HeaderLabel) pozis.textosCabe.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoCabeFE " + "(idPosis, nItem, " + "etiqueta, xEtiqueta, xContenido, "
					+ "codContenido, nFila, negrita) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + il.etiqueta + "', "
					+ il.xEtiqueta + ", " + il.xContenido + ", " + il.field + ", " + il.nFila + ", " + il.negrita + ")"
				);
			} // for

			for (n = 0; n < pozis.lineasFijas.size(); n++) {
				FixedLine li = (FixedLine) pozis.lineasFijas.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "LineaFijaFE " + "(idPosis, nItem, "
					+ "desdeX, desdeY, hastaX, " + "hastaY, color, espesor) " + "VALUES (" + pozis.id + ", " + (n+1)
					+ ", " + li.desdeX + ", " + li.desdeY + ", " + li.hastaX + ", " + li.hastaY + ", " + li.color + ", " + li.espesor + ")"
				);
			} // for

			reutil.DbHelper.commitTransaction(session);

		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // savePosisFe

	public PrintPosisLayout loadPosisBe(DbSession session) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(session);
			Permisos.checkPermission(session, 0);
			PrintPosisLayout posisBe = readPosisBe(session);

			reutil.DbHelper.endRead(session);
			return posisBe;
		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // loadPosisBe

	static PrintPosisLayout readPosisBe(DbSession session) throws SQLException {
		Statement stmt = reutil.DbHelper.getConnection(session).createStatement();
		ResultSet st = stmt.executeQuery("SELECT * FROM PosisImpBE");
		st.next();

		PrintPosisLayout posisBe = new PrintPosisLayout();

		posisBe.id = st.getInt("id");
		posisBe.porteX = st.getInt("porteX");
		posisBe.porteY = st.getInt("porteY");
		posisBe.conLogo = st.getInt("conLogo");
		posisBe.logoX = st.getInt("logoX");
		posisBe.logoY = st.getInt("logoY");
		posisBe.anchoLogoMax = st.getInt("anchoLogoMax");
		posisBe.altoLogoMax = st.getInt("altoLogoMax");
		posisBe.altoLogoAbajoMax = st.getInt("altoLogoAbajoMax");
		posisBe.lineaEntreDets = st.getInt("lineaEntreDets");
		posisBe.unidadSII = st.getString("unidadSII");
		posisBe.porteLetraCabecera = st.getInt("porteLetraCabecera");
		posisBe.porteLetraDetalles = st.getInt("porteLetraDetalles");
		posisBe.interlineadoCabecera = st.getInt("interlineadoCabecera");
		posisBe.interlineadoDetalles = st.getInt("interlineadoDetalles");
		posisBe.colorRecuadroSup = st.getInt("colorRecuadroSup");
		posisBe.ahorrarLineas = st.getInt("ahorrarLineas");
		posisBe.colCodigo = st.getInt("colCodigo");
		posisBe.colNItem = st.getInt("colNItem");
		posisBe.colValorDesc = st.getInt("colValorDesc");
		posisBe.colPorcDesc = st.getInt("colPorcDesc");
		posisBe.colPorcImpAdic = st.getInt("colPorcImpAdic");
		posisBe.anchoColCodigo = st.getInt("anchoColCodigo");
		posisBe.anchoColValorDesc = st.getInt("anchoColValorDesc");
		posisBe.anchoColPorcDesc = st.getInt("anchoColPorcDesc");
		posisBe.anchoColPorcImpAdic = st.getInt("anchoColPorcImpAdic");
		posisBe.estiloCabecDet = st.getInt("estiloCabecDet");
		posisBe.recibidoLargo = st.getInt("recibidoLargo");
		posisBe.soloMayusculas = st.getInt("soloMayusculas");
		posisBe.obs = st.getString("obs");
		posisBe.porteLetraObs = st.getInt("porteLetraObs");
		posisBe.porteLetraRef = st.getInt("porteLetraRef");
		posisBe.montoEnPalF = st.getInt("montoEnPal");
		posisBe.signoPesoDet = st.getInt("signoPesoDet");
		posisBe.mostrarSumaCantF = st.getInt("mostrarSumaCant");

		/* Carga de distintos tipos de texto o graficos. */
		Statement stmt2 = reutil.DbHelper.createStatement(session);
		ResultSet cab;
		cab =
		stmt2.executeQuery("SELECT * FROM TextoCabeBE " +
			"WHERE idPosis=" + posisBe.id + " ORDER BY nItem"
		);

		while (cab.next()) {
			HeaderLabel li = new HeaderLabel();
			li.etiqueta = cab.getString("etiqueta");
			li.xEtiqueta = cab.getInt("xEtiqueta");
			li.xContenido = cab.getInt("xContenido");
			li.field = cab.getInt("codContenido");
			li.nFila = cab.getInt("nFila");
			li.negrita = cab.getInt("negrita");
			posisBe.textosCabe.add(li);
		} // while
		stmt2.close();

		stmt2 = reutil.DbHelper.createStatement(session);
		cab = stmt2.executeQuery("SELECT * FROM TextoArribaBE WHERE idPosis=" + posisBe.id + " " +"ORDER BY nItem");
		while (cab.next()) {
			PrintText ti = new PrintText();
			ti.texto = cab.getString("texto");
			ti.porte = cab.getInt("porte");
			ti.color = cab.getInt("color");
			ti.x = cab.getInt("x");
			ti.y = cab.getInt("y");
			ti.negrita = cab.getInt("negrita");
			ti.align = cab.getInt("align");
			posisBe.textosArriba.add(ti);
		} // while
		stmt2.close();

		stmt2 = reutil.DbHelper.createStatement(session);
		cab = stmt2.executeQuery("SELECT * FROM TextoAdicBE WHERE idPosis=" + posisBe.id + " " +"ORDER BY nItem");
		while (cab.next()) {
			PrintText ti = new PrintText();
			ti.texto = cab.getString("texto");
			ti.porte = cab.getInt("porte");
			ti.color = cab.getInt("color");
			ti.x = cab.getInt("x");
			ti.y = cab.getInt("y");
			ti.negrita = cab.getInt("negrita");
			ti.align = cab.getInt("align");
			posisBe.textosAdic.add(ti);
		} // while

		stmt2.close();
		stmt.close();
		return posisBe;
	} // readPosisBe

	public void savePosisBe(DbSession session, PrintPosisLayout pozis) throws reutil.AppException {
		try {
			reutil.DbHelper.beginTransaction(session);
			Permisos.checkPermission(session, 0);

			pozis.normalize();
			pozis.prepareForSave();

			reutil.DbHelper.execute(session,
			"UPDATE PosisImpBE SET "+
				"porteX=" + pozis.porteX + ", porteY=" + pozis.porteY + ", conLogo=" + pozis.conLogo + ", " + "logoX="
				+ pozis.logoX + ", " + "logoY=" + pozis.logoY + ", " + "anchoLogoMax=" + pozis.anchoLogoMax + ", " + "altoLogoMax="
				+ pozis.altoLogoMax + ", " + "altoLogoAbajoMax=" + pozis.altoLogoAbajoMax + ", " + "lineaEntreDets=" + pozis.lineaEntreDets + ", "
				+ "unidadSII='" + pozis.unidadSII + "', " + "porteLetraCabecera=" + pozis.porteLetraCabecera + ", " + "ahorrarLineas=" + pozis.ahorrarLineas + ", "
				+ "porteLetraDetalles=" + pozis.porteLetraDetalles + ", " + "interlineadoCabecera=" + pozis.interlineadoCabecera + ", "
				+ "interlineadoDetalles=" + pozis.interlineadoDetalles + ", " + "colorRecuadroSup=" + pozis.colorRecuadroSup + ", "
				+ "colNItem=" + pozis.colNItem + ", " + "colCodigo=" + pozis.colCodigo + ", " + "colValorDesc=" + pozis.colValorDesc + ", "
				+ "colPorcDesc=" + pozis.colPorcDesc + ", " + "colPorcImpAdic=" + pozis.colPorcImpAdic + ", " + "anchoColCodigo=" + pozis.anchoColCodigo
				+ ", " + "anchoColValorDesc=" + pozis.anchoColValorDesc + ", " + "anchoColPorcDesc=" + pozis.anchoColPorcDesc + ", "
				+ "anchoColPorcImpAdic=" + pozis.anchoColPorcImpAdic + "," + "estiloCabecDet=" + pozis.estiloCabecDet + ",recibidoLargo="
				+ pozis.recibidoLargo + ", soloMayusculas=" + pozis.soloMayusculas + ", obs='" + pozis.obs + "', porteLetraObs=" + pozis.porteLetraObs + ",porteLetraRef="
				+ pozis.porteLetraRef + ",montoEnPal=" + pozis.montoEnPalF + ",signoPesoDet="+pozis.signoPesoDet+",mostrarSumaCant="+pozis.mostrarSumaCantF
			);

			reutil.DbHelper.execute(session,"DELETE FROM TextoArribaBE");

			reutil.DbHelper.execute(session,"DELETE FROM TextoCabeBE");

			reutil.DbHelper.execute(session,"DELETE FROM TextoAdicBE");

			PrintText ti;
			int n;
			for (n = 0; n < pozis.textosArriba.size(); n++) {
				ti = (PrintText) pozis.textosArriba.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoArribaBE " + "(idPosis, nItem, " + "texto, porte, color, "
					+ "x, y, negrita, align) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + ti.texto + "', "
					+ ti.porte + ", " + ti.color + ", " + ti.x + ", " + ti.y + ", " + ti.negrita + ", " + ti.align + ")"
				);
			} // for

			for (n = 0; n < pozis.textosAdic.size(); n++) {
				ti = (PrintText) pozis.textosAdic.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoAdicBE " + "(idPosis, nItem, " + "texto, porte, color, "
					+ "x, y, negrita, align) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + ti.texto + "', "
					+ ti.porte + ", " + ti.color + ", " + ti.x + ", " + ti.y + ", " + ti.negrita + ", " + ti.align + ")"
				);
			} // for

			for (n = 0; n < pozis.textosCabe.size(); n++) {
				HeaderLabel il = (HeaderLabel) pozis.textosCabe.get(n);
				reutil.DbHelper.execute(session,"INSERT INTO " + "TextoCabeBE " + "(idPosis, nItem, " + "etiqueta, xEtiqueta, xContenido, "
					+ "codContenido, nFila, negrita) " + "VALUES (" + pozis.id + ", " + (n+1) + ", " + "'" + il.etiqueta + "', "
					+ il.xEtiqueta + ", " + il.xContenido + ", " + il.field + ", " + il.nFila + ", " + il.negrita + ")"
				);
			} // for

			reutil.DbHelper.commitTransaction(session);

		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // savePosisBe

	public GrLayout loadOtOrvPosis(DbSession session) throws reutil.AppException {
		try {
			reutil.DbHelper.openSession(session);
			Permisos.checkPermission(session, 0);

			GrLayout otOrvPosis = loadGrLayout(session);

			reutil.DbHelper.endRead(session);
			return otOrvPosis;
		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // loadOtOrvPosis

/**
 * Lee y guarda las configuraciones de impresión (tablas PosisImp* y sus detalles).
 *
 * @see facturacion.ent.PrintLayout
 */

    /**
     * Reads the GR print layout. Unlike the public methods, it opens no read bracket and checks no
     * permission, so the caller must have the session ready. Only the first row of PosisImpGR is
     * used. If the table is empty, the first getter throws SQLException because the cursor is not
     * on a row.
     */
    static facturacion.ent.GrLayout loadGrLayout(reutil.DbSession session) throws SQLException {
        Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
        ResultSet dr;

        dr = cmd.executeQuery("SELECT * FROM PosisImpGR");

        dr.next();
        facturacion.ent.GrLayout layout = new facturacion.ent.GrLayout();
        layout.tipoLetra = dr.getString("TipoLetra");
        layout.porteLetraEsquina = dr.getInt("PorteLetraEsquina");
        layout.detallesSoloMayusculas = dr.getInt("DetallesSoloMayusculas");
        layout.textoEsquina = dr.getString("TextoEsquina");
        layout.interlineadoTextoEsquina = dr.getInt("InterlineadoTextoEsquina");
        layout.textoEsquinaX = dr.getInt("TextoEsquinaX");
        layout.textoEsquinaY = dr.getInt("TextoEsquinaY");
        layout.textoEsquinaConTitulo = dr.getInt("textoEsquinaConTitulo");
        layout.textoEsquinaCentrado = dr.getInt("textoEsquinaCentrado");
        layout.conLogo = dr.getInt("ConLogo");
        layout.logoALaDerecha = dr.getInt("logoALaDerecha");
        layout.textoArribaDet = dr.getString("TextoArribaDet");
        layout.textoAbajoDet = dr.getString("TextoAbajoDet");
        layout.textoComentario = dr.getString("TextoComentario");
        layout.conDireccion = dr.getInt("ConDireccion");
        layout.conComuna = dr.getInt("ConComuna");
        layout.conCiudad = dr.getInt("ConCiudad");
        layout.conFono = dr.getInt("ConFono");
        layout.conFax = dr.getInt("ConFax");
        layout.conColNItem = dr.getInt("ConColNItem");
        layout.conColCodigo = dr.getInt("ConColCodigo");
        layout.textoAlPie = dr.getString("TextoAlPie");
        layout.unaSolaLineaAlPie = dr.getInt("UnaSolaLineaAlPie");
        layout.vendedorAbajo = dr.getInt("VendedorAbajo");
        layout.vendedorAbajoIzq = dr.getInt("VendedorAbajoIzq");
        layout.orientacionH = dr.getInt("OrientacionH");
        layout.centrarLogosAbajo = dr.getInt("CentrarLogosAbajo");
        layout.porteX = dr.getInt("PorteX");
        layout.porteY = dr.getInt("PorteY");
        layout.ajusteX = dr.getInt("AjusteX");
        layout.ajusteY = dr.getInt("AjusteY");

        dr.close();

        // Footer items come back in Numero order, so itemsPie keeps the stored sequence. With no
        // rows, itemsPie gets no items.
        dr = cmd.executeQuery("SELECT * FROM ItemPieGR ORDER BY Numero");
        while (dr.next()) {
            layout.itemsPie.add(new reutil.FooterItem(dr.getString("Etiqueta"), dr.getString("Contenido")));
        }

        cmd.close();

        return layout;
    }

    /**
     * Devuelve la configuración de impresión del libro C (PosisImpLibroC).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.BookLayout loadBookCLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            // The permission check runs inside the read bracket. If it throws, the exception
            // reaches handleError like any other failure.
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpLibroC");
            // Only the first row is read. saveBookCLayout updates without a WHERE clause, so both
            // methods treat the table as a single setting.
            dr.next();

            facturacion.ent.BookLayout layout = new facturacion.ent.BookLayout();
            layout.porteX = dr.getInt("porteX");
            layout.porteY = dr.getInt("porteY");
            layout.margenSup = dr.getInt("margenSup");

            layout.tipoLetra = dr.getString("tipoLetra");
            layout.nPaginaX = dr.getInt("nPaginaX");
            layout.nPaginaY = dr.getInt("nPaginaY");
            layout.mostrarResumenIvas = dr.getInt("mostrarResumenIvas");
            layout.mostrarControlRecargosIvaEnCero = dr.getInt("mostrarControlRecargosIvaEnCero");
            layout.nombreSolo1Linea = dr.getInt("nombreSolo1Linea");

            cmd.close();

            // endRead is reached only on the success path; failures go to handleError instead.
            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve la configuración de impresión del libro de ventas (PosisImpLibroV).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.BookLayout loadBookVLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpLibroV");
            dr.next();

            // mostrarResumenIvas and mostrarControlRecargosIvaEnCero are not read for this book.
            // They keep whatever BookLayout starts with, and saveBookVLayout does not write them
            // either.
            facturacion.ent.BookLayout layout = new facturacion.ent.BookLayout();
            layout.porteX = dr.getInt("porteX");
            layout.porteY = dr.getInt("porteY");
            layout.margenSup = dr.getInt("margenSup");

            layout.tipoLetra = dr.getString("tipoLetra");
            layout.nPaginaX = dr.getInt("nPaginaX");
            layout.nPaginaY = dr.getInt("nPaginaY");
            layout.nombreSolo1Linea = dr.getInt("nombreSolo1Linea");

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión del libro C (PosisImpLibroC).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveBookCLayout(reutil.DbSession session, facturacion.ent.BookLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            // validate runs before any SQL. If it throws, nothing has been written, and
            // handleError receives its exception.
            layout.validate();

            // With no WHERE clause, every row of PosisImpLibroC is set. Text values go through
            // SqlFormat.quote, and numbers are concatenated as they are.
            reutil.DbHelper.execute(session, "UPDATE PosisImpLibroC SET porteX=" +
                layout.porteX + ",porteY=" + layout.porteY + ",margenSup=" + layout.margenSup + ",tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) +
                ",nPaginaX=" + layout.nPaginaX + ",nPaginaY=" +
                layout.nPaginaY + ",mostrarResumenIvas=" + layout.mostrarResumenIvas + ", mostrarControlRecargosIvaEnCero=" +
                layout.mostrarControlRecargosIvaEnCero + ", nombreSolo1Linea=" + layout.nombreSolo1Linea);

            // commit is the last step. A failure in validate or in the UPDATE reaches handleError
            // without it.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión del libro de ventas (PosisImpLibroV).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveBookVLayout(reutil.DbSession session, facturacion.ent.BookLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // With no WHERE clause, every row of PosisImpLibroV is set. Only tipoLetra goes
            // through SqlFormat.quote.
            reutil.DbHelper.execute(session, "UPDATE PosisImpLibroV SET porteX=" +
                layout.porteX +
                ",porteY=" + layout.porteY + ",margenSup=" + layout.margenSup + ",tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) +
                ",nPaginaX=" + layout.nPaginaX + ",nPaginaY=" +
                layout.nPaginaY + ", nombreSolo1Linea=" + layout.nombreSolo1Linea);

            // commit is reached only if validate and the UPDATE both complete.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve la configuración de impresión de formato carta (PosisImpCartaP).
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.LetterLayout loadLetterLayoutCartaP(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.getConnection(session).createStatement();
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpCartaP");

            dr.next();
            facturacion.ent.LetterLayout layout = new facturacion.ent.LetterLayout();
            layout.tipoLetra = dr.getString("TipoLetra");
            layout.porteLetraEsquina = dr.getInt("PorteLetraEsquina");
            layout.textoEsquina = dr.getString("TextoEsquina");
            layout.interlineadoTextoEsquina = dr.getInt("InterlineadoTextoEsquina");
            layout.textoEsquinaX = dr.getInt("TextoEsquinaX");
            layout.textoEsquinaY = dr.getInt("TextoEsquinaY");
            layout.textoEsquinaConTitulo = dr.getInt("textoEsquinaConTitulo");
            layout.textoEsquinaCentrado = dr.getInt("textoEsquinaCentrado");
            layout.conLogo = dr.getInt("ConLogo");
            layout.logoALaDerecha = dr.getInt("logoALaDerecha");

            layout.conDireccion = dr.getInt("ConDireccion");
            layout.conComuna = dr.getInt("ConComuna");
            layout.conCiudad = dr.getInt("ConCiudad");
            layout.conFono = dr.getInt("ConFono");
            layout.conFax = dr.getInt("ConFax");

            layout.textoAlPie = dr.getString("TextoAlPie");
            layout.unaSolaLineaAlPie = dr.getInt("UnaSolaLineaAlPie");
            layout.vendedorAbajo = dr.getInt("VendedorAbajo");
            layout.vendedorAbajoIzq = dr.getInt("VendedorAbajoIzq");
            layout.orientacionH = dr.getInt("OrientacionH");
            layout.porteX = dr.getInt("PorteX");
            layout.porteY = dr.getInt("PorteY");
            layout.ajusteX = dr.getInt("AjusteX");
            layout.ajusteY = dr.getInt("AjusteY");

            dr.close();

            // The footer is read through the same Statement after the header ResultSet is closed.
            dr = cmd.executeQuery("SELECT * FROM ItemPieCartaP ORDER BY Numero");
            while (dr.next()) {
                layout.itemsPie.add(new reutil.FooterItem(dr.getString("Etiqueta"), dr.getString("Contenido")));
            }

            dr.close();

            // Detail lines come back in NItem order, which matches the 1-based numbering written
            // by saveLetterLayout.
            dr = cmd.executeQuery("SELECT * FROM ConfigDetalleCartaP ORDER BY NItem");
            while (dr.next()) {
                reutil.DetailLine det = new reutil.DetailLine();
                det.texto = dr.getString("texto");
                det.porteLetra = dr.getInt("porteLetra");
                det.tipoLetra = dr.getString("tipoLetra");
                det.negrita = dr.getInt("negrita");
                det.italic = dr.getInt("italic");
                det.subrayado = dr.getInt("subrayado");
                det.sp = dr.getInt("sp");
                det.interlineado = dr.getInt("interlineado");
                det.align = dr.getInt("align");
                det.comando = dr.getString("comando");
                layout.lineasDetalle.add(det);
            }

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza la configuración de impresión de [formato carta].
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void saveLetterLayout(reutil.DbSession session, facturacion.ent.LetterLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            // validate runs before the header update and the two table rebuilds, so a rejected
            // layout touches none of the three tables.
            layout.validate();

            /*
             * Actualiza cabecera
             */

            reutil.DbHelper.execute(session, "UPDATE PosisImpCartaP SET TipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) + ",PorteLetraEsquina=" +
                layout.porteLetraEsquina + ",TextoEsquina=" + reutil.SqlFormat.quote(layout.textoEsquina) + ",InterlineadoTextoEsquina=" +
                layout.interlineadoTextoEsquina + ",TextoEsquinaX=" +
                layout.textoEsquinaX + ",TextoEsquinaY=" + layout.textoEsquinaY +
                ",textoEsquinaConTitulo=" + layout.textoEsquinaConTitulo + ",textoEsquinaCentrado=" +
                layout.textoEsquinaCentrado + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha +
                ",ConDireccion=" + layout.conDireccion + ",ConComuna=" + layout.conComuna + ",ConCiudad=" +
                layout.conCiudad + ",ConFono=" + layout.conFono + ",ConFax=" + layout.conFax + ",TextoAlPie=" +
                reutil.SqlFormat.quote(layout.textoAlPie) + ",UnaSolaLineaAlPie=" + layout.unaSolaLineaAlPie +
                ",VendedorAbajo=" + layout.vendedorAbajo + ",VendedorAbajoIzq=" +
                layout.vendedorAbajoIzq + ",OrientacionH=" + layout.orientacionH + ",PorteX=" + layout.porteX + ",PorteY=" +
                layout.porteY + ",AjusteX=" + layout.ajusteX +
                ",AjusteY=" + layout.ajusteY);

            /*
             * Actualiza tabla de líneas al pie ItemPieCartaP
             */

            reutil.DbHelper.execute(session, "DELETE FROM ItemPieCartaP");

            // Footer rows are numbered from 0 (Numero = i), unlike detail rows, which start at 1.
            // Three items are stored as 0, 1, 2. The table was emptied just above, so the list
            // replaces every earlier row, and an empty list leaves ItemPieCartaP empty.
            // loadLetterLayout reads them back ORDER BY Numero, so the list order survives a save
            // and reload.
            for (int i = 0; i < layout.itemsPie.size(); i++) {
                reutil.DbHelper.execute(session, "INSERT INTO ItemPieCartaP (Numero, Etiqueta, Contenido) " +
                    "VALUES(" + i + ", " + reutil.SqlFormat.quote(((reutil.FooterItem) layout.itemsPie.get(i)).label) + ", "
                    + reutil.SqlFormat.quote(((reutil.FooterItem) layout.itemsPie.get(i)).value) + ")");
            }

            /*
             * Actualiza tabla de detalle ConfigDetalleCartaP
             */

            reutil.DbHelper.execute(session, "DELETE FROM ConfigDetalleCartaP");

            // Detail rows are numbered from 1 (nItem = i + 1): three lines are stored as 1, 2, 3
            // and read back ORDER BY NItem in the same order. The value list follows the column
            // list, where sp comes before subrayado.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO ConfigDetalleCartaP (nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align + ", "
                    + reutil.SqlFormat.quote(det.comando) + ")");
            }

            // The header update, both deletes and all inserts run between beginWrite and this
            // single commit. A failure in any of them reaches handleError without reaching the
            // commit.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param id Identificador del formato.
     * @return El formato especial, o null si no existe.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.SpecialLayout loadSpecialLayout(reutil.DbSession session, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            Statement cmd = reutil.DbHelper.createStatement(session);
            ResultSet dr;

            dr = cmd.executeQuery("SELECT * FROM PosisImpEsp WHERE id=" + id);
            // When no row has this id, the statement is closed and the read bracket is ended
            // before returning null, so the session is left as on the success path.
            if (!dr.next()) {
                cmd.close();
                reutil.DbHelper.endRead(session);
                return null;
            }
            facturacion.ent.SpecialLayout layout = new facturacion.ent.SpecialLayout();
            layout.id = dr.getInt("id");
            layout.nombre = dr.getString("nombre");
            layout.tipoLetra = dr.getString("tipoLetra");
            layout.conLogo = dr.getInt("conLogo");
            layout.logoALaDerecha = dr.getInt("logoALaDerecha");
            layout.textoAlPie = dr.getString("textoAlPie");
            layout.lineaAlPie = dr.getInt("lineaAlPie");
            layout.porteX = dr.getInt("PorteX");
            layout.porteY = dr.getInt("PorteY");
            layout.ajusteX = dr.getInt("AjusteX");
            layout.ajusteY = dr.getInt("AjusteY");
            layout.inactiva = dr.getInt("inactiva");
            layout.idUsuarioAgregador = dr.getString("idUsuarioAgregador");
            layout.fhRegistro = reutil.Timestamp.read(dr, "fhRegistro");

            dr.close();

            // Detail rows are linked by nDoc = layout.id and ordered by NItem. A layout with no
            // detail rows is returned with an empty lineasDetalle.
            dr = cmd.executeQuery(
                "SELECT * FROM DetPosisImpEsp WHERE nDoc=" +
                layout.id + " ORDER BY NItem");

            while (dr.next()) {
                reutil.DetailLine det = new reutil.DetailLine();
                det.texto = dr.getString("texto");
                det.porteLetra = dr.getInt("porteLetra");
                det.tipoLetra = dr.getString("tipoLetra");
                det.negrita = dr.getInt("negrita");
                det.italic = dr.getInt("italic");
                det.subrayado = dr.getInt("subrayado");
                det.sp = dr.getInt("sp");
                det.interlineado = dr.getInt("interlineado");
                det.align = dr.getInt("align");
                det.comando = dr.getString("comando");
                layout.lineasDetalle.add(det);
            }

            cmd.close();

            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Agrega un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato especial.
     * @return El identificador asignado al formato.
     * @throws reutil.AppException Excepción que generó el error
     */
    public int insertSpecialLayout(reutil.DbSession session,
        facturacion.ent.SpecialLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // The id comes from nextId and is written into the caller's layout before the INSERT.
            // The caller's id, idUsuarioAgregador and fhRegistro are overwritten here, and the
            // object keeps these new values even if a later statement fails.
            layout.id = reutil.DbHelper.nextId(session, "PosisImpEsp");
            layout.idUsuarioAgregador = session.user;
            layout.fhRegistro = new reutil.Timestamp();

            reutil.DbHelper.execute(session,
                "INSERT INTO PosisImpEsp (id, nombre, inactiva, permisoGeneral, porteX, porteY, ajusteX, " +
                    "ajusteY, tipoLetra, lineaAlPie, textoAlPie, idUsuarioAgregador, fhRegistro, conLogo, logoALaDerecha) VALUES (" +
                 layout.id +
                ", " +
                reutil.SqlFormat.quote(layout.nombre) + ", " + layout.inactiva + ", " + layout.permisoGeneral + ", " + layout.porteX + ", " + layout.porteY +
                ", " + layout.ajusteX + ", " + layout.ajusteY + ", " + reutil.SqlFormat.quote(layout.tipoLetra) +
                ", " +
                layout.lineaAlPie + ", " + reutil.SqlFormat.quote(layout.textoAlPie) + ", " +
                "" + reutil.SqlFormat.quote(layout.idUsuarioAgregador) + ", " + layout.fhRegistro.toSql() + ", " + layout.conLogo + ", " +
                layout.logoALaDerecha + ")");

            /*
             * Actualiza tabla de detalle DetPosisImpEsp
             */

            reutil.DbHelper.execute(session, "DELETE FROM DetPosisImpEsp WHERE nDoc=" + layout.id);

            // Rows with this nDoc were deleted just above, so only the lines below remain under
            // the new id. Numbering starts at 1, as in the other detail tables.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO DetPosisImpEsp (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    layout.id + ", " +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align +
                    ", " +
                    reutil.SqlFormat.quote(det.comando) + ")");
            }

            reutil.DbHelper.commit(session);

            // The same id is also left in layout.id.
            return layout.id;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Actualiza los datos de un formato especial.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param layout Formato especial.
     * @throws reutil.AppException Excepción que generó el error
     */
    public void updateSpecialLayout(reutil.DbSession session,
        facturacion.ent.SpecialLayout layout) throws reutil.AppException {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);

            layout.validate();

            // Only the columns listed here change. permisoGeneral, idUsuarioAgregador and
            // fhRegistro keep their stored values, since only insertSpecialLayout writes them.
            reutil.DbHelper.execute(session, "UPDATE PosisImpEsp SET nombre=" + reutil.SqlFormat.quote(layout.nombre) + ", " +
                "tipoLetra=" + reutil.SqlFormat.quote(layout.tipoLetra) + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha + ",lineaAlPie=" +
                layout.lineaAlPie + ",TextoAlPie=" + reutil.SqlFormat.quote(layout.textoAlPie) + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY +
                ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY + ",inactiva=" + layout.inactiva +
                " WHERE id=" + layout.id);

            /*
             * Actualiza tabla de detalle DetPosisImpEsp
             */

            reutil.DbHelper.execute(session, "DELETE FROM DetPosisImpEsp WHERE nDoc=" + layout.id);

            // The detail is replaced as a whole: every earlier row for this nDoc was deleted
            // above, and the list is inserted again from nItem 1. An empty list leaves the layout
            // with no detail rows.
            for (int i = 0; i < layout.lineasDetalle.size(); i++) {
                reutil.DetailLine det = (reutil.DetailLine) layout.lineasDetalle.get(i);
                reutil.DbHelper.execute(session, "INSERT INTO DetPosisImpEsp (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) VALUES (" +
                    layout.id + ", " +
                    (i + 1) + ", " +
                    reutil.SqlFormat.quote(det.texto) + ", " + det.porteLetra + ", " + reutil.SqlFormat.quote(det.tipoLetra) +
                    ", " +
                    det.negrita + ", " +
                    det.italic + ", " + det.sp + ", " +
                    det.subrayado + ", " + det.interlineado + ", " + det.align +
                    ", " +
                    reutil.SqlFormat.quote(det.comando) + ")");
            }

            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve una lista con los formatos especiales de documentos.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @param tipoDoc Filtro por estado: solo activos, solo inactivos; otro valor no filtra.
     * @return Un {@link reutil.DataTable} con la lista de formatos.
     * @throws reutil.AppException Excepción que generó el error
     */
    public reutil.DataTable listSpecialLayouts(reutil.DbSession session, int tipoDoc) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);

            String sqlWhere = "";
            // tipoDoc is compared against the two DocumentType constants. Any other value leaves
            // sqlWhere empty and lists every layout.
            if (tipoDoc == facturacion.ent.DocumentType.SOLO_ACTIVOS) {
                sqlWhere = "WHERE inactiva=0 ";
            }
            else if (tipoDoc == facturacion.ent.DocumentType.SOLO_INACTIVOS) {
                sqlWhere = "WHERE inactiva=1 ";
            }

            // Ordering by nombre and then id keeps the order fixed when names repeat.
            reutil.DataTable t = reutil.DbHelper.query(session, "SELECT id, nombre FROM PosisImpEsp " + sqlWhere + " ORDER BY nombre, id");
            t.setKeyColumn(0, "id");
            t.setHeaders(new String[] {"Documento"});

            reutil.DbHelper.endRead(session);
            return t;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

    /**
     * Devuelve el formato de impresión leído por {@link #readPosisImp}.
     *
     * @param session Parámetro de conexión con el servidor de BD.
     * @return El formato de impresión.
     * @throws reutil.AppException Excepción que generó el error
     */
    public facturacion.ent.PrintLayout loadDefaultLayout(reutil.DbSession session) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.check(session, 0);
            // readPosisImp runs after the permission check and inside the read bracket. endRead is
            // reached only if it returns normally.
            facturacion.ent.PrintLayout layout = readPosisImp(session);
            reutil.DbHelper.endRead(session);
            return layout;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleError(session, ex);
        }
    }

/**
 * Acceso a datos de las posiciones de impresion de la factura preimpresa
 * (tabla PosisImpF).
 */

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

// Loads and saves the print-position layouts for the export and invoice forms.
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
        layout.valores = CodigoSecuencia.loadPorcIva(session);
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
            layout.valores = CodigoSecuencia.loadPorcIva(session);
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

// Reads and writes the print-position layouts stored in PosisImpG and in the
// credit note table PosisImpNC, mapping database columns to their layout fields.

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

/**
 * Data access for the printing position settings kept in the PosisImpNC and PosisImpND tables.
 * Every public method runs inside a DbSession and ends it with DbHelper.terminar on success. On
 * failure it hands the session to DbHelper.manejarError, and the AppException that call returns is
 * what the caller sees.
 */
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
		// The dtsEnMayusculas field does not come from the table. It is taken from CodigoSecuencia using
		// the same session, so each load makes that call once.
		posisImp.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas( dbs );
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


	// Reads the single row of print positions from PosisImpB.
	static ImpresionConfig readPositions(DbSession ed) throws SQLException {
		Statement st = DbHelper.getConnection(ed).createStatement();
		ResultSet rs;
		rs = st.executeQuery("SELECT * FROM PosisImpB");
		rs.next();
		ImpresionConfig p1 = new ImpresionConfig();
		p1.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas(ed);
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
		p1.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas(ed);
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

/**
 * Acceso a las posiciones de impresion para Boletas, Facturas,Guias y Notas de Credito
 */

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
        // dtsEnMayusculas is loaded through the same session before the columns are read, while this
        // statement's result set is still open.
        pos.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas(c);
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

/**
 * Configuraciones de layout/impresion. Cada tabla (PosisImpCot, PosisImpNV,
 * PosisImpOTTA, PosisImpGasto, PosisImpPagoC) se lee desde su primera fila y se
 * actualiza completa. Esta seccion cubre Cotizacion, NotaVenta, OTTA, Gasto y
 * PagoC (con sus items de pie, y los items de firma donde aplica).
 */

    public void saveCotizacionConfig(DbSession s, ConfigImpresionCotizacion config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpCot SET mostrarFirmaVendedor=" + config.mostrarFirmaVendedor + ",cargoFirmaVendedor='" + config.cargoFirmaVendedor + "',mostrarKilos=" + config.mostrarKilos + ",codigoISO='" + config.codigoIso + "'" + ",detalleExtendidoAlFinal=" + config.detalleExtendidoAlFinal + ",mostrarAno=" + config.mostrarAno + ",TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',ComentarioConTitulo=" + config.comentarioConTitulo + ",porteLetraDetalles=" + config.porteLetraDetalles + ",TextoAbajoAceptacionCliente='" + config.textoAbajoAceptacionCliente + "',ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFax=" + config.conFax + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",ConColUnidad=" + config.conColUnidad + ",usarCodsBarra=" + config.usarCodsBarra + ",usarCodsCli=" + config.usarCodsCli + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",UsarDiasValidez=" + config.usarDiasValidez + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",ConAceptacionCliente=" + config.conAceptacionCliente + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",imgsAbajoDesc=" + config.imgsAbajoDesc + ",prefNumeroPD='" + config.prefNumeroPD + "',PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieCot");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieCot (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionNotaVenta loadNotaVentaConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionNotaVenta config = readNotaVentaConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionNotaVenta readNotaVentaConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpNV");
        rs.next();
        ConfigImpresionNotaVenta config = new ConfigImpresionNotaVenta();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.conLogo = rs.getInt("ConLogo");
        config.logoALaDerecha = rs.getInt("logoALaDerecha");
        config.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        config.altoMaxLogo = rs.getInt("altoMaxLogo");
        config.textoArribaDet = rs.getString("TextoArribaDet");
        config.textoAbajoDet = rs.getString("TextoAbajoDet");
        config.textoComentario = rs.getString("TextoComentario");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.conDireccion = rs.getInt("ConDireccion");
        config.conComuna = rs.getInt("ConComuna");
        config.conCiudad = rs.getInt("ConCiudad");
        config.conFono = rs.getInt("ConFono");
        config.conFax = rs.getInt("ConFax");
        config.conColNItem = rs.getInt("ConColNItem");
        config.conColCodigo = rs.getInt("ConColCodigo");
        config.textoAlPie = rs.getString("TextoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.vendedorAbajo = rs.getInt("VendedorAbajo");
        config.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
        config.orientacionH = rs.getInt("OrientacionH");
        config.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        config.mostrarCC = rs.getInt("mostrarCC");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieNV ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        stmt.close();
        return config;
    }

    public void saveNotaVentaConfig(DbSession s, ConfigImpresionNotaVenta config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpNV SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',porteLetraDetalles=" + config.porteLetraDetalles + ",ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFax=" + config.conFax + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",mostrarCC=" + config.mostrarCC + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieNV");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieNV (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionOtta loadOttaConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionOtta config = readOttaConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionOtta readOttaConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOTTA");
        rs.next();
        ConfigImpresionOtta config = new ConfigImpresionOtta();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.conLogo = rs.getInt("ConLogo");
        config.logoALaDerecha = rs.getInt("logoALaDerecha");
        config.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        config.altoMaxLogo = rs.getInt("altoMaxLogo");
        config.textoArribaDet = rs.getString("TextoArribaDet");
        config.textoAbajoDet = rs.getString("TextoAbajoDet");
        config.textoComentario = rs.getString("TextoComentario");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.conDireccion = rs.getInt("ConDireccion");
        config.conComuna = rs.getInt("ConComuna");
        config.conCiudad = rs.getInt("ConCiudad");
        config.conFono = rs.getInt("ConFono");
        config.conFono2 = rs.getInt("ConFono2");
        config.conFax = rs.getInt("ConFax");
        config.conCelular = rs.getInt("ConCelular");
        config.conColNItem = rs.getInt("ConColNItem");
        config.conColCodigo = rs.getInt("ConColCodigo");
        config.textoAlPie = rs.getString("TextoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.vendedorAbajo = rs.getInt("VendedorAbajo");
        config.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
        config.orientacionH = rs.getInt("OrientacionH");
        config.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        config.mostrarCC = rs.getInt("mostrarCC");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieOTTA ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaOTTA ORDER BY Numero");
        while (rsFirmas.next())
            config.firmas.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

    public void saveOttaConfig(DbSession s, ConfigImpresionOtta config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpOTTA SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',porteLetraDetalles=" + config.porteLetraDetalles + ",ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFono2=" + config.conFono2 + ",ConFax=" + config.conFax + ",ConCelular=" + config.conCelular + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",mostrarCC=" + config.mostrarCC + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieOTTA");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieOTTA (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.executeUpdate(s, "DELETE FROM FirmaOTTA");
            for (int i = 0; i < config.firmas.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO FirmaOTTA (Numero, Nombre, Cargo) VALUES(" + i + ", '" +
                        ((FooterItem) config.firmas.get(i)).label + "', '" + ((FooterItem) config.firmas.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionGasto loadGastoConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionGasto config = readGastoConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionGasto readGastoConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpGasto");
        rs.next();
        ConfigImpresionGasto config = new ConfigImpresionGasto();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.textoAlPie = rs.getString("textoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.copias = rs.getString("copias");
        config.orientacionH = rs.getInt("OrientacionH");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieGasto ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaGasto ORDER BY Numero");
        while (rsFirmas.next())
            config.firmas.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

    public void saveGastoConfig(DbSession s, ConfigImpresionGasto config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpGasto SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",porteLetraDetalles=" + config.porteLetraDetalles + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",OrientacionH=" + config.orientacionH + ",copias='" + config.copias + "',topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieGasto");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieGasto (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.executeUpdate(s, "DELETE FROM FirmaGasto");
            for (int i = 0; i < config.firmas.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO FirmaGasto (Numero, Nombre, Cargo) VALUES(" + i + ", '" +
                        ((FooterItem) config.firmas.get(i)).label + "', '" + ((FooterItem) config.firmas.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionPagoC loadPagoCConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionPagoC config = readPagoCConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionPagoC readPagoCConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpPagoC");
        rs.next();
        ConfigImpresionPagoC config = new ConfigImpresionPagoC();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.textoAlPie = rs.getString("textoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.copias = rs.getString("copias");
        config.orientacionH = rs.getInt("OrientacionH");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPiePagoC ORDER BY Numero");
        while (rsItems.next())
            config.itemPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaPagoC ORDER BY Numero");
        while (rsFirmas.next())
            config.firma.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

/**
 * Reads and writes the print layouts kept in the PosisImp* tables, plus their footer item and
 * signature tables, as one unit per layout.
 */
	/**
	 * Binds every value with setString, so each value is sent as text, including the copias field.
	 * The number of ? marks in sql must equal params.length.
	 */
	private static void executeUpdate(DbSession session, String sql, String... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try{
			// JDBC parameter indexes start at 1, so params[0] fills the first ? and params[3]
			// fills the fourth.
			for(int i=0; i<params.length; i++){
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		}finally{
			// Closing in finally releases the statement even when executeUpdate throws.
			ps.close();
		}
	}
	/**
	 * Saving replaces the whole PagoC layout. The header row is overwritten and the footer items
	 * and signatures are rebuilt from the lists in v. Nothing is committed unless every statement
	 * succeeds.
	 */
	public void savePagoCLayout(DbSession session, ConfigImpresionPagoC v)throws AppException{
		try{
			// The write is opened before the permission check, so the check and all changes below
			// run in the same session.
			DbHelper.beginWrite(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones

			// Runs before the SQL is built, because the numeric fields below are concatenated
			// straight into the statement text.
			v.normalize();
			
			// There is no WHERE clause, so every row of PosisImpPagoC gets these values. The four
			// arguments fill the ? marks in order: TipoLetra, TextoEsquina, TextoAlPie, copias.
			// Adding a text column means adding its ? and its argument in the same position.
			executeUpdate(session,
				"UPDATE PosisImpPagoC SET " +
				"TipoLetra=?" +
				",PorteLetraEsquina=" + v.porteLetraEsquina +
				",DetallesSoloMayusculas=" + v.detallesSoloMayusculas +
				",TextoEsquina=?" +
				",InterlineadoTextoEsquina=" + v.interlineadoTextoEsquina +
				",TextoEsquinaX=" + v.textoEsquinaX +
				",TextoEsquinaY=" + v.textoEsquinaY +
				",textoEsquinaConTitulo=" + v.textoEsquinaConTitulo +
				",textoEsquinaCentrado=" + v.textoEsquinaCentrado +
				",porteLetraDetalles=" + v.porteLetraDetalles +
				",TextoAlPie=?" +
				",UnaSolaLineaAlPie=" + v.unaSolaLineaAlPie +
				",OrientacionH=" + v.orientacionH +
				",copias=?" +
				",topeImpY=" + v.topeImpY +
				",ahorrarLineas=" + v.ahorrarLineas +
				",PorteX=" + v.porteX +
				",PorteY=" + v.porteY +
				",AjusteX=" + v.ajusteX +
				",AjusteY=" + v.ajusteY,
				v.tipoLetra, v.textoEsquina, v.textoAlPie, v.copias);

			//los ItemsPie
			DbHelper.execute(session, "DELETE FROM ItemPiePagoC");

			// Numero is the list index starting at 0, so three items become rows 0, 1 and 2. An
			// empty list leaves the table empty after the DELETE above.
			for(int i=0; i<v.itemPie.size(); i++){
				executeUpdate(session,
					"INSERT INTO ItemPiePagoC " +
					"(Numero, Etiqueta, Contenido) " +
					"VALUES(" + i + ", ?, ?)",
					v.itemPie.get(i).label, v.itemPie.get(i).value);
			}

			//las firmas
			DbHelper.execute(session, "DELETE FROM FirmaPagoC");

			for(int i=0; i<v.firma.size(); i++){
				executeUpdate(session,
					"INSERT INTO FirmaPagoC " +
					"(Numero, Nombre, Cargo) " +
					"VALUES(" + i + ", ?, ?)",
					v.firma.get(i).label, v.firma.get(i).value);
			}
			// Reached only after the header update and every insert succeed. Any exception skips
			// it and goes to wrapError.
			DbHelper.commitWrite(session);
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	/**
	 * Opens a read, checks access, and hands the work to readPagoVLayout. endRead runs only on the
	 * success path.
	 */
	public PagoVLayout loadPagoVLayout(DbSession session)throws AppException{
		try{
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones
			PagoVLayout o = readPagoVLayout(session);
			DbHelper.endRead(session);
			return o;
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	/**
	 * Does not open or close a read itself, so the caller must already hold one on session. Only
	 * the first row of PosisImpPagoV is used.
	 */
	static PagoVLayout readPagoVLayout(DbSession session) throws SQLException {
		java.sql.Statement st = DbHelper.getConnection(session).createStatement();
		java.sql.ResultSet rs = st.executeQuery("SELECT * FROM PosisImpPagoV");
		rs.next();
		PagoVLayout o = new PagoVLayout();
		o.tipoLetra = rs.getString("TipoLetra");
		o.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
		o.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
		o.textoEsquina = rs.getString("TextoEsquina");
		o.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
		o.textoEsquinaX = rs.getInt("TextoEsquinaX");
		o.textoEsquinaY = rs.getInt("TextoEsquinaY");
		o.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
		o.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
		o.porteLetraDetalles = rs.getInt("porteLetraDetalles");
		o.textoAlPie = rs.getString("textoAlPie");
		o.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
		// copias is read as a string to match how it is written as a bound text parameter on save.
		o.copias = rs.getString("copias");
		o.orientacionH = rs.getInt("OrientacionH");
		o.topeImpY = rs.getInt("topeImpY");
		o.ahorrarLineas = rs.getInt("ahorrarLineas");
		o.porteX = rs.getInt("PorteX");
		o.porteY = rs.getInt("PorteY");
		o.ajusteX = rs.getInt("AjusteX");
		o.ajusteY = rs.getInt("AjusteY");
		rs.close();

		//los itemsPie
		rs = st.executeQuery("SELECT * FROM ItemPiePagoV ORDER BY Numero");

		// ORDER BY Numero returns the items in the list order they were saved with, since save
		// writes each item's index as Numero.
		while(rs.next()){
			o.itemPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
		}
		rs.close();

		//La firma del pagarè
		rs = st.executeQuery("SELECT * FROM FirmaPagoV ORDER BY Numero");

		// Signatures map Nombre to the item name and Cargo to its value, the reverse of how
		// savePagoVLayout splits each FooterItem.
		while(rs.next()){
			o.firma.add(new FooterItem(rs.getString("Nombre"), rs.getString("Cargo")));
		}

		// Closing the statement also closes its last ResultSet.
		st.close();
		return o;
	}
	
	/**
	 * Mirrors savePagoCLayout but targets the PagoV tables. A column added to one layout has to be
	 * added to its load, its save and its table.
	 */
	public void savePagoVLayout(DbSession session, PagoVLayout v)throws AppException{
		try{
			DbHelper.beginWrite(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones

			// Must stay ahead of the UPDATE, since numeric fields are spliced into the SQL text.
			v.normalize();
			
			// Bound text values fill the ? marks in order: TipoLetra, TextoEsquina, TextoAlPie,
			// copias.
			executeUpdate(session,
				"UPDATE PosisImpPagoV SET " +
				"TipoLetra=?" +
				",PorteLetraEsquina=" + v.porteLetraEsquina +
				",DetallesSoloMayusculas=" + v.detallesSoloMayusculas +
				",TextoEsquina=?" +
				",InterlineadoTextoEsquina=" + v.interlineadoTextoEsquina +
				",TextoEsquinaX=" + v.textoEsquinaX +
				",TextoEsquinaY=" + v.textoEsquinaY +
				",textoEsquinaConTitulo=" + v.textoEsquinaConTitulo +
				",textoEsquinaCentrado=" + v.textoEsquinaCentrado +
				",porteLetraDetalles=" + v.porteLetraDetalles +
				",TextoAlPie=?" +
				",UnaSolaLineaAlPie=" + v.unaSolaLineaAlPie +
				",OrientacionH=" + v.orientacionH +
				",copias=?" +
				",topeImpY=" + v.topeImpY +
				",ahorrarLineas=" + v.ahorrarLineas +
				",PorteX=" + v.porteX +
				",PorteY=" + v.porteY +
				",AjusteX=" + v.ajusteX +
				",AjusteY=" + v.ajusteY,
				v.tipoLetra, v.textoEsquina, v.textoAlPie, v.copias);

			//los ItemsPie
			DbHelper.execute(session, "DELETE FROM ItemPiePagoV");

			// Numero is written as the list index so readPagoVLayout can rebuild the same order.
			for(int i=0; i<v.itemPie.size(); i++){
				executeUpdate(session,
					"INSERT INTO ItemPiePagoV " +
					"(Numero, Etiqueta, Contenido) " +
					"VALUES(" + i + ", ?, ?)",
					v.itemPie.get(i).label, v.itemPie.get(i).value);
			}

			//las firmas
			DbHelper.execute(session, "DELETE FROM FirmaPagoV");

			for(int i=0; i<v.firma.size(); i++){
				executeUpdate(session,
					"INSERT INTO FirmaPagoV " +
					"(Numero, Nombre, Cargo) " +
					"VALUES(" + i + ", ?, ?)",
					v.firma.get(i).label, v.firma.get(i).value);
			}
			DbHelper.commitWrite(session);
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	//Layout para Impresion de FacturasCE
	public CELayout loadCELayout(DbSession session)throws AppException{
		// The CE layout has footer items but no signature table.
		try{
			DbHelper.beginRead(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones

			// Only the first row of PosisImpCE is read. getInt returns 0 for a NULL column, and
			// getString returns null.
			Statement st = DbHelper.getConnection(session).createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM PosisImpCE");
			rs.next();
			CELayout o = new CELayout();
			o.tipoLetra = rs.getString("TipoLetra");
			o.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
			o.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
			o.textoEsquina = rs.getString("TextoEsquina");
			o.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
			o.textoEsquinaX = rs.getInt("TextoEsquinaX");
			o.textoEsquinaY = rs.getInt("TextoEsquinaY");
			o.textoArribaDet = rs.getString("TextoArribaDet");
			o.textoAbajoDet = rs.getString("TextoAbajoDet");
			o.textoComentario = rs.getString("TextoComentario");
			o.totalY = rs.getInt("TotalY");
			o.conDireccion = rs.getInt("ConDireccion");
			o.conComuna = rs.getInt("ConComuna");
			o.conCiudad = rs.getInt("ConCiudad");
			o.conFono = rs.getInt("ConFono");
			o.conFax = rs.getInt("ConFax");
			o.conColNItem = rs.getInt("ConColNItem");
			o.conColCodigo = rs.getInt("ConColCodigo");
			o.textoAlPie = rs.getString("TextoAlPie");
			o.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
			o.vendedorAbajo = rs.getInt("VendedorAbajo");
			o.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
			o.orientacionH = rs.getInt("OrientacionH");
			o.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
			o.porteX = rs.getInt("PorteX");
			o.porteY = rs.getInt("PorteY");
			o.ajusteX = rs.getInt("AjusteX");
			o.ajusteY = rs.getInt("AjusteY");
			rs.close();

			//los itemsPie
			rs = st.executeQuery("SELECT * FROM ItemPieCE ORDER BY Numero");

			// Items come back in Numero order, which is the list index written by saveCELayout.
			while(rs.next()){
				o.itemPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
			}

			st.close();
			DbHelper.endRead(session);
			return o;
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	/**
	 * Replaces the CE header row and all of its footer items.
	 */
	public void saveCELayout(DbSession session, CELayout v)throws AppException{
		try{
			DbHelper.beginWrite(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones
			// Runs before the SQL is built, because the numeric fields are concatenated into it.
			v.normalize();
			
			// The six text arguments fill the ? marks in order: TipoLetra, TextoEsquina,
			// TextoArribaDet, TextoAbajoDet, TextoComentario, TextoAlPie. This statement has no
			// WHERE, so every row in the table is updated.
			executeUpdate(session,
				"UPDATE PosisImpCE SET " +
				"TipoLetra=?" +
				",PorteLetraEsquina=" + v.porteLetraEsquina +
				",DetallesSoloMayusculas=" + v.detallesSoloMayusculas +
				",TextoEsquina=?" +
				",InterlineadoTextoEsquina=" + v.interlineadoTextoEsquina +
				",TextoEsquinaX=" + v.textoEsquinaX +
				",TextoEsquinaY=" + v.textoEsquinaY +
				",TextoArribaDet=?" +
				",TextoAbajoDet=?" +
				",TextoComentario=?" +
				",ConDireccion=" + v.conDireccion +
				",ConComuna=" + v.conComuna +
				",ConCiudad=" + v.conCiudad +
				",ConFono=" + v.conFono +
				",ConFax=" + v.conFax +
				",ConColNItem=" + v.conColNItem +
				",ConColCodigo=" + v.conColCodigo +
				",TextoAlPie=?" +
				",UnaSolaLineaAlPie=" + v.unaSolaLineaAlPie +
				",VendedorAbajo=" + v.vendedorAbajo +
				",VendedorAbajoIzq=" + v.vendedorAbajoIzq +
				",OrientacionH=" + v.orientacionH +
				",CentrarLogosAbajo=" + v.centrarLogosAbajo +
				",TotalY=" + v.totalY +
				",PorteX=" + v.porteX +
				",PorteY=" + v.porteY +
				",AjusteX=" + v.ajusteX +
				",AjusteY=" + v.ajusteY,
				v.tipoLetra, v.textoEsquina, v.textoArribaDet, v.textoAbajoDet, v.textoComentario, v.textoAlPie);

			//los ItemsPie
			DbHelper.execute(session, "DELETE FROM ItemPieCE");

			// Each item is stored with its list index as Numero, starting at 0.
			for(int i=0; i<v.itemPie.size(); i++){
				executeUpdate(session,
					"INSERT INTO ItemPieCE " +
					"(Numero, Etiqueta, Contenido) " +
					"VALUES(" + i + ", ?, ?)",
					v.itemPie.get(i).label, v.itemPie.get(i).value);
			}

			DbHelper.commitWrite(session);
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	//Layout para Impresion de CotParcial
	public CotParcialLayout loadCotParcialLayout(DbSession session)throws AppException{
		// Reads the single CotParcial layout row. This layout has no footer or signature lists.
		try{
			DbHelper.beginRead(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones

			Statement st = DbHelper.getConnection(session).createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM PosisImpCotParcial");
			rs.next();
			CotParcialLayout o = new CotParcialLayout();
			// getInt returns 0 when a column is NULL, so an unset position reads back as 0.
			o.rayasOblicuas = rs.getInt("RayasOblicuas");
			o.finDescripcionesY = rs.getInt("FinDescripcionesY");
			o.emisionX = rs.getInt("EmisionX");
			o.emisionY = rs.getInt("EmisionY");
			o.diaX = rs.getInt("DiaX");
			o.diaY = rs.getInt("DiaY");
			o.mesX = rs.getInt("MesX");
			o.mesY = rs.getInt("MesY");
			o.anoX = rs.getInt("AnoX");
			o.anoY = rs.getInt("AnoY");
			o.anoSin200X = rs.getInt("AnoSin200X");
			o.anoSin200Y = rs.getInt("AnoSin200Y");
			o.anoSin20X = rs.getInt("AnoSin20X");
			o.anoSin20Y = rs.getInt("AnoSin20Y");
			o.vencimientoX = rs.getInt("VencimientoX");
			o.vencimientoY = rs.getInt("VencimientoY");
			o.nombreX = rs.getInt("NombreX");
			o.nombreY = rs.getInt("NombreY");
			o.rutX = rs.getInt("RutX");
			o.rutY = rs.getInt("RutY");
			o.direccionX = rs.getInt("DireccionX");
			o.direccionY = rs.getInt("DireccionY");
			o.comunaX = rs.getInt("ComunaX");
			o.comunaY = rs.getInt("ComunaY");
			o.ciudadX = rs.getInt("CiudadX");
			o.ciudadY = rs.getInt("CiudadY");
			o.ciudad2X = rs.getInt("Ciudad2X");
			o.ciudad2Y = rs.getInt("Ciudad2Y");
			o.fonoX = rs.getInt("FonoX");
			o.fonoY = rs.getInt("FonoY");
			o.faxX = rs.getInt("FaxX");
			o.faxY = rs.getInt("FaxY");
			o.celularX = rs.getInt("CelularX");
			o.celularY = rs.getInt("CelularY");
			o.giroX = rs.getInt("GiroX");
			o.giroY = rs.getInt("GiroY");
			o.departamentoX = rs.getInt("DepartamentoX");
			o.departamentoY = rs.getInt("DepartamentoY");
			o.numeroX = rs.getInt("NumeroX");
			o.numeroY = rs.getInt("NumeroY");
			o.condicionesPagoX = rs.getInt("CondicionesPagoX");
			o.condicionesPagoY = rs.getInt("CondicionesPagoY");
			o.subTotalX = rs.getInt("subTotalX");
			o.subTotalY = rs.getInt("subTotalY");
			o.netoX = rs.getInt("NetoX");
			o.netoY = rs.getInt("NetoY");
			o.ivaX = rs.getInt("IvaX");
			o.ivaY = rs.getInt("IvaY");
			o.porcIvaX = rs.getInt("PorcIvaX");
			o.porcIvaY = rs.getInt("PorcIvaY");
			o.totalX = rs.getInt("TotalX");
			o.totalY = rs.getInt("TotalY");
			o.totalPalabrasX = rs.getInt("TotalPalabrasX");
			o.totalPalabrasY = rs.getInt("TotalPalabrasY");
			o.totalPalabras2X = rs.getInt("TotalPalabras2X");
			o.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
			o.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
			o.palDescuentoX = rs.getInt("PalDescuentoX");
			o.palDescuentoY = rs.getInt("PalDescuentoY");
			o.descuentoX = rs.getInt("DescuentoX");
			o.descuentoY = rs.getInt("DescuentoY");
			o.palTotalExentoX = rs.getInt("PalTotalExentoX");
			o.palTotalExentoY = rs.getInt("PalTotalExentoY");
			o.exentoX = rs.getInt("ExentoX");
			o.exentoY = rs.getInt("ExentoY");
			o.ultTotalX = rs.getInt("UltTotalX");
			o.ultTotalY = rs.getInt("UltTotalY");
			o.valoresTotalesX = rs.getInt("ValoresTotalesX");
			o.distanciaTotales = rs.getInt("DistanciaTotales");
			o.nItemX = rs.getInt("NItemX");
			o.codigo1X = rs.getInt("Codigo1X");
			o.unidad1X = rs.getInt("Unidad1X");
			o.cantidad1X = rs.getInt("Cantidad1X");
			o.cantidad1Y = rs.getInt("Cantidad1Y");
			o.producto1X = rs.getInt("Producto1X");
			o.finDescripcionX = rs.getInt("FinDescripcionX");
			o.precio1X = rs.getInt("Precio1X");
			o.porcDescuento1X = rs.getInt("PorcDescuento1X");
			o.total1X = rs.getInt("Total1X");
			// This is the only decimal field. getBigDecimal returns null for a NULL column, unlike
			// the getInt calls around it.
			o.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
			o.nombreContactoX = rs.getInt("nombreContactoX");
			o.nombreContactoY = rs.getInt("nombreContactoY");
			o.emailContactoX = rs.getInt("emailContactoX");
			o.emailContactoY = rs.getInt("emailContactoY");
			o.fonoContactoX = rs.getInt("fonoContactoX");
			o.fonoContactoY = rs.getInt("fonoContactoY");
			o.estadoProductosX = rs.getInt("estadoProductosX");
			o.estadoProductosY = rs.getInt("estadoProductosY");
			o.condicionEntregaX = rs.getInt("condicionEntregaX");
			o.condicionEntregaY = rs.getInt("condicionEntregaY");
			o.fechaEntregaX = rs.getInt("fechaEntregaX");
			o.fechaEntregaY = rs.getInt("fechaEntregaY");
			o.puestoEnX = rs.getInt("puestoEnX");
			o.puestoEnY = rs.getInt("puestoEnY");
			o.diasValidezX = rs.getInt("diasValidezX");
			o.diasValidezY = rs.getInt("diasValidezY");
			o.vendedorX = rs.getInt("VendedorX");
			o.vendedorY = rs.getInt("VendedorY");
			o.celVendedorX = rs.getInt("celVendedorX");
			o.celVendedorY = rs.getInt("celVendedorY");
			o.comentarioX = rs.getInt("ComentarioX");
			o.comentarioY = rs.getInt("ComentarioY");
			o.finComentarioX = rs.getInt("FinComentarioX");
			o.comentarioHaciaAbajo = rs.getInt("comentarioHaciaAbajo");
			o.imprimirSon = rs.getInt("ImprimirSon");
			o.porteX = rs.getInt("PorteX");
			o.porteY = rs.getInt("PorteY");
			o.ajusteX = rs.getInt("AjusteX");
			o.ajusteY = rs.getInt("AjusteY");
			
			st.close();
			
			DbHelper.endRead(session);
			return o;
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}
	/**
	 * Every CotParcial field is numeric, so the whole statement is built as text and nothing is
	 * bound. No normalize step runs before it.
	 */
	public void saveCotParcialLayout(DbSession session, CotParcialLayout v)throws AppException{
		try{
			DbHelper.beginTransaction(session);

			Permisos.checkAccess(session, 0);//Aqui comienzan las validaciones

			// Field values are concatenated using their Java string form. interlineadoDetalles is
			// written with the BigDecimal's toString. There is no WHERE clause, so every row gets
			// these values.
			DbHelper.execute(session,
				"UPDATE PosisImpCotParcial SET " +
				"RayasOblicuas=" + v.rayasOblicuas +
				",FinDescripcionesY=" + v.finDescripcionesY +
				",EmisionX=" + v.emisionX +
				",EmisionY=" + v.emisionY +
				",DiaX=" + v.diaX +
				",DiaY=" + v.diaY +
				",MesX=" + v.mesX +
				",MesY=" + v.mesY +
				",AnoX=" + v.anoX +
				",AnoY=" + v.anoY +
				",AnoSin200X=" + v.anoSin200X +
				",AnoSin200Y=" + v.anoSin200Y +
				",AnoSin20X=" + v.anoSin20X +
				",AnoSin20Y=" + v.anoSin20Y +
				",VencimientoX=" + v.vencimientoX +
				",VencimientoY=" + v.vencimientoY +
				",NombreX=" + v.nombreX +
				",NombreY=" + v.nombreY +
				",RutX=" + v.rutX +
				",RutY=" + v.rutY +
				",DireccionX=" + v.direccionX +
				",DireccionY=" + v.direccionY +
				",ComunaX=" + v.comunaX +
				",ComunaY=" + v.comunaY +
				",CiudadX=" + v.ciudadX +
				",CiudadY=" + v.ciudadY +
				",Ciudad2X=" + v.ciudad2X +
				",Ciudad2Y=" + v.ciudad2Y +
				",FonoX=" + v.fonoX +
				",FonoY=" + v.fonoY +
				",FaxX=" + v.faxX +
				",FaxY=" + v.faxY +
				",CelularX=" + v.celularX +
				",CelularY=" + v.celularY +
				",departamentoX=" + v.departamentoX +
				",departamentoY=" + v.departamentoY +
				",GiroX=" + v.giroX +
				",GiroY=" + v.giroY +
				",numeroX=" + v.numeroX +
				",numeroY=" + v.numeroY +
				",CondicionesPagoX=" + v.condicionesPagoX +
				",CondicionesPagoY=" + v.condicionesPagoY +
				",subTotalX=" + v.subTotalX +
				",subTotalY=" + v.subTotalY +
				",NetoX=" + v.netoX +
				",NetoY=" + v.netoY +
				",IvaX=" + v.ivaX +
				",IvaY=" + v.ivaY +
				",PorcIvaX=" + v.porcIvaX +
				",PorcIvaY=" + v.porcIvaY +
				",TotalX=" + v.totalX +
				",TotalY=" + v.totalY +
				",TotalPalabrasX=" + v.totalPalabrasX +
				",TotalPalabrasY=" + v.totalPalabrasY +
				",TotalPalabras2X=" + v.totalPalabras2X +
				",TotalPalabras2Y=" + v.totalPalabras2Y +
				",TotalPalabrasFinX=" + v.totalPalabrasFinX +
				",PalDescuentoX=" + v.palDescuentoX +
				",PalDescuentoY=" + v.palDescuentoY +
				",DescuentoX=" + v.descuentoX +
				",DescuentoY=" + v.descuentoY +
				",PalTotalExentoX=" + v.palTotalExentoX +
				",PalTotalExentoY=" + v.palTotalExentoY +
				",ExentoX=" + v.exentoX +
				",ExentoY=" + v.exentoY +
				",UltTotalX=" + v.ultTotalX +
				",UltTotalY=" + v.ultTotalY +
				",ValoresTotalesX=" + v.valoresTotalesX +
				",DistanciaTotales=" + v.distanciaTotales +
				",NItemX=" + v.nItemX +
				",Codigo1X=" + v.codigo1X +
				",Unidad1X=" + v.unidad1X +
				",Cantidad1X=" + v.cantidad1X +
				",Cantidad1Y=" + v.cantidad1Y +
				",Producto1X=" + v.producto1X +
				",FinDescripcionX=" + v.finDescripcionX +
				",Precio1X=" + v.precio1X +
				",PorcDescuento1X=" + v.porcDescuento1X +
				",Total1X=" + v.total1X +
				",interlineadoDetalles=" + v.interlineadoDetalles +
				",nombreContactoX=" + v.nombreContactoX +
				",nombreContactoY=" + v.nombreContactoY +
				",emailContactoX=" + v.emailContactoX +
				",emailContactoY=" + v.emailContactoY +
				",fonoContactoX=" + v.fonoContactoX +
				",fonoContactoY=" + v.fonoContactoY +
				",estadoProductosX=" + v.estadoProductosX +
				",estadoProductosY=" + v.estadoProductosY +
				",condicionEntregaX=" + v.condicionEntregaX +
				",condicionEntregaY=" + v.condicionEntregaY +
				",fechaEntregaX=" + v.fechaEntregaX +
				",fechaEntregaY=" + v.fechaEntregaY +
				",puestoEnX=" + v.puestoEnX +
				",puestoEnY=" + v.puestoEnY +
				",diasValidezX=" + v.diasValidezX +
				",diasValidezY=" + v.diasValidezY +
				",VendedorX=" + v.vendedorX +
				",VendedorY=" + v.vendedorY +
				",celVendedorX=" + v.celVendedorX +
				",celVendedorY=" + v.celVendedorY +
				",ComentarioX=" + v.comentarioX +
				",ComentarioY=" + v.comentarioY +
				",finComentarioX=" + v.finComentarioX +
				",comentarioHaciaAbajo=" + v.comentarioHaciaAbajo +
				",ImprimirSon=" + v.imprimirSon +
				",PorteX=" + v.porteX +
				",PorteY=" + v.porteY +
				",AjusteX=" + v.ajusteX +
				",AjusteY=" + v.ajusteY);

			DbHelper.endRead(session);
		}catch(Exception e){
			throw DbHelper.wrapError(session, e);
		}
	}

/**
 * Data access for printed-layout settings. Each layout kind keeps its settings in a single row of
 * its own PosisImp table; the OC and OT layouts also keep footer lines in child tables.
 */

    /**
     * Returns the OC layout, including its footer items and signatures, after the permission
     * check.
     */
    public  PrintLayoutOC getOCLayout(DbSession session) throws AppException {
        try {
            DbHelper.beginQuery(session);
            // The permission check sits inside the try, after the query is opened. A refusal
            // therefore goes through the same wrapException path as a database error.
            Permisos.check(session, 0);
            PrintLayoutOC posisImp = queryOCLayout(session);
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            // Every failure, whether from SQL, a permission refusal or a missing column, leaves as
            // the AppException returned by wrapException for this session.
            throw DbHelper.wrapException(session, ex);
        }
    }

    // Reads the single layout row together with its footer items and signatures.
    static PrintLayoutOC queryOCLayout(DbSession session)
            throws SQLException {
        // This method opens no query, does no permission check, and never ends the session. A
        // caller has to do all of that around it, as getOCLayout does.
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOC");
        // The result of next() is not checked. If the table has no row, the first getter throws
        // SQLException. If there are several rows, only the first one returned is used.
        rs.next();
        PrintLayoutOC posisImp = new PrintLayoutOC();
        posisImp.codigoIso = rs.getString("codigoISO");
        posisImp.mostrarAno = rs.getInt("MostrarAno");
        posisImp.tipoLetra = rs.getString("TipoLetra");
        posisImp.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        posisImp.textoEsquina = rs.getString("TextoEsquina");
        posisImp.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        posisImp.textoEsquinaX = rs.getInt("TextoEsquinaX");
        posisImp.textoEsquinaY = rs.getInt("TextoEsquinaY");
        posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        posisImp.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        posisImp.conLogo = rs.getInt("ConLogo");
        posisImp.logoALaDerecha = rs.getInt("logoALaDerecha");
        posisImp.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        posisImp.altoMaxLogo = rs.getInt("altoMaxLogo");
        posisImp.textoArribaDet = rs.getString("TextoArribaDet");
        posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
        posisImp.textoComentario = rs.getString("textoComentario");
        posisImp.comentarioConTitulo = rs.getInt("comentarioConTitulo");
        posisImp.detallesSoloMayusculas = rs.getInt("detallesSoloMayusculas");
        posisImp.conColNItem = rs.getInt("conColNItem");
        posisImp.conColCodigo = rs.getInt("conColCodigo");
        posisImp.conColCodigoProv = rs.getInt("conColCodigoProv");
        posisImp.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        posisImp.conDireccion = rs.getInt("ConDireccion");
        posisImp.conComuna = rs.getInt("ConComuna");
        posisImp.conCiudad = rs.getInt("ConCiudad");
        posisImp.conFono = rs.getInt("ConFono");
        posisImp.conFax = rs.getInt("conFax");
        posisImp.textoAlPie = rs.getString("TextoAlPie");
        posisImp.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        posisImp.orientacionH = rs.getInt("OrientacionH");
        posisImp.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        posisImp.copias = rs.getString("copias");
        posisImp.mostrarCC = rs.getInt("mostrarCC");
        posisImp.mostrarEmisor = rs.getInt("mostrarEmisor");
        posisImp.mostrarSolicitante = rs.getInt("mostrarSolicitante");
        posisImp.mostrarQuienAprueba = rs.getInt("mostrarQuienAprueba");
        posisImp.topeImpY = rs.getInt("topeImpY");
        posisImp.ahorrarLineas = rs.getInt("ahorrarLineas");

        posisImp.porteX = rs.getInt("PorteX");
        posisImp.porteY = rs.getInt("PorteY");
        posisImp.ajusteX = rs.getInt("AjusteX");
        posisImp.ajusteY = rs.getInt("AjusteY");
        rs.close();
        // Running a new query on the same Statement closes the previous ResultSet under JDBC. Each
        // result is therefore read completely before the next query is issued.
        rs = stmt.executeQuery("SELECT * FROM ItemPieOC ORDER BY Numero");
        while (rs.next())
            posisImp.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
        rs.close();
        rs = stmt.executeQuery("SELECT * FROM FirmaOC ORDER BY Numero");
        while (rs.next())
            posisImp.firmas.add(new FooterItem(rs.getString("Nombre"), rs.getString("Cargo")));
        // Closing the Statement also closes the signatures ResultSet that is still open.
        stmt.close();
        return posisImp;
    }

    /**
     * Overwrites the OC layout row. It then replaces the footer items and the signatures in full,
     * all between beginUpdate and endUpdate on the same session.
     */
    public  void saveOCLayout(DbSession session, PrintLayoutOC posisImp)
            throws AppException {
        try {
            DbHelper.beginUpdate(session);
            Permisos.check(session, 0);
            // This runs before any field is read into the SQL below, so whatever it changes on the
            // object is what gets stored.
            posisImp.prepareForSave();

            // There is no WHERE clause, so every row of PosisImpOC is overwritten; the reader only
            // ever looks at the first row. Numeric settings are concatenated into the SQL text,
            // and only the text settings are bound as parameters.
            PreparedStatement ps = DbHelper.getConnection(session).prepareStatement("UPDATE PosisImpOC SET codigoISO=?,mostrarAno=" + posisImp.mostrarAno + ",TipoLetra=?" +
                    ",PorteLetraEsquina=" + posisImp.porteLetraEsquina + ",DetallesSoloMayusculas=" + posisImp.detallesSoloMayusculas + ",TextoEsquina=?" +
                    ",InterlineadoTextoEsquina=" + posisImp.interlineadoTextoEsquina + ",TextoEsquinaX=" + posisImp.textoEsquinaX + ",TextoEsquinaY=" + posisImp.textoEsquinaY +
                    ",textoEsquinaConTitulo=" + posisImp.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + posisImp.textoEsquinaCentrado + ",conLogo=" + posisImp.conLogo +
                    ",logoALaDerecha=" + posisImp.logoALaDerecha + ",anchoMaxLogo=" + posisImp.anchoMaxLogo + ",altoMaxLogo=" + posisImp.altoMaxLogo +
                    ",TextoArribaDet=?,TextoAbajoDet=?,textoComentario=?" +
                    ",comentarioConTitulo=" + posisImp.comentarioConTitulo + ",conColNItem=" + posisImp.conColNItem + ",conColCodigo=" + posisImp.conColCodigo +
                    ",conColCodigoProv=" + posisImp.conColCodigoProv + ",porteLetraDetalles=" + posisImp.porteLetraDetalles +
                    ",conDireccion=" + posisImp.conDireccion + ",conComuna=" + posisImp.conComuna + ",conCiudad=" + posisImp.conCiudad + ",conFono=" + posisImp.conFono +
                    ",conFax=" + posisImp.conFax + ",TextoAlPie=?,UnaSolaLineaAlPie=" + posisImp.unaSolaLineaAlPie +
                    ",OrientacionH=" + posisImp.orientacionH + ",CentrarLogosAbajo=" + posisImp.centrarLogosAbajo +
                    ",mostrarCC=" + posisImp.mostrarCC + ",mostrarEmisor=" + posisImp.mostrarEmisor + ",mostrarSolicitante=" + posisImp.mostrarSolicitante + ",mostrarQuienAprueba=" + posisImp.mostrarQuienAprueba +
                    ",topeImpY=" + posisImp.topeImpY + ",ahorrarLineas=" + posisImp.ahorrarLineas +
                    ",copias=?,PorteX=" + posisImp.porteX + ",PorteY=" + posisImp.porteY + ",AjusteX=" + posisImp.ajusteX + ",AjusteY=" + posisImp.ajusteY);
            // Parameter indexes follow the order of the '?' marks in the UPDATE text: codigoISO,
            // TipoLetra, TextoEsquina, TextoArribaDet, TextoAbajoDet, textoComentario, TextoAlPie,
            // copias. Inserting a new '?' anywhere in that string shifts every later index here.
            ps.setString(1, posisImp.codigoIso);
            ps.setString(2, posisImp.tipoLetra);
            ps.setString(3, posisImp.textoEsquina);
            ps.setString(4, posisImp.textoArribaDet);
            ps.setString(5, posisImp.textoAbajoDet);
            ps.setString(6, posisImp.textoComentario);
            ps.setString(7, posisImp.textoAlPie);
            ps.setString(8, posisImp.copias);
            ps.executeUpdate();
            ps.close();
            // Footer items and signatures are rewritten in full, numbered by position.
            DbHelper.executeUpdate(session, "DELETE FROM ItemPieOC");
            PreparedStatement insItem = DbHelper.getConnection(session).prepareStatement(
                    "INSERT INTO ItemPieOC (Numero, Etiqueta, Contenido) VALUES(?, ?, ?)");
            for (int i = 0; i < posisImp.itemsPie.size(); i++) {
                // Numero is the list index, so three items are stored as 0, 1 and 2. The reader's
                // ORDER BY Numero restores them in the same list order.
                insItem.setInt(1, i);
                insItem.setString(2, ((FooterItem) posisImp.itemsPie.get(i)).label);
                insItem.setString(3, ((FooterItem) posisImp.itemsPie.get(i)).value);
                insItem.executeUpdate();
            }
            insItem.close();
            DbHelper.executeUpdate(session, "DELETE FROM FirmaOC");
            PreparedStatement insFirma = DbHelper.getConnection(session).prepareStatement(
                    "INSERT INTO FirmaOC (Numero, Nombre, Cargo) VALUES(?, ?, ?)");
            // Signatures use the same scheme as footer items: Numero is the position in firmas,
            // and label and value go to Nombre and Cargo.
            for (int i = 0; i < posisImp.firmas.size(); i++) {
                insFirma.setInt(1, i);
                insFirma.setString(2, ((FooterItem) posisImp.firmas.get(i)).label);
                insFirma.setString(3, ((FooterItem) posisImp.firmas.get(i)).value);
                insFirma.executeUpdate();
            }
            insFirma.close();
            DbHelper.endUpdate(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the single PosisImpOCParcial row of X/Y positions. If the table is empty, the first
     * getter throws and the error is wrapped below.
     */
    public PrintLayoutOCParcial getOCParcialLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOCParcial");
            rs.next();
            PrintLayoutOCParcial posisImp = new PrintLayoutOCParcial();
            posisImp.emisionX  = rs.getInt("EmisionX");
            posisImp.emisionY  = rs.getInt("EmisionY");
            posisImp.diaX    = rs.getInt("DiaX");
            posisImp.diaY    = rs.getInt("DiaY");
            posisImp.mesX  = rs.getInt("MesX");
            posisImp.mesY  = rs.getInt("MesY");
            posisImp.anoX  = rs.getInt("AnoX");
            posisImp.anoY  = rs.getInt("AnoY");
            posisImp.anoSin200X  = rs.getInt("AnoSin200X");
            posisImp.anoSin200Y  = rs.getInt("AnoSin200Y");
            posisImp.anoSin20X    = rs.getInt("AnoSin20X");
            posisImp.anoSin20Y    = rs.getInt("AnoSin20Y");
            posisImp.nombreX  = rs.getInt("NombreX");
            posisImp.nombreY  = rs.getInt("NombreY");
            posisImp.rutX    = rs.getInt("RutX");
            posisImp.rutY    = rs.getInt("RutY");
            posisImp.direccionX    = rs.getInt("DireccionX");
            posisImp.direccionY    = rs.getInt("DireccionY");
            posisImp.comunaX    = rs.getInt("ComunaX");
            posisImp.comunaY    = rs.getInt("ComunaY");
            posisImp.ciudadX    = rs.getInt("CiudadX");
            posisImp.ciudadY    = rs.getInt("CiudadY");
            posisImp.ciudad2X    = rs.getInt("Ciudad2X");
            posisImp.ciudad2Y    = rs.getInt("Ciudad2Y");
            posisImp.fonoX      = rs.getInt("FonoX");
            posisImp.fonoY      = rs.getInt("FonoY");
            posisImp.faxX    = rs.getInt("FaxX");
            posisImp.faxY    = rs.getInt("FaxY");
            posisImp.giroX      = rs.getInt("GiroX");
            posisImp.giroY      = rs.getInt("GiroY");
            posisImp.nDocX    = rs.getInt("NDocX");
            posisImp.nDocY    = rs.getInt("NDocY");
            posisImp.condicionesPagoX  = rs.getInt("CondicionesPagoX");
            posisImp.condicionesPagoY  = rs.getInt("CondicionesPagoY");
            posisImp.subTotalX  = rs.getInt("subTotalX");
            posisImp.subTotalY  = rs.getInt("subTotalY");
            posisImp.netoX    = rs.getInt("NetoX");
            posisImp.netoY    = rs.getInt("NetoY");
            posisImp.ivaX    = rs.getInt("IvaX");
            posisImp.ivaY    = rs.getInt("IvaY");
            posisImp.porcIvaX  = rs.getInt("PorcIvaX");
            posisImp.porcIvaY  = rs.getInt("PorcIvaY");
            posisImp.totalX  = rs.getInt("TotalX");
            posisImp.totalY  = rs.getInt("TotalY");
            posisImp.palNetoX  = rs.getInt("palNetoX");
            posisImp.palIvaX   = rs.getInt("palIvaX");
            posisImp.palTotalX   = rs.getInt("palTotalX");
            posisImp.totalPalabrasX  = rs.getInt("TotalPalabrasX");
            posisImp.totalPalabrasY  = rs.getInt("TotalPalabrasY");
            posisImp.totalPalabras2X = rs.getInt("TotalPalabras2X");
            posisImp.totalPalabras2Y = rs.getInt("TotalPalabras2Y");
            posisImp.totalPalabrasFinX = rs.getInt("TotalPalabrasFinX");
            posisImp.palDescuentoX = rs.getInt("PalDescuentoX");
            posisImp.palDescuentoY = rs.getInt("PalDescuentoY");
            posisImp.descuentoX = rs.getInt("DescuentoX");
            posisImp.descuentoY = rs.getInt("DescuentoY");
            posisImp.porcDescuentoX      = rs.getInt("porcDescuentoX");
            posisImp.porcDescuentoY      = rs.getInt("porcDescuentoY");
            posisImp.palTotalExentoX = rs.getInt("PalTotalExentoX");
            posisImp.palTotalExentoY = rs.getInt("PalTotalExentoY");
            posisImp.exentoX     = rs.getInt("ExentoX");
            posisImp.exentoY     = rs.getInt("ExentoY");
            posisImp.ultTotalX   = rs.getInt("UltTotalX");
            posisImp.ultTotalY   = rs.getInt("UltTotalY");
            posisImp.valoresTotalesX   = rs.getInt("ValoresTotalesX");
            posisImp.distanciaTotales   = rs.getInt("DistanciaTotales");
            posisImp.nItemX     = rs.getInt("NItemX");
            posisImp.codigo1X   = rs.getInt("Codigo1X");
            posisImp.unidad1X     = rs.getInt("Unidad1X");
            posisImp.cantidad1X   = rs.getInt("Cantidad1X");
            posisImp.cantidad1Y   = rs.getInt("Cantidad1Y");
            posisImp.producto1X = rs.getInt("Producto1X");
            posisImp.finDescripcionX = rs.getInt("FinDescripcionX");
            posisImp.precio1X   = rs.getInt("Precio1X");
            posisImp.porcDescuento1X = rs.getInt("PorcDescuento1X");
            posisImp.totalNEX1X = rs.getInt("totalNEX1X");
            posisImp.totalBruto1X = rs.getInt("totalBruto1X");
            posisImp.iva1X = rs.getInt("iva1X");
            posisImp.total1X = rs.getInt("Total1X");
            // This is the only setting in this layout read as BigDecimal. The save writes it back
            // through its string form, concatenated into the UPDATE.
            posisImp.interlineadoDetalles = rs.getBigDecimal("interlineadoDetalles");
            posisImp.atencionX = rs.getInt("AtencionX");
            posisImp.atencionY = rs.getInt("AtencionY");
            posisImp.cotizacionX = rs.getInt("CotizacionX");
            posisImp.cotizacionY = rs.getInt("CotizacionY");
            posisImp.comentarioX = rs.getInt("ComentarioX");
            posisImp.comentarioY = rs.getInt("ComentarioY");
            posisImp.retiramosX     = rs.getInt("RetiramosX");
            posisImp.retiramosY     = rs.getInt("RetiramosY");
            posisImp.despachamosX   = rs.getInt("DespachamosX");
            posisImp.despachamosY   = rs.getInt("DespachamosY");
            posisImp.centroCostoX = rs.getInt("centroCostoX");
            posisImp.centroCostoY = rs.getInt("centroCostoY");
            posisImp.obraX       = rs.getInt("obraX");
            posisImp.obraY       = rs.getInt("obraY");
            posisImp.fechaEntregaX = rs.getInt("fechaEntregaX");
            posisImp.fechaEntregaY = rs.getInt("fechaEntregaY");
            posisImp.finComentarioX       = rs.getInt("finComentarioX");
            posisImp.imprimirSon     = rs.getInt("ImprimirSon");
            posisImp.porteX = rs.getInt("PorteX");
            posisImp.porteY = rs.getInt("PorteY");
            // Closing the Statement also closes the ResultSet that is still open.
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    public void saveOCParcialLayout(DbSession session,
                                                  PrintLayoutOCParcial posisImp) throws
            AppException {
        try {
            DbHelper.beginWork(session);
            Permisos.check(session, 0);
            posisImp.prepareForSave();
            // As with the OC layout, there is no WHERE clause, so every row of PosisImpOCParcial
            // gets these values. This layout has no child tables, so this one statement is the
            // whole save.
            DbHelper.executeUpdate(session, "UPDATE PosisImpOCParcial SET EmisionX=" + posisImp.emisionX +
                    ",EmisionY=" + posisImp.emisionY + ",DiaX=" + posisImp.diaX +
                    ",DiaY=" + posisImp.diaY + ",MesX=" + posisImp.mesX +
                    ",MesY=" + posisImp.mesY + ",AnoX=" + posisImp.anoX +
                    ",AnoY=" + posisImp.anoY +	",AnoSin200X=" + posisImp.anoSin200X + ",AnoSin200Y=" + posisImp.anoSin200Y +
                    ",AnoSin20X=" + posisImp.anoSin20X + ",AnoSin20Y=" + posisImp.anoSin20Y +
                    ",NombreX=" + posisImp.nombreX + ",NombreY=" + posisImp.nombreY +
                    ",RutX=" + posisImp.rutX + ",RutY=" + posisImp.rutY +
                    ",DireccionX=" + posisImp.direccionX + ",DireccionY=" + posisImp.direccionY +
                    ",ComunaX=" + posisImp.comunaX + ",ComunaY=" + posisImp.comunaY +
                    ",CiudadX=" + posisImp.ciudadX + ",CiudadY=" + posisImp.ciudadY +
                    ",Ciudad2X=" + posisImp.ciudad2X + ",Ciudad2Y=" + posisImp.ciudad2Y +
                    ",FonoX=" + posisImp.fonoX + ",FonoY=" + posisImp.fonoY +
                    ",FaxX=" + posisImp.faxX + ",FaxY=" + posisImp.faxY +
                    ",NDocX=" + posisImp.nDocX + ",NDocY=" + posisImp.nDocY +
                    ",GiroX=" + posisImp.giroX + ",GiroY=" + posisImp.giroY +
                    ",CondicionesPagoX=" + posisImp.condicionesPagoX +
                    ",CondicionesPagoY=" + posisImp.condicionesPagoY + ",subTotalX=" + posisImp.subTotalX +
                    ",subTotalY=" + posisImp.subTotalY + ",NetoX=" + posisImp.netoX +
                    ",NetoY=" + posisImp.netoY +",IvaX=" + posisImp.ivaX +
                    ",IvaY=" + posisImp.ivaY + ",PorcIvaX=" + posisImp.porcIvaX +
                    ",PorcIvaY=" + posisImp.porcIvaY + ",TotalX=" + posisImp.totalX +
                    ",TotalY=" + posisImp.totalY + ",palNetoX=" + posisImp.palNetoX +
                    ",palIvaX=" + posisImp.palIvaX +
                    ",palTotalX=" + posisImp.palTotalX +
                    ",TotalPalabrasX=" + posisImp.totalPalabrasX +
                    ",TotalPalabrasY=" + posisImp.totalPalabrasY +
                    ",TotalPalabras2X=" + posisImp.totalPalabras2X +
                    ",TotalPalabras2Y=" + posisImp.totalPalabras2Y +
                    ",TotalPalabrasFinX=" + posisImp.totalPalabrasFinX +
                    ",PalDescuentoX=" + posisImp.palDescuentoX+
                    ",PalDescuentoY=" + posisImp.palDescuentoY+
                    ",DescuentoX=" + posisImp.descuentoX+
                    ",DescuentoY=" + posisImp.descuentoY+
                    ",porcDescuentoX=" + posisImp.porcDescuentoX+
                    ",porcDescuentoY=" + posisImp.porcDescuentoY+
                    ",PalTotalExentoX=" + posisImp.palTotalExentoX+
                    ",PalTotalExentoY=" + posisImp.palTotalExentoY+
                    ",ExentoX=" + posisImp.exentoX+
                    ",ExentoY=" + posisImp.exentoY+
                    ",UltTotalX=" + posisImp.ultTotalX+
                    ",UltTotalY=" + posisImp.ultTotalY+
                    ",ValoresTotalesX=" + posisImp.valoresTotalesX+
                    ",DistanciaTotales=" + posisImp.distanciaTotales+
                    ",NItemX=" + posisImp.nItemX+
                    ",Codigo1X=" + posisImp.codigo1X+
                    ",Unidad1X=" + posisImp.unidad1X+
                    ",Cantidad1X=" + posisImp.cantidad1X+
                    ",Cantidad1Y=" + posisImp.cantidad1Y+
                    ",Producto1X=" + posisImp.producto1X+
                    ",FinDescripcionX=" + posisImp.finDescripcionX+
                    ",Precio1X=" + posisImp.precio1X+
                    ",PorcDescuento1X=" + posisImp.porcDescuento1X+
                    ",totalNEX1X=" + posisImp.totalNEX1X+
                    ",totalBruto1X=" + posisImp.totalBruto1X+
                    ",iva1X=" + posisImp.iva1X+
                    ",Total1X=" + posisImp.total1X+
                    ",interlineadoDetalles=" + posisImp.interlineadoDetalles+
                    ",AtencionX=" + posisImp.atencionX+
                    ",AtencionY=" + posisImp.atencionY+
                    ",CotizacionX=" + posisImp.cotizacionX+
                    ",CotizacionY=" + posisImp.cotizacionY+
                    ",ComentarioX=" + posisImp.comentarioX+
                    ",ComentarioY=" + posisImp.comentarioY+
                    ",retiramosX=" + posisImp.retiramosX+
                    ",retiramosY=" + posisImp.retiramosY+
                    ",despachamosX=" + posisImp.despachamosX+
                    ",despachamosY=" + posisImp.despachamosY+
                    ",centroCostoX=" + posisImp.centroCostoX+
                    ",centroCostoY=" + posisImp.centroCostoY+
                    ",obraX=" + posisImp.obraX+
                    ",obraY=" + posisImp.obraY+
                    ",fechaEntregaX=" + posisImp.fechaEntregaX+
                    ",fechaEntregaY=" + posisImp.fechaEntregaY+
                    ",finComentarioX=" + posisImp.finComentarioX+
                    ",ImprimirSon=" + posisImp.imprimirSon +
                    ",PorteX=" + posisImp.porteX +
                    ",PorteY=" + posisImp.porteY
            );
            DbHelper.endQuery(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the OT layout row and its footer items. The OT layout has no signature list.
     */
    public PrintLayoutOT getOTLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOT");
            // The next() result is ignored here as well, so an empty PosisImpOT makes the first
            // getter throw.
            rs.next();
            PrintLayoutOT posisImp = new PrintLayoutOT();
            posisImp.tipoLetra        = rs.getString("TipoLetra");
            posisImp.porteLetraEsquina    = rs.getInt("PorteLetraEsquina");
            posisImp.detallesSoloMayusculas    = rs.getInt("DetallesSoloMayusculas");
            posisImp.textoEsquina  = rs.getString("TextoEsquina");
            posisImp.interlineadoTextoEsquina  = rs.getInt("InterlineadoTextoEsquina");
            posisImp.textoEsquinaX     = rs.getInt("TextoEsquinaX");
            posisImp.textoEsquinaY     = rs.getInt("TextoEsquinaY");
            posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
            posisImp.textoEsquinaCentrado   = rs.getInt("textoEsquinaCentrado");
            posisImp.conLogo             = rs.getInt("ConLogo");
            posisImp.logoALaDerecha     = rs.getInt("logoALaDerecha");
            posisImp.textoArribaDet = rs.getString("TextoArribaDet");
            posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
            posisImp.textoComentario = rs.getString("TextoComentario");
            posisImp.conDireccion           = rs.getInt("ConDireccion");
            posisImp.conComuna             = rs.getInt("ConComuna");
            posisImp.conCiudad             = rs.getInt("ConCiudad");
            posisImp.conFono               = rs.getInt("ConFono");
            posisImp.conFax               = rs.getInt("ConFax");
            posisImp.conColNItem           = rs.getInt("ConColNItem");
            posisImp.conColCodigo         = rs.getInt("ConColCodigo");
            posisImp.textoAlPie        = rs.getString("TextoAlPie");
            posisImp.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
            posisImp.vendedorAbajo          = rs.getInt("VendedorAbajo");
            posisImp.vendedorAbajoIzq        = rs.getInt("VendedorAbajoIzq");
            posisImp.orientacionH = rs.getInt("OrientacionH");
            posisImp.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
            posisImp.porteX             = rs.getInt("PorteX");
            posisImp.porteY             = rs.getInt("PorteY");
            posisImp.ajusteX             = rs.getInt("AjusteX");
            posisImp.ajusteY             = rs.getInt("AjusteY");
            rs.close();
            // Footer items come back in Numero order, matching the order in which the list is
            // expected to print.
            rs = stmt.executeQuery("SELECT * FROM ItemPieOT ORDER BY Numero");
            while (rs.next())
                posisImp.itemsPie.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Reads the OP layout into a CornerPrintLayout. Only the single row is read; there are no
     * footer items or signatures.
     */
    public  CornerPrintLayout getOPLayout(DbSession session)
            throws AppException {
        try {
            DbHelper.beginQuery(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOP");
            // An empty PosisImpOP makes the first getter throw, and that error is wrapped by the
            // catch below.
            rs.next();
            CornerPrintLayout posisImp = new CornerPrintLayout();
            posisImp.tipoLetra = rs.getString("TipoLetra");
            posisImp.porteLetraEsquina  = rs.getInt("PorteLetraEsquina");
            posisImp.detallesSoloMayusculas  = rs.getInt("DetallesSoloMayusculas");
            posisImp.textoEsquina    = rs.getString("TextoEsquina");
            posisImp.interlineadoTextoEsquina    = rs.getInt("InterlineadoTextoEsquina");
            posisImp.textoEsquinaX     = rs.getInt("TextoEsquinaX");
            posisImp.textoEsquinaY     = rs.getInt("TextoEsquinaY");
            posisImp.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
            posisImp.textoEsquinaCentrado   = rs.getInt("textoEsquinaCentrado");
            posisImp.conLogo             = rs.getInt("ConLogo");
            posisImp.logoALaDerecha     = rs.getInt("logoALaDerecha");
            posisImp.textoArribaDet = rs.getString("TextoArribaDet");
            posisImp.textoAbajoDet = rs.getString("TextoAbajoDet");
            posisImp.textoComentario = rs.getString("TextoComentario");
            posisImp.comentarioConTitulo           = rs.getInt("ComentarioConTitulo");
            posisImp.conColNItem             = rs.getInt("ConColNItem");
            posisImp.conColCodigo             = rs.getInt("ConColCodigo");
            posisImp.orientacionH        = rs.getInt("OrientacionH");
            posisImp.porteX = rs.getInt("PorteX");
            posisImp.porteY = rs.getInt("PorteY");
            posisImp.ajusteX             = rs.getInt("AjusteX");
            posisImp.ajusteY             = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endQuery(session);
            return posisImp;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }

    public void saveCornerLayout(DbSession session, CornerPrintLayout layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpOP SET TipoLetra='" + layout.tipoLetra + "',PorteLetraEsquina=" + layout.porteLetraEsquina + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoEsquina='" + layout.textoEsquina + "',InterlineadoTextoEsquina=" + layout.interlineadoTextoEsquina + ",TextoEsquinaX=" + layout.textoEsquinaX + ",TextoEsquinaY=" + layout.textoEsquinaY
                    + ",textoEsquinaConTitulo=" + layout.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + layout.textoEsquinaCentrado + ",conLogo=" + layout.conLogo + ",logoALaDerecha=" + layout.logoALaDerecha
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',TextoComentario='" + layout.textoComentario + "',ComentarioConTitulo=" + layout.comentarioConTitulo + ",ConColNItem=" + layout.conColNItem
                    + ",ConColCodigo=" + layout.conColCodigo + ",OrientacionH=" + layout.orientacionH + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVA loadLayoutVA(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVA layout = readLayoutVA(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVA readLayoutVA(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVA");
        rs.next();
        PrintLayoutVA layout = new PrintLayoutVA();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVA ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVA(DbSession session, PrintLayoutVA layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVA SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            // Signature rows are replaced as a whole
            DbHelper.execute(session, "DELETE FROM FirmaVA");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVA (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).label + "', '" + ((FooterItem) layout.firmas.get(i)).value + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVC loadLayoutVC(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVC");
            rs.next();
            PrintLayoutVC layout = new PrintLayoutVC();
            layout.tipoLetra = rs.getString("TipoLetra");
            layout.titulo = rs.getString("titulo");
            layout.tituloX = rs.getInt("tituloX");
            layout.tituloY = rs.getInt("tituloY");
            layout.porteTitulo = rs.getInt("porteTitulo");
            layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
            layout.textoArribaDet = rs.getString("TextoArribaDet");
            layout.textoAbajoDet = rs.getString("TextoAbajoDet");
            layout.totalY = rs.getInt("TotalY");
            layout.orientacionH = rs.getInt("OrientacionH");
            layout.porteX = rs.getInt("PorteX");
            layout.porteY = rs.getInt("PorteY");
            layout.ajusteX = rs.getInt("AjusteX");
            layout.ajusteY = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void saveLayoutVC(DbSession session, PrintLayoutVC layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVC SET tipoLetra='" + layout.tipoLetra + "',titulo='" + layout.titulo + "',tituloX=" + layout.tituloX
                    + ",tituloY=" + layout.tituloY + ",porteTitulo=" + layout.porteTitulo + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",TotalY=" + layout.totalY + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVD loadLayoutVD(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVD");
            rs.next();
            PrintLayoutVD layout = new PrintLayoutVD();
            layout.tipoLetra = rs.getString("TipoLetra");
            layout.titulo = rs.getString("titulo");
            layout.tituloX = rs.getInt("tituloX");
            layout.tituloY = rs.getInt("tituloY");
            layout.porteTitulo = rs.getInt("porteTitulo");
            layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
            layout.textoArribaDet = rs.getString("TextoArribaDet");
            layout.textoAbajoDet = rs.getString("TextoAbajoDet");
            layout.totalY = rs.getInt("TotalY");
            layout.orientacionH = rs.getInt("OrientacionH");
            layout.porteX = rs.getInt("PorteX");
            layout.porteY = rs.getInt("PorteY");
            layout.ajusteX = rs.getInt("AjusteX");
            layout.ajusteY = rs.getInt("AjusteY");
            stmt.close();
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void saveLayoutVD(DbSession session, PrintLayoutVD layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVD SET tipoLetra='" + layout.tipoLetra + "',titulo='" + layout.titulo + "',tituloX=" + layout.tituloX
                    + ",tituloY=" + layout.tituloY + ",porteTitulo=" + layout.porteTitulo + ",DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",TotalY=" + layout.totalY + ",PorteX=" + layout.porteX + ",PorteY=" + layout.porteY
                    + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVE loadLayoutVE(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVE layout = readLayoutVE(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVE readLayoutVE(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVE");
        rs.next();
        PrintLayoutVE layout = new PrintLayoutVE();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVE ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVE(DbSession session, PrintLayoutVE layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVE SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVE");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVE (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).label + "', '" + ((FooterItem) layout.firmas.get(i)).value + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVS loadLayoutVS(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVS layout = readLayoutVS(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVS readLayoutVS(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVS");
        rs.next();
        PrintLayoutVS layout = new PrintLayoutVS();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVS ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVS(DbSession session, PrintLayoutVS layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVS SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVS");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVS (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).label + "', '" + ((FooterItem) layout.firmas.get(i)).value + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutVT loadLayoutVT(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutVT layout = readLayoutVT(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutVT readLayoutVT(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpVT");
        rs.next();
        PrintLayoutVT layout = new PrintLayoutVT();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaVT ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutVT(DbSession session, PrintLayoutVT layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpVT SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",porteX=" + layout.porteX
                    + ",porteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaVT");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaVT (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).label + "', '" + ((FooterItem) layout.firmas.get(i)).value + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public PrintLayoutTI loadLayoutTI(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            PrintLayoutTI layout = readLayoutTI(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static PrintLayoutTI readLayoutTI(DbSession session) throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpTI");
        rs.next();
        PrintLayoutTI layout = new PrintLayoutTI();
        layout.tipoLetra = rs.getString("TipoLetra");
        layout.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        layout.textoArribaDet = rs.getString("TextoArribaDet");
        layout.textoAbajoDet = rs.getString("TextoAbajoDet");
        layout.orientacionH = rs.getInt("OrientacionH");
        layout.topeImpY = rs.getInt("topeImpY");
        layout.ahorrarLineas = rs.getInt("ahorrarLineas");
        layout.porteX = rs.getInt("PorteX");
        layout.porteY = rs.getInt("PorteY");
        layout.ajusteX = rs.getInt("AjusteX");
        layout.ajusteY = rs.getInt("AjusteY");
        rs.close();

        rs = stmt.executeQuery("SELECT * FROM FirmaTI ORDER BY Numero");
        while (rs.next()) {
            layout.firmas.add(new FooterItem(
                    rs.getString("Nombre"), rs.getString("Cargo")));
        }
        stmt.close();
        return layout;
    }

    public void saveLayoutTI(DbSession session, PrintLayoutTI layout) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            layout.prepareForSave();
            DbHelper.execute(session, "UPDATE PosisImpTI SET tipoLetra='" + layout.tipoLetra + "',DetallesSoloMayusculas=" + layout.detallesSoloMayusculas
                    + ",TextoArribaDet='" + layout.textoArribaDet + "',TextoAbajoDet='" + layout.textoAbajoDet + "',OrientacionH=" + layout.orientacionH
                    + ",topeImpY=" + layout.topeImpY + ",ahorrarLineas=" + layout.ahorrarLineas + ",PorteX=" + layout.porteX
                    + ",PorteY=" + layout.porteY + ",AjusteX=" + layout.ajusteX + ",AjusteY=" + layout.ajusteY);

            DbHelper.execute(session, "DELETE FROM FirmaTI");
            for (int i = 0; i < layout.firmas.size(); i++)
                DbHelper.execute(session, "INSERT INTO FirmaTI (Numero, Nombre, Cargo) VALUES(" +
                        i + ", '" + ((FooterItem) layout.firmas.get(i)).label + "', '" + ((FooterItem) layout.firmas.get(i)).value + "')");
            DbHelper.endWrite(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public LetterLayout2 loadLayoutTA(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            LetterLayout2 layout = loadLetterLayout(session);
            DbHelper.endRead(session);
            return layout;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }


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
					psItem.setString(3, item.value);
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

		// dtsEnMayusculas comes from CodigoSecuencia rather than from PosisImpOD, and saveInvoiceLayout
		// does not write it back. It is read through the same session while rs is still open.
		ret.dtsEnMayusculas = CodigoSecuencia.loadDTsEnMayusculas(db);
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

	static PrintPosisLayout load(DbSession session) throws reutil.AppException, SQLException {
		return loadPosisFeQuiet(session);
	}

}
