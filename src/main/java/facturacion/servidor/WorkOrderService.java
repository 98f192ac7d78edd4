package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DocumentRef;
import facturacion.ent.PantoneEntry;
import facturacion.ent.PressRecord;
import facturacion.ent.ReviewRecord;
import facturacion.ent.WorkOrder2;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * Servicio servidor para operar sobre Órdenes de Trabajo
 */
public class WorkOrderService
{

	/**
	 * Retorna los datos de la OT con el número de documento indicado
	 * @param session información sobre sesión al servidor que hace la consulta
	 * @param nOt número de documento
	 * @param tipo tipo de documento
	 * @return WorkOrder2, o null si no existe
	 */
	public WorkOrder2 loadWorkOrder(DbSession session, long nOt, int tipo) throws AppException
	{
		try {
			// Read-only access: on any failure rollbackAndWrap runs and the error is rethrown as
			// AppException.
			DbHelper.beginQuery(session);
			Permisos.checkAccess(session, 0);

			WorkOrder2 retValue = null;

			// Returns null when the OT does not exist.
			retValue = queryWorkOrder(session, nOt, tipo);

			DbHelper.endQuery(session);
			return retValue;
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	/**
	 * Retorna los datos de la OT con el número de documento indicado
	 * @param session sesión a la Base de Datos
	 * @param nOt número de documento
	 * @param tipo tipo de documento
	 * @return WorkOrder2, o null si no existe
	 */
	static WorkOrder2 queryWorkOrder(DbSession session, long nOt, int tipo)
		throws SQLException
	{
		Statement oStat = null;
		ResultSet oRs;
		oStat = DbHelper.getConnection(session).createStatement(
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);

		// realiza SELECT
		oRs = oStat.executeQuery(
			"SELECT * FROM OrdenTrabajoJ WHERE numero="+ nOt
			+ " AND tipo="+ tipo);
		// Every exit path closes oStat before returning.
		if (!oRs.next())
		{
			// no existe la OT indicada
			oStat.close();
			return null;
		}
		WorkOrder2 oWk = new WorkOrder2();
		oWk.numero = nOt;
		oWk.tipo = tipo;
		oWk.fechaIngreso = reutil.DateValue.fromResultSet(oRs, "fechaIngreso");
		oWk.anulada = oRs.getInt("anulada");
		oWk.idDoc = oRs.getInt("idDoc");

		// An annulled row only holds Numero, tipo, idDoc, FechaIngreso and Anulada (see
		// insertAnnulledRow), so the rest of its fields keep their defaults and its detail lists
		// stay empty.
		if (oWk.anulada == 1)
		{
			// está anulada; no lee los demás campos
			oStat.close();
			return oWk;
		}

		// retorna información de la OT
		oWk.idCliente = oRs.getInt("idCliente");
		oWk.nCotizacion = oRs.getInt("nCotizacion");
		oWk.nSeccionCot = oRs.getInt("nSeccionCot");
		oWk.nSubSeccionCot = oRs.getInt("nSubSeccionCot");
		oWk.nItemCot = oRs.getInt("nItemCot");
		oWk.idFormaEtiqueta = oRs.getInt("idFormaEtiqueta");
		oWk.obsFormaEtiqueta = oRs.getString("obsFormaEtiqueta");
		oWk.nColores = oRs.getInt("nColores");
		oWk.conBarniz = oRs.getInt("conBarniz");
		oWk.ancho = oRs.getBigDecimal("ancho");
		oWk.avance = oRs.getBigDecimal("avance");
		oWk.repeticion = oRs.getBigDecimal("repeticion");
		oWk.nBandas = oRs.getInt("nBandas");
		oWk.nRepeticiones = oRs.getInt("nRepeticiones");
		oWk.idPrensa = oRs.getInt("idPrensa");
		oWk.zCilindros = oRs.getInt("zCilindros");
		oWk.valorDesarrollo = oRs.getBigDecimal("valorDesarrollo");
		oWk.minutosTrabajo = oRs.getInt("minutosTrabajo");
		oWk.idTipoTroquel = oRs.getInt("idTipoTroquel");
		oWk.nGolpes = oRs.getInt("nGolpes");
		oWk.idSustrato= oRs.getInt("idSustrato");
		oWk.anchoSustrato = oRs.getInt("anchoSustrato");
		oWk.metrosMaterialAImprimir = oRs.getBigDecimal("metrosMaterialAImprimir");
		oWk.cantEtiquetasSol = oRs.getInt("cantEtiquetasSol");
		oWk.cantEtiquetasRevisadas = oRs.getInt("cantEtiquetasRevisadas");
		oWk.etiquetasPorRollo= oRs.getInt("etiquetasPorRollo");
		oWk.ordenCompra = oRs.getString("ordenCompra");
		oWk.textoEtiqueta = oRs.getString("textoEtiqueta");
		oWk.obs = oRs.getString("obs");


		// arma lista de prensistas que trabajaron en OT
		Statement oStatPrensista = DbHelper.getConnection(session).createStatement(
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
		// Ordered by nItem so the list keeps the item numbering of the stored rows; the same holds
		// for reviews and pantones below.
		ResultSet oRsPrensa = oStatPrensista.executeQuery(
			"SELECT * FROM PrensaOTJ"
				+" WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo
				+" ORDER BY nItem");

		while (oRsPrensa.next())
		{
			PressRecord rg = new PressRecord();
			rg.nDoc = nOt;
			rg.tipoDoc = tipo;
			rg.nItem = oRsPrensa.getInt("nItem");
			rg.idPrensista = oRsPrensa.getInt("idPrensista");
			rg.fechaInicio = reutil.DateValue.fromResultSet(oRsPrensa, "fechaInicio");
			rg.horaInicio = reutil.SqlTime.fromResultSet(oRsPrensa, "horaInicio");
			rg.fechaFin = reutil.DateValue.fromResultSet(oRsPrensa, "fechaFin");
			rg.horaFin = reutil.SqlTime.fromResultSet(oRsPrensa, "horaFin");
			oWk.prensas.add(rg);
		}
		oStatPrensista.close();

		// arma lista de revisiones que se hicieron
		Statement oStatRevisor = DbHelper.getConnection(session).createStatement(
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
		ResultSet oRsRevision = oStatRevisor.executeQuery(
			"SELECT * FROM RevisionOTJ"
				+" WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo
				+" ORDER BY nItem");
		while (oRsRevision.next())
		{
			ReviewRecord rg = new ReviewRecord();
			rg.nDoc = nOt;
			rg.tipoDoc = tipo;
			rg.nItem = oRsRevision.getInt("nItem");
			rg.idRevisor = oRsRevision.getInt("idRevisor");
			rg.fechaInicio = reutil.DateValue.fromResultSet(oRsRevision, "fechaInicio");
			rg.horaInicio = reutil.SqlTime.fromResultSet(oRsRevision, "horaInicio");
			rg.fechaFin = reutil.DateValue.fromResultSet(oRsRevision, "fechaFin");
			rg.horaFin = reutil.SqlTime.fromResultSet(oRsRevision, "horaFin");
			oWk.revisiones.add(rg);
		}
		oStatRevisor.close();

		// arma lista de colores pantone libres
		Statement oStatPantone = DbHelper.getConnection(session).createStatement(
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
		ResultSet oRsPantone = oStatPantone.executeQuery(
			"SELECT * FROM PantoneLibreJ"
				+" WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo
				+" ORDER BY nItem");
		while (oRsPantone.next())
		{
			PantoneEntry rg = new PantoneEntry();
			rg.nDoc = nOt;
			rg.tipoDoc = tipo;
			rg.nItem = oRsPantone.getInt("nItem");
			rg.nombre = oRsPantone.getString("nombre");
			oWk.pantones.add(rg);
		}
		oStatPantone.close();
		oStat.close();
		return oWk;
	}

	/**
	 * Modifica datos de una OT existente
	 * @param session sesión del cliente que pide modificar la OT
	 * @param oWk OT a modificar
	 */
	public void updateWorkOrder(DbSession session, WorkOrder2 oWk)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			WorkOrder2 oWkRef = queryWorkOrder(session, oWk.numero, oWk.tipo);

			// The existence check comes before the privilege check, so a missing OT is reported as
			// missing even to users without the privilege.
			if (oWkRef == null)
				throw new AppException("YA NO EXISTE la Orden de Trabajo referenciada.");

			if (! Permisos.hasPrivilege(session, 1740))
				throw new AppException("No tiene permiso para modificar Órdenes de Trabajo.");

			// Called before the field values are read into the SQL text below.
			oWk.prepareForSave();

			// Free-text fields go through the four ? placeholders. Ids, dates and numbers are
			// concatenated through SqlFormat or written as is.
			PreparedStatement psOt = DbHelper.getConnection(session).prepareStatement(
				"UPDATE OrdenTrabajoJ SET"
					+ " fechaIngreso=" + SqlFormat.dateToSql(oWk.fechaIngreso)
					+ ", " + "idCliente=" + SqlFormat.idToSql(oWk.idCliente)
					+ ", nCotizacion=" + SqlFormat.idToSql(oWk.nCotizacion)
					+ ", " + "nSeccionCot=" + SqlFormat.idToSql(oWk.nSeccionCot)
					+ ", nSubSeccionCot=" + SqlFormat.idToSql(oWk.nSubSeccionCot)
					+ ", " + "nItemCot=" + SqlFormat.idToSql(oWk.nItemCot)
					+ ", idFormaEtiqueta=" + SqlFormat.idToSql(oWk.idFormaEtiqueta)
					+ ", " + "obsFormaEtiqueta=?"
					+ ", nColores=" + oWk.nColores
					+ ", " + "conBarniz=" + oWk.conBarniz
					+ ", ancho=" + oWk.ancho
					+ ", " + "avance=" + oWk.avance
					+ ", repeticion=" + oWk.repeticion
					+ ", " + "nBandas=" + oWk.nBandas
					+ ", nRepeticiones=" + oWk.nRepeticiones
					+ ", " + "idPrensa=" + SqlFormat.idToSql(oWk.idPrensa)
					+ ", zCilindros=" + oWk.zCilindros
					+ ", " + "valorDesarrollo=" + oWk.valorDesarrollo
					+ ", minutosTrabajo=" + oWk.minutosTrabajo
					+ ", " + "idTipoTroquel=" + SqlFormat.idToSql(oWk.idTipoTroquel)
					+ ", nGolpes=" + oWk.nGolpes
					+ ", " + "idSustrato=" + oWk.idSustrato
					+ ", anchoSustrato=" + oWk.anchoSustrato
					+ ", " + "metrosMaterialAImprimir=" + oWk.metrosMaterialAImprimir
					+ ", cantEtiquetasSol=" + oWk.cantEtiquetasSol
					+ ", " + "cantEtiquetasRevisadas=" + oWk.cantEtiquetasRevisadas
					+ ", etiquetasPorRollo=" + oWk.etiquetasPorRollo
					+ ", " + "ordenCompra=?"
					+ ", textoEtiqueta=?"
					+ ", obs=? "
				+ "WHERE numero=" + oWk.numero
					+ " AND tipo=" + oWk.tipo);
			// Parameter indexes follow the order of the ? marks: obsFormaEtiqueta, ordenCompra,
			// textoEtiqueta, obs.
			try {
				psOt.setString(1, oWk.obsFormaEtiqueta);
				psOt.setString(2, oWk.ordenCompra);
				psOt.setString(3, oWk.textoEtiqueta);
				psOt.setString(4, oWk.obs);
				psOt.executeUpdate();
			} finally {
				psOt.close();
			}
			// borra matriz de datos de colores pantone
			DbHelper.executeUpdate(session, "DELETE FROM PantoneLibreJ"
				+ " WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo);
			// borra prensistas que antes actuaron sobre esa OT
			DbHelper.executeUpdate(session, "DELETE FROM PrensaOTJ"
				+ " WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo);
			// borra revisores que antes actuaron sobre esa OT
			DbHelper.executeUpdate(session, "DELETE FROM RevisionOTJ"
				+ " WHERE nDoc="+ oWk.numero + " AND tipoDoc="+ oWk.tipo);
			// Must run after the deletes above, or the reinserted rows would sit alongside the old
			// ones.
			insertDetailRows(session, oWk);

			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	/**
	 * Borra los datos de una OT existente
	 * @param session sesión del cliente que quiere eliminar esta OT
	 * @param nOt número de la OT a eliminar
	 * @param tipo tipo de documento para esta OT
	 */
	public void deleteWorkOrder(DbSession session, long nOt, int tipo)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			WorkOrder2 oWkRef = queryWorkOrder(session, nOt, tipo);
			if (oWkRef == null)
				throw new AppException(
					"La Orden de Trabajo referenciada YA NO EXISTÍA.");

			if (! Permisos.hasPrivilege(session, 1740))
				throw new AppException(
					"No tiene permiso para eliminar esta Orden de Trabajo.");

			// Deletes the detail rows, the OT row and then its sales document, in that order.
			removeWorkOrderRows(session, nOt, tipo);
			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	static void removeWorkOrderRows(
		DbSession session, long nOt, int tipo)
		throws AppException, SQLException
	{
		WorkOrder2 oWkRef = queryWorkOrder(session, nOt, tipo);
		// borra matriz de datos de colores pantone
		DbHelper.executeUpdate(session, "DELETE FROM PantoneLibreJ"
			+ " WHERE nDoc="+ nOt + " AND tipoDoc="+ tipo);
		// borra prensistas que antes actuaron sobre esa OT
		DbHelper.executeUpdate(session, "DELETE FROM PrensaOTJ"
			+ " WHERE nDoc="+ nOt + " AND tipoDoc="+ tipo);
		// borra revisores que antes actuaron sobre esa OT
		DbHelper.executeUpdate(session, "DELETE FROM RevisionOTJ"
			+ " WHERE nDoc="+ nOt + " AND tipoDoc="+ tipo);
		// borra la orden de trabajo
		DbHelper.executeUpdate(session, "DELETE FROM OrdenTrabajoJ"
			+ " WHERE numero=" + nOt + " AND tipo=" + tipo);
		// The -1 argument is passed the same way in every call to DteImporter in this class.
		DteImporter.deleteSalesDocument(session, oWkRef.toDocumentRef(), -1);
	}

	/**
	 * Agrega una nueva OT al servidor
	 * @param session sesión del cliente que pide agregar esta OT
	 * @param oWk orden de trabajo a registrar; el método le asigna un nuevo
	 * número.
	 * @return Número asignado a la OT, el cual quedará disponible en oWk.numero
	 */
	public long insertWorkOrder(DbSession session, WorkOrder2 oWk)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);

			if (Permisos.hasPrivilege(session, 1740) == false)
				throw new AppException("No tiene permiso para agregar Órdenes de Trabajo.");

			// One OT per quotation detail (cotización, sección, subsección, item), checked across
			// every tipo. Only the first match is reported in the message.
			DataTable dtOt = DbHelper.queryTable(session,
				"SELECT numero FROM OrdenTrabajoJ WHERE nCotizacion="+ oWk.nCotizacion
				+ " AND nSeccionCot="+ oWk.nSeccionCot
				+ " AND nSubSeccionCot="+ oWk.nSubSeccionCot
				+ " AND nItemCot="+ oWk.nItemCot);
			if (dtOt.getRowCount() > 0)
				throw new AppException("YA EXISTE una Orden de Trabajo (la N°"
				 	+ dtOt.getValue(0, 0) + ") para el detalle de cotización relacionado.");

			// The tipo filter makes numbering run separately for each document type.
			oWk.numero = DbHelper.nextNumber(session, "OrdenTrabajoJ", "Numero",
				"WHERE tipo="+ oWk.tipo);

			// se asegura de que el nuevo número de OT no sea menor al
			// folio mínimo configurado
			int nFolioMinimo = CodigoSecuencia.loadIniFolioOT(session);
			// Raises the number to the configured minimum folio when the next free number does not
			// exceed it. Example: next number 120 with minimum 500 gives 500; next number 501 with
			// minimum 500 keeps 501.
			if (nFolioMinimo >= oWk.numero)
				oWk.numero = nFolioMinimo;
			insertWorkOrderRows(session, oWk);
			DbHelper.commitTransaction(session);
			return oWk.numero;
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	static void insertWorkOrderRows(
		DbSession session, WorkOrder2 oWk) throws SQLException
	{
		// The sales document is created first so its id can be stored in the idDoc column of the
		// new OT row.
		oWk.idDoc = DteImporter.insertSalesDocument(session, oWk.toDocumentRef(), -1);

		oWk.prepareForSave();

		PreparedStatement psOt = DbHelper.getConnection(session).prepareStatement(
			"INSERT INTO OrdenTrabajoJ ("
				+ "numero, tipo, idDoc, fechaIngreso, idCliente, "
				+ "nCotizacion, nSeccionCot, nSubSeccionCot, nItemCot, "
				+ "idFormaEtiqueta, obsFormaEtiqueta, "
				+ "nColores, conBarniz, ancho, avance, repeticion, nBandas, "
				+ "nRepeticiones, idPrensa, zCilindros, valorDesarrollo, "
				+ "minutosTrabajo, idTipoTroquel, nGolpes, idSustrato, anchoSustrato, "
				+ "metrosMaterialAImprimir, cantEtiquetasSol, cantEtiquetasRevisadas, "
				+ "etiquetasPorRollo, ordenCompra, textoEtiqueta, obs) "
				+ "VALUES ("
				+ oWk.numero + ", "
				+ oWk.tipo +", "
				+ SqlFormat.idToSql(oWk.idDoc) +", "
				+ SqlFormat.dateToSql(oWk.fechaIngreso) +", "
				+ SqlFormat.idToSql(oWk.idCliente) +", "
				+ SqlFormat.idToSql(oWk.nCotizacion) +", "
				+ SqlFormat.idToSql(oWk.nSeccionCot) +", "
				+ SqlFormat.idToSql(oWk.nSubSeccionCot) +", "
				+ SqlFormat.idToSql(oWk.nItemCot) +", "
				+ SqlFormat.idToSql(oWk.idFormaEtiqueta) +", "
				+ "?, "
				+ oWk.nColores +", "
				+ oWk.conBarniz +", "
				+ oWk.ancho +", "
				+ oWk.avance +", "
				+ oWk.repeticion +", "
				+ oWk.nBandas +", "
				+ oWk.nRepeticiones +", "
				+ SqlFormat.idToSql(oWk.idPrensa) +", "
				+ oWk.zCilindros +", "
				+ oWk.valorDesarrollo +", "
				+ oWk.minutosTrabajo +", "
				+ SqlFormat.idToSql(oWk.idTipoTroquel) +", "
				+ oWk.nGolpes +", "
				+ oWk.idSustrato +", "
				+ oWk.anchoSustrato +", "
				+ oWk.metrosMaterialAImprimir +", "
				+ oWk.cantEtiquetasSol +", "
				+ oWk.cantEtiquetasRevisadas +", "
				+ oWk.etiquetasPorRollo +","
				+ "?,"
				+ "?,"
				+ "?)");
		// Same parameter order as in the UPDATE: obsFormaEtiqueta, ordenCompra, textoEtiqueta,
		// obs.
		try {
			psOt.setString(1, oWk.obsFormaEtiqueta);
			psOt.setString(2, oWk.ordenCompra);
			psOt.setString(3, oWk.textoEtiqueta);
			psOt.setString(4, oWk.obs);
			psOt.executeUpdate();
		} finally {
			psOt.close();
		}

		insertDetailRows(session, oWk);
	}

	/**
	 * Each child row is keyed by the OT's number and type (oWk.numero, oWk.tipo), also when the
	 * number was just given by insertWorkOrder. An empty list writes no rows.
	 */
	static void insertDetailRows(
		DbSession session, WorkOrder2 oWk) throws SQLException
	{
		for (int i = 0; i < oWk.pantones.size(); i ++)
		{
			final PantoneEntry oItem = (PantoneEntry) oWk.pantones.get(i);
			PreparedStatement psPantone = DbHelper.getConnection(session).prepareStatement(
				"INSERT INTO PantoneLibreJ (nDoc, tipoDoc, nItem, nombre)"
					+ " VALUES ("
					+ oWk.numero +", "
					+ oWk.tipo +", "
					+ oItem.nItem +", "
					+ "?)");
			try {
				psPantone.setString(1, oItem.nombre);
				psPantone.executeUpdate();
			} finally {
				psPantone.close();
			}
		}

		for (int i = 0; i < oWk.prensas.size(); i ++)
		{
			final PressRecord oItem = (PressRecord) oWk.prensas.get(i);
			DbHelper.executeUpdate(session,
				"INSERT INTO PrensaOTJ (nDoc, tipoDoc, nItem, idPrensista, "
					+ "fechaInicio, horaInicio, fechaFin, horaFin)"
					+ " VALUES ("
					+ oWk.numero +", "
					+ oWk.tipo +", "
					+ oItem.nItem +", "
					+ SqlFormat.idToSql(oItem.idPrensista) +", "
					+ SqlFormat.dateToSql(oItem.fechaInicio) +", "
					+ reutil.SqlTime.toSql(oItem.horaInicio) +", "
					+ SqlFormat.dateToSql(oItem.fechaFin) +", "
					+ reutil.SqlTime.toSql(oItem.horaFin) +")" );
		}

		for (int i = 0; i < oWk.revisiones.size(); i ++)
		{
			final ReviewRecord rgRev = (ReviewRecord) oWk.revisiones.get(i);
			DbHelper.executeUpdate(session,
				"INSERT INTO RevisionOTJ (nDoc, tipoDoc, nItem, idRevisor, "
					+ "fechaInicio, horaInicio, fechaFin, horaFin)"
					+ " VALUES ("
					+ oWk.numero +", "
					+ oWk.tipo +", "
					+ rgRev.nItem +", "
					+ SqlFormat.idToSql(rgRev.idRevisor) +", "
					+ SqlFormat.dateToSql(rgRev.fechaInicio) +", "
					+ reutil.SqlTime.toSql(rgRev.horaInicio) +", "
					+ SqlFormat.dateToSql(rgRev.fechaFin) +", "
					+ reutil.SqlTime.toSql(rgRev.horaFin) +")" );
		}
	}

	/**
	 * Inserta un registro anulado en OT para el número de documento indicado.
	 * @param session sesión al servidor desde la aplicación local
	 * @param nDoc número de documento
	 * @param tipoDoc tipo de documento
	 * @param date fecha de ingreso del registro anulado
	 */
	public void insertAnnulledWorkOrder(
		DbSession session, long nDoc, int tipoDoc, DateValue date)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);
			final String SqlOt = "SELECT * FROM OrdenTrabajoJ"
				+ " WHERE Numero=" + nDoc
				+ " AND tipo=" + tipoDoc;
			// Any existing row with this number and type blocks the insert, whether or not it is
			// annulled.
			if (DbHelper.exists(session, SqlOt))
				throw new AppException("YA EXISTE una Orden de Trabajo N°"
					+ nDoc +". No puede anularla desde este módulo.");

			insertAnnulledRow(session, nDoc, tipoDoc, date);
			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	} // insertAnnulledWorkOrder

	static void insertAnnulledRow(
		DbSession session, long nDoc, int tipoDoc, DateValue date)
		throws SQLException
	{
		DocumentRef oDocRef = new DocumentRef(nDoc, tipoDoc);
		oDocRef.fecha = date;
		// Even an annulled OT gets its own sales document, whose id is stored in idDoc.
		final int idDoc = DteImporter.insertSalesDocument(session, oDocRef, -1);
		final String sql
			= "INSERT INTO OrdenTrabajoJ (Numero, tipo, idDoc, "
				+ "FechaIngreso, Anulada)"
				+ " VALUES (" + nDoc
				+ "," + tipoDoc
				+ ", " + idDoc
				+ ",'" + DateFormatter.toDbString(date)
				+ "', 1)";
		DbHelper.executeUpdate(session, sql);
	}

	/**
	 * Borra de la Base de Datos a una OT que ya existe en estado Anulada
	 * pero que se desea eliminar
	 */
	public void deleteAnnulledWorkOrder(DbSession session, long nDoc, int tipoDoc)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// Only annulled rows qualify, so this method cannot remove an active OT.
			final boolean bExiste
				= DbHelper.exists(session,
					"SELECT * FROM OrdenTrabajoJ "
					+ "WHERE Numero=" + nDoc
					+" AND Tipo=" + tipoDoc
					+" AND Anulada=1");
			if (! bExiste)
				throw new AppException("NO EXISTE Orden de Trabajo nula como la referenciada");

			// removeWorkOrderRows reads the OT again and also deletes its sales document.
			removeWorkOrderRows(session, nDoc, tipoDoc);
			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	} // deleteAnnulledWorkOrder

	/**
	 * Cambia el número (folio) de una OT existente y del documento de venta
	 * asociado.
	 * @param session sesión del cliente que pide realizar el cambio de folio
	 * @param nDoc número de documento viejo
	 * @param tipoDoc tipo de documento
	 * @param nuevoFolio nuevo folio
	 * @throws AppException si el nuevo folio ya está siendo usado por otra OT
	 */
	public void renumberWorkOrder(
		DbSession session, long nDoc, int tipoDoc, long nuevoFolio)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// The read is kept for oWk.idDoc, which the sales document update below needs.
			// Annulled OTs pass this check as well.
			WorkOrder2 oWk = queryWorkOrder(session, nDoc, tipoDoc);
			if (oWk == null)
				throw new AppException("YA NO EXISTE la Orden de Trabajo referenciada");

			// No exclusion of the OT itself: asking for nuevoFolio equal to nDoc finds the OT's
			// own row and is rejected.
			if (DbHelper.exists(session,
				"SELECT Numero FROM OrdenTrabajoJ "
				+ "WHERE numero="+ nuevoFolio
				+" AND tipo=" + tipoDoc))
			{
				throw new AppException("YA EXISTE una Orden de Trabajo registrada con el número "+ nuevoFolio);
			}

			// modifica su número aquí nomás
			DbHelper.executeUpdate(session,
				"UPDATE OrdenTrabajoJ SET Numero=" + nuevoFolio
					+" WHERE Numero=" + nDoc
					+" AND tipo=" + tipoDoc);

			// cambia también el número del documento de venta asociado
			DteImporter.changeSalesDocumentNumber(session, oWk.idDoc, -1,
				tipoDoc, nDoc, nuevoFolio);

			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	}

	/**
	 * Anula una OT que ya existe registrada en el sistema: borra sus datos y
	 * registra en su lugar una OT anulada con la misma fecha de ingreso.
	 * @param session sesión remota desde la otra aplicación
	 * @param nDoc número de documento de esa OT
	 * @param tipoDoc tipo de documento de esa OT
	 */
	public void annulWorkOrder(
		DbSession session, long nDoc, int tipoDoc)
		throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			final WorkOrder2 oWk = queryWorkOrder(session, nDoc, tipoDoc);
			// An OT that is already annulled is rejected, so annulling twice fails.
			if (oWk == null || oWk.anulada == 1)
				throw new AppException("YA NO EXISTE Orden de Trabajo como la referenciada que no esté anulada.");

			if (Permisos.hasPrivilege(session, 1740) == false)
				throw new AppException("No tiene permiso para anular Órdenes de Trabajo.");

			// Removing the OT first frees its numero and tipo so the annulled row can take the
			// same pair. It also drops the old sales document, so insertAnnulledRow creates a new
			// one. The original fechaIngreso survives because oWk was read before the delete.
			removeWorkOrderRows(session, nDoc, tipoDoc);
			insertAnnulledRow(session, nDoc, tipoDoc, oWk.fechaIngreso);
			DbHelper.commitTransaction(session);
		} catch (Exception ex)
		{
			throw DbHelper.rollbackAndWrap(session, ex);
		}
	} // annulWorkOrder
}
