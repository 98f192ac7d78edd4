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
						+ "VALUES("+i+", '"+escapeSql(p.footerItems.get(i).label)+"', '"+escapeSql(p.footerItems.get(i).content)+"')");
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
			// Footer rows keep their stored Numero order when they are added to p.footerItems.
			rs = st.executeQuery("SELECT * FROM ItemPieOTOrv ORDER BY Numero");
			while (rs.next())
				p.footerItems.add(new FooterItem(rs.getString("Etiqueta"), rs.getString("Contenido")));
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

}
