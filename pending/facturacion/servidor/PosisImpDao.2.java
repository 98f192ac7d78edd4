package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.FixedLine;
import facturacion.ent.GrLayout;
import facturacion.ent.HeaderLabel;
import facturacion.ent.OtOrvPrintLayout;
import facturacion.ent.PrintPosisLayout;
import facturacion.ent.PrintText;
import reutil.ISession;
import reutil.LabelValue;
import reutil.Permisos;

public class PosisImpDao {

	public void saveOtOrvPosis(ISession session, OtOrvPrintLayout otOrvLayout) throws reutil.AppException {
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
					"(Numero, Etiqueta, Contenido) VALUES(" + n + ", '"+ ((LabelValue) otOrvLayout.itemsPie.get(n)).etiqueta + "', '" +
					((LabelValue) otOrvLayout.itemsPie.get(n)).contenido+"')"
				);

			reutil.DbHelper.commitTransaction(session);

		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // saveOtOrvPosis

	public PrintPosisLayout loadPosisFe(ISession session) throws reutil.AppException {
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

	static PrintPosisLayout loadPosisFeQuiet(ISession session) throws reutil.AppException, SQLException {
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

	static PrintPosisLayout readPosisFe(ISession session) throws SQLException {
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
			li.codContenido = cab.getInt("codContenido");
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

	public void savePosisFe(ISession session, PrintPosisLayout pozis) throws reutil.AppException {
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
					+ il.xEtiqueta + ", " + il.xContenido + ", " + il.codContenido + ", " + il.nFila + ", " + il.negrita + ")"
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

	public PrintPosisLayout loadPosisBe(ISession session) throws reutil.AppException {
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

	static PrintPosisLayout readPosisBe(ISession session) throws SQLException {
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
			li.codContenido = cab.getInt("codContenido");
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

	public void savePosisBe(ISession session, PrintPosisLayout pozis) throws reutil.AppException {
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
					+ il.xEtiqueta + ", " + il.xContenido + ", " + il.codContenido + ", " + il.nFila + ", " + il.negrita + ")"
				);
			} // for

			reutil.DbHelper.commitTransaction(session);

		} // try
		catch (Exception e) {
			throw reutil.DbHelper.wrapException(session, e);
		} // catch
	} // savePosisBe

	public GrLayout loadOtOrvPosis(ISession session) throws reutil.AppException {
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

} // PosisImpDao
