package facturacion.servidor;

import facturacion.ent.CELayout;
import facturacion.ent.ConfigImpresionPagoC;
import facturacion.ent.CotParcialLayout;
import facturacion.ent.PagoVLayout;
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
 * Reads and writes the print layouts kept in the PosisImp* tables, plus their footer item and
 * signature tables, as one unit per layout.
 */
public class PosisImpDao {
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
					v.itemPie.get(i).name, v.itemPie.get(i).value);
			}

			//las firmas
			DbHelper.execute(session, "DELETE FROM FirmaPagoC");

			for(int i=0; i<v.firma.size(); i++){
				executeUpdate(session,
					"INSERT INTO FirmaPagoC " +
					"(Numero, Nombre, Cargo) " +
					"VALUES(" + i + ", ?, ?)",
					v.firma.get(i).name, v.firma.get(i).value);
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
					v.itemPie.get(i).name, v.itemPie.get(i).value);
			}

			//las firmas
			DbHelper.execute(session, "DELETE FROM FirmaPagoV");

			for(int i=0; i<v.firma.size(); i++){
				executeUpdate(session,
					"INSERT INTO FirmaPagoV " +
					"(Numero, Nombre, Cargo) " +
					"VALUES(" + i + ", ?, ?)",
					v.firma.get(i).name, v.firma.get(i).value);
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
					v.itemPie.get(i).name, v.itemPie.get(i).value);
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
	
}
