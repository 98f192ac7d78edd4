/*
 * Stores and maintains dispatch guides (GuiaV with its DetalleGV, tax, serial, cross and movement
 * tables): inserting, reading, editing, renumbering, annulling and deleting them, and relating
 * them to other sales documents. A large share of the code balances (cuadra) guide lines against
 * invoice or boleta lines, or against no document, through CuadreGFV rows; every insert or delete
 * of such a row moves the line's cantidadFB column by the same quantity, and the guide's facturada
 * flag is then set from what is left pending. Public methods open a read or a transaction on the
 * DbSession, call Permisos.verificarAcceso, delegate to static helpers, then confirm or end; any
 * exception is routed through DbHelper.manejarError. The static helpers take the same session and
 * expect the caller's transaction to be open, so several can run together before the single
 * confirm.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.Bodega;
import facturacion.ent.CotizacionRef;
import facturacion.ent.CruceGuiaRecepcion;
import facturacion.ent.CuadreNotaVenta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.EnvioSii2;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.MovimientoBotella;
import facturacion.ent.MovimientoDispositivo;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.RevisionRecord;
import facturacion.ent.SalesBook;
import facturacion.ent.SalesNote;
import facturacion.ent.SerialItem;
import facturacion.ent.TaxDocument;
import facturacion.ent.ValeConsumo;
import facturacion.ent.ValeTraspaso;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.OrdenCompraInfo;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Has no fields: every method works only on its arguments and the database reached through the
 * DbSession, so one instance can serve any session.
 */
public class GuiaDespachoDao2
{
	/**
	 * Sums the amount of the client's guides still marked facturada=0, leaving out those whose
	 * modalidad is MODALIDAD_NO_FACTURABLE; for example, two such guides of 1000 and 2500 give
	 * 3500.
	 */
	public long obtenerMontoNoFacturado(DbSession session, int idCliente) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(session);

			Permisos.verificarAcceso(session, 0);

			// sumColumn(0) adds the single selected column, monto, across every returned row.
			long montoVales = DbHelper.consultarTabla(session, "SELECT monto FROM GuiaV WHERE idCliente="+ idCliente +" AND facturada=0 AND modalidad<>"+ 
				GuiaDespacho.MODALIDAD_NO_FACTURABLE).sumColumn(0);

			DbHelper.terminarLectura(session);
			return montoVales;
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Records how much of a guide line was actually delivered and stores the resulting delivered
	 * amount and partial-delivery flag on the header. nItem is the 1-based line number, the same
	 * one insertarGuia writes as i+1.
	 */
	public void actualizarCantidadEntregada(DbSession session, long numero, int tipo, int nItem, BigDecimal cantEntregada) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			DetalleDocumento det = obtenerDetalle(session, numero, tipo, nItem);
			// Rejects a missing line, a line whose tipo is not 0, and a delivered quantity above
			// the line's cantidad; with cantidad 10, a delivery of 4 passes and one of 12 fails.
			if (det==null || det.tipo!=0 || det.cantidad.compareTo(cantEntregada)<0) throw AppException.informacionDesactualizada();						

			GuiaDespacho gd = cargarGuia(session, numero, tipo);
			((DetalleDocumento)gd.detalles.get(nItem-1)).cantidad = cantEntregada;
			gd.calcularTotales();
			// esEntregaParcial is judged on the in-memory guide after the replacement above, and
			// its result is stored as 1 or 0.
			int entregaParcial = gd.esEntregaParcial() ? 1 : 0;

			// ahora actualizar Detalle
			DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadEnt="+ cantEntregada +" WHERE nDoc="+ numero +" AND tipoDoc="+ tipo +" AND nItem="+ nItem);

			// actualizar gd
			DbHelper.ejecutar(session, "UPDATE GuiaV SET entregaParcial="+ entregaParcial +", montoEnt="+ gd.totales.monto.longValue() +" WHERE numero="+ numero +" AND tipo="+ tipo);

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Read-only wrapper around buildNumerosDocumento for a client call.
	 */
	public String getNumerosDocumento(DbSession session, int idDocVta, int maxCaracteres) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(session);

			Permisos.verificarAcceso(session, 0);

			String res = buildNumerosDocumento(session, idDocVta, maxCaracteres);

			DbHelper.terminarLectura(session);
			return res;
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }	
	}	

	/**
	 * Builds a comma-separated list of sales-note numbers tied to the sales document idDocVta.
	 * maxCaracteres caps how many numbers are joined, not the length of the text: notes 15, 12, 15
	 * and 20 with a cap of 2 give "12,15".
	 */
	static String buildNumerosDocumento(DbSession session, int idDocVta, int maxCaracteres) throws Exception
	{		
		DataTable relsVta = DbHelper.consultarTabla(session, "SELECT b.numero "+
			"FROM DocRelV a, NotaVenta b "+
			"WHERE a.idDocRel=b.idDoc AND a.idDoc="+ idDocVta +" "+
			"ORDER BY b.numero");
		
		// si faltan, se buscan las notas de venta relacionadas a través de facturas
		DataTable notasVta = null;		
		// The indirect lookup (document to related FacturaV to its related NotaVenta) runs only
		// when the direct DocRelV links give fewer numbers than the cap.
		if (relsVta.getFilas()<maxCaracteres)
		{
			notasVta = DbHelper.consultarTabla(session, "SELECT d.numero "+
				"FROM DocRelV a, FacturaV b, DocRelV c, NotaVenta d "+
				"WHERE a.idDocRel=b.idDoc AND b.idDoc=c.idDoc AND c.idDocRel=d.idDoc AND a.idDoc="+ idDocVta +" "+
				"ORDER BY d.numero");
		}

		// The vector returned by getColumna receives the indirect numbers too, so both sources are
		// merged before deduplication.
		Vector numNotas = relsVta.getColumna(0);
		if (notasVta!=null) numNotas.addAll(notasVta.getColumna(0));
		// The same note can be reached both directly and through an invoice, so duplicates are
		// removed before sorting and cutting at the cap.
		Util.quitarRepetidos(numNotas);
		Util.ordenar(numNotas);

		String res="";
		// With no related notes the loop does not run and the result is the empty string; a comma
		// is placed before every number except the first.
		for (int i=0; i<numNotas.size() && i<maxCaracteres; i++)
		{
			if (i>0) res+=",";
			res+=numNotas.get(i);
		}

		return res;
	}

	/**
	 * Cambia la modalidad de las guías indicadas
	 */
	public void cambiarModalidad(DbSession session, Vector docs, int modalidad) throws AppException
	{		
		// Every guide in docs is checked and updated inside one transaction; the first guide that
		// fails a check throws, and the loop stops before the commit.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			// Each element must be a DocumentRef; the guide is reloaded from the database so the
			// checks see its stored modalidad, client and relations.
			for (int i=0; i<docs.size(); i++)
			{
				DocumentRef dr = (DocumentRef)docs.get(i);

				GuiaDespacho gd = GuiaDespachoDao2.cargarGuia(session, dr.numero, dr.tipo);

				if (gd==null) throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(dr.tipo) 
					+" N°"+ dr.numero +" referenciada.");

				if (gd.anulada==1) throw new AppException("La "+ DocumentType.getNombre(dr.tipo) 
					+" N°"+ dr.numero +" referenciada está ANULADA");

				// Checks depend on the target: MODALIDAD_POR_FACTURAR needs a guide that is not
				// internal transfer, has no related invoice, boleta or purchase invoice, and has a
				// client above 1; MODALIDAD_VENTA needs the first and last;
				// MODALIDAD_NO_FACTURABLE only the first; any other target is written without
				// checks.
				if (modalidad==GuiaDespacho.MODALIDAD_POR_FACTURAR)
				{
					if (gd.modalidad==GuiaDespacho.MODALIDAD_TRASLADO_INTERNO) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(es de Traslado Interno)");

					// tieneDocRelFactura looks at the DTV flags of each related document, so a
					// link to any invoice, boleta or purchase invoice blocks the change.
					if (GuiaDespachoDao2.tieneDocRelFactura(session, gd.idDoc)) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(está facturada total o parcialmente)");			

					// The error message treats a client id of 1 or less as no client; insertarGuia
					// stores 1 when none is given.
					if (gd.idCliente<=1) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(no tiene cliente indicado)");			
				}
				else if (modalidad==GuiaDespacho.MODALIDAD_VENTA) 
				{
					if (gd.modalidad==GuiaDespacho.MODALIDAD_TRASLADO_INTERNO) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(es de Traslado Interno)");					

					if (gd.idCliente<=1) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(no tiene cliente indicado)");			
				}
				else if (modalidad==GuiaDespacho.MODALIDAD_NO_FACTURABLE) 
				{
					if (gd.modalidad==GuiaDespacho.MODALIDAD_TRASLADO_INTERNO) throw new AppException("No puede hacer ese cambio para la "+ DocumentType.getNombre(gd.tipo) +" N°"+ gd.numero 
						+"."+"\n"
						+"(es de Traslado Interno)");
				}

				DbHelper.ejecutar(session, "UPDATE GuiaV SET modalidad="+ modalidad +" WHERE numero="+ gd.numero +" AND tipo="+ gd.tipo);
			}

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}			
	
	/**
	 * Changes the client of an electronic guide, writing the new id to both the DTV document row
	 * and the GuiaV row so the two stay in step.
	 */
	public void cambiarCliente(DbSession session, long numGD, int tipoGD, int idCliente) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			GuiaDespacho gd = cargarGuia(session, numGD, tipoGD);

			if (gd==null) throw new AppException("YA NO EXISTE la Guía referenciada.");
			if (gd.anulada==1) throw new AppException("La Guía referenciada está ANULADA");
			// Only electronic guide types accept this change; others are rejected before any
			// client check.
			if ( !DocumentType.esElectronica(tipoGD) ) throw new AppException("El tipo de Guía NO ES ELECTRÓNICO");

			// la nota de venta relacionada debe ser del mismo cliente
			SalesNote nota = SalesNoteService.findByRelatedDoc(session, gd.idDoc);				
			// When no sales note is related, nota is null and the client comparison is skipped.
			if (nota!=null && nota.clientId!=idCliente) throw new AppException(
				"El Cliente en la Nota de Venta relacionada N°"+ nota.number +" NO ES el mismo cliente que usted ha indicado."
				+ "\n" +"No se puede hacer esta modificación así.");

			ClienteServicio.verificarCliente(session, idCliente);

			// DTV is keyed by nDoc and tipoDoc while GuiaV uses numero and tipo; both updates
			// address the same guide.
			DbHelper.ejecutar(session, "UPDATE DTV SET idCliente="+ idCliente +" WHERE nDoc="+ numGD +" AND tipoDoc="+ tipoGD);

			DbHelper.ejecutar(session, "UPDATE GuiaV SET idCliente="+ idCliente +" WHERE numero="+ numGD +" AND tipo="+ tipoGD);

			DbHelper.confirmarTransaccion(session);			
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Método utilizado al cuadrar columnas
	 * 
	 * POST:
	 * - Si quedan cantidades pendientes de facturar -> asigna facturada=0
	 * - Si no quedan -> asigna facturada=1
	 */	 
	static void actualizarFacturada(DbSession session, long nGD, int tipoDocGD) throws SQLException
	{	
		// getDetallesPendientes keeps only lines with cantidadFB below cantidad, so facturada
		// becomes 1 only when every line is fully covered; lines of 10/10 and 5/3 leave one
		// pending line and set facturada to 0.
		if (DetalleDocumento.tienePendientes(getDetallesPendientes(session, nGD, tipoDocGD)))
		{
			DbHelper.ejecutar(session, "UPDATE GuiaV SET facturada="+ 0 +" WHERE numero="+ nGD +" AND tipo="+ tipoDocGD);
		}
		else
		{
			DbHelper.ejecutar(session, "UPDATE GuiaV SET facturada="+ 1 +" WHERE numero="+ nGD +" AND tipo="+ tipoDocGD);	
		}		
	}

	/**
	 * Devuelve los detalles con cantidades pendientes de facturación (cantidad menos cantidadFB)
	 */
	static Vector getDetallesPendientes(DbSession session, long nGD, int tipoGD) throws SQLException
	{	
		// Lines are read fresh from DetalleGV, so changing them here does not affect any other
		// loaded copy.
		Vector gdDets = leerDetalles(session, nGD, tipoGD);

		Vector dets =new Vector<>();
		for (int i=0; i<gdDets.size(); i++)
		{
			DetalleDocumento det =(DetalleDocumento)gdDets.get(i);

			// A line with cantidad 10 and cantidadFB 4 is returned with cantidad 6 and cantidadFB
			// 0; lines where cantidadFB reaches or exceeds cantidad are dropped.
			if (det.cantidadFB.compareTo(det.cantidad)<0)
			{
				det.cantidad=det.cantidad.subtract(det.cantidadFB);				
				det.cantidadFB=BigDecimal.ZERO;
				dets.add(det);
			}
		}
		return dets;
	}

	/**
	 * Quita la relación anterior entre ambos detalles y la vuelve a crear con la cantidad indicada
	 */
	public void relacionarCantidad(DbSession session, DetalleRef referencia, DetalleRef referenciado, BigDecimal cantRelacionada) throws AppException
	{		
		// Replaces the relation between one guide line and one invoice or boleta line with a new
		// quantity, all in one transaction.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			// Removing the old cuadres first frees their quantity and clears the duplicate check
			// in the relacionar methods; with a line of 10 already related by 6, a new 8 passes
			// (0+8), while without the removal it would fail as 14 and as a repeated pair.
			quitarCuadresRelacion(session, referencia.numero, referencia.tipo, referencia.nItem, referenciado.numero, referenciado.tipo, referenciado.nItem);

			// quitarCuadresRelacion leaves other types untouched and neither branch runs for them,
			// so a referenced type that is neither invoice nor boleta changes nothing.
			if (DocumentType.esFactura(referenciado.tipo)) {
				relacionarConFactura(session, referencia, referenciado, cantRelacionada);				
			} else if (DocumentType.esBoleta(referenciado.tipo)) {
				relacionarConNota(session, referencia, referenciado, cantRelacionada);				
			} 

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Same as relacionarCantidad without removing earlier cuadres, so a pair that is already
	 * related is rejected by the duplicate check inside relacionarConFactura or relacionarConNota.
	 */
	public void relacionarCantidadDoc(DbSession session, DetalleRef referencia, DetalleRef referenciado, BigDecimal cantRelacionada) throws AppException
	{		
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			if (DocumentType.esFactura(referenciado.tipo)) {
				relacionarConFactura(session, referencia, referenciado, cantRelacionada);				
			} else if (DocumentType.esBoleta(referenciado.tipo)) {
				relacionarConNota(session, referencia, referenciado, cantRelacionada);				
			} 
			
			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Cuadra un detalle de la guía con la cantidad indicada, sin documento de venta asociado
	 */
	public void cuadrarDetalle(DbSession session, DetalleRef detGD, BigDecimal cantRelacionada) throws AppException
	{		
		// The line is reloaded to get its current cantidad and cantidadFB.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);
	
			// que exista
			DetalleDocumento detDoc = obtenerDetalle(session, detGD.numero, detGD.tipo, detGD.nItem);

			// A missing line is reported one of two ways: the whole guide is gone, or the guide
			// exists but its lines were changed since the client read it.
			if (detDoc==null) 
			{
				if (!GuiaDespachoDao2.existeGuia(session, detGD.numero, detGD.tipo)) throw new AppException("YA NO EXISTE "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero);

				throw new AppException("La "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero +" referenciada ha sido modificada."+ "\n"+
						"Por favor repita toda la operación desde el principio.");
			}			

			// eliminar primero si lo había
			DataTable dt =DbHelper.consultarTabla(session, "SELECT cantidad FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem+" AND nDocF IS NULL AND nDocB IS NULL");				
			// The unlinked cuadre is the CuadreGFV row with both nDocF and nDocB null; its
			// quantity is taken back from cantidadFB and from the in-memory detDoc, so the limit
			// check below counts the freed amount.
			if (dt.getFilas()>0)
			{
				BigDecimal total =dt.getBigDecimal(0, 0);
				DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem +" AND nDocF IS NULL AND nDocB IS NULL");
				DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB-"+ total +" WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);
				detDoc.cantidadFB=detDoc.cantidadFB.subtract(total);
			}			

			// Line cantidad 10 and cantidadFB 7 of which 3 were unlinked: after removal 4 remain,
			// so 6 is accepted (10) and 7 is rejected (11).
			if (detDoc.cantidadFB.add(cantRelacionada).compareTo(detDoc.cantidad)>0)
			{
				throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, "+
						"sobrepasa"+" la cantidad original del detalle de guía de despacho.");
			}

			DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB+"+ cantRelacionada +" WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);

			// DbHelper.siguienteValor supplies the nSubItem for the new row within this guide
			// line.
			int subItem = DbHelper.siguienteValor(session, "CuadreGFV", "nSubItem", "WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);
			DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES ("
				+ detGD.numero +","+ detGD.tipo +","+ detGD.nItem +","+ subItem +","+ cantRelacionada +")");

			// facturada is recomputed after cantidadFB changes, so the guide is marked fully
			// invoiced only when nothing is left pending.
			actualizarFacturada(session, detGD.numero, detGD.tipo);

			DbHelper.confirmarTransaccion(session);		
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}	 

	/**
	 * Cuadra completamente los detalles indicados (la cantidad pendiente de cada uno)
	 */	
	public void cuadrarDetalles(DbSession session, Vector detsGD) throws AppException
	{		
		// Balances each listed guide line for its entire pending quantity, replacing any earlier
		// unlinked cuadre; one failing line stops the loop before the commit.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);
				
			// Each element must be a DetalleRef naming a guide, its tipo and a 1-based line
			// number.
			for (int i=0; i<detsGD.size(); i++)
			{
				DetalleRef detGD =(DetalleRef)detsGD.get(i);

				// que exista
				DetalleDocumento detDoc = obtenerDetalle(session, detGD.numero, detGD.tipo, detGD.nItem);

				// Same two-way report as in cuadrarDetalle: guide deleted versus guide lines
				// modified.
				if (detDoc==null) 
				{
					if (!GuiaDespachoDao2.existeGuia(session, detGD.numero, detGD.tipo)) throw new AppException("YA NO EXISTE "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero);

					throw new AppException("La "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero +" referenciada ha sido modificada."+ "\n"+
							"Por favor repita toda la operación desde el principio.");
				}

				// eliminar primero si lo había
				DataTable dt =DbHelper.consultarTabla(session, "SELECT cantidad FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem +" AND nDocF IS NULL AND nDocB IS NULL");				
				// The earlier unlinked cuadre is removed first so its quantity joins the pending
				// amount instead of being counted twice.
				if (dt.getFilas()>0)
				{
					BigDecimal total =dt.getBigDecimal(0, 0);

					DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem +" AND nDocF IS NULL AND nDocB IS NULL");
					DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB-"+ total +" WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);

					detDoc.cantidadFB=detDoc.cantidadFB.subtract(total);
				}			

				// Example: cantidad 10, invoice cuadres 4, earlier unlinked 2, so cantidadFB is 6
				// and becomes 4 after removal; falta is 6, the new unlinked row holds 6 and
				// cantidadFB returns to 10.
				BigDecimal falta=detDoc.cantidad.subtract(detDoc.cantidadFB);								
				
				// A line whose pending quantity is exactly zero throws, which aborts the whole
				// batch.
				if (falta.compareTo(BigDecimal.ZERO)==0)
				throw new AppException("El detalle N°"+ (detDoc.nItem+1) +" de la "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero +" referenciada ya está cuadrada totalmente.");
								
				// cantidadFB grows by the same falta the new CuadreGFV row records.
				DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB+"+ falta +" WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);
	
				int subItem = DbHelper.siguienteValor(session, "CuadreGFV", "nSubItem", "WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);
				DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES ("
					+ detGD.numero +","+ detGD.tipo +","+ detGD.nItem +","+ subItem +","+ falta +")");
	
				actualizarFacturada(session, detGD.numero, detGD.tipo);
			}

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * opuesto a cuadrarDetalles
	 */
	public void descuadrarDetalles(DbSession session, Vector detsGD) throws AppException
	{		
		// Undoes only the unlinked cuadres of the listed lines; cuadres tied to an invoice or
		// boleta stay as they are.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);
				
			for (int i=0; i<detsGD.size(); i++)
			{
				DetalleRef detGD =(DetalleRef)detsGD.get(i);

				// que exista
				if (obtenerDetalle(session, detGD.numero, detGD.tipo, detGD.nItem)==null) 
				{
					if (!GuiaDespachoDao2.existeGuia(session, detGD.numero, detGD.tipo)) throw new AppException("YA NO EXISTE "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero);

					throw new AppException("La "+ DocumentType.getNombre(detGD.tipo) +" N°"+ detGD.numero +" referenciada ha sido modificada."+ "\n"+
							"Por favor repita toda la operación desde el principio.");
				}

				// Lines with no unlinked cuadre are skipped without error and their facturada flag
				// is left alone.
				DataTable dt =DbHelper.consultarTabla(session, "SELECT cantidad FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem +" AND nDocF IS NULL AND nDocB IS NULL");				
				if (dt.getFilas()>0)
				{
					BigDecimal total =dt.getBigDecimal(0, 0);

					DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem +" AND nDocF IS NULL AND nDocB IS NULL");
					DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB-"+ total +" WHERE nDoc="+ detGD.numero +" AND tipoDoc="+ detGD.tipo +" AND nItem="+ detGD.nItem);
	
					// facturada is recomputed only for lines where an unlinked cuadre was removed.
					actualizarFacturada(session, detGD.numero, detGD.tipo);
				}												
			}

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}	

	/**
	 * Records a cuadre between a guide line and a sales document line, the reverse role layout of
	 * relacionarConFactura: detTV names the guide line whose status, DetalleGV row and cantidadFB
	 * are checked and updated, while detGD names the invoice or boleta line stored in the F or B
	 * columns.
	 */
	static void insertarCuadreFactura(DbSession session, DetalleRef detGD, DetalleRef detTV, BigDecimal cantRelacionada, int idProducto, int idDocRel) throws AppException, SQLException
	{
		// que se mantengan las relaciones
		Vector status = DbHelper.consultarFila(session, "SELECT anulada, anuladaPost FROM GuiaV WHERE "
			+"numero="+ detTV.numero +" AND tipo="+ detTV.tipo);

		// An empty row vector means the guide detTV refers to no longer exists.
		if (status.size()==0) throw new AppException("YA NO EXISTE "+ DocumentType.getNombre(detTV.tipo) +" N°"+ detTV.numero);
		// The guide is refused when either anulada or anuladaPost holds 1.
		if (Util.contieneValor(1, status)) throw new AppException("La "+ DocumentType.getNombre(detTV.tipo) +" N°"+ detTV.numero +" está ANULADA");
		
		DetalleDocumento detD = obtenerDetalle(session, detTV.numero, detTV.tipo, detTV.nItem);
		if (detD==null) throw new AppException("La "+ DocumentType.getNombre(detTV.tipo) +" N°"+ detTV.numero +" referenciada ha sido modificada."+"\n"+
				"Por favor repita toda la operación desde el principio.");

		// el producto debe ser el mismo
		if (detD.idProducto!=idProducto) throw new AppException("La "+ DocumentType.getNombre(detTV.tipo) +" N°"+ detTV.numero +" referenciada ha sido modificada."+"\n"+
				"Por favor repita toda la operación desde el principio.");
		
		// Same limit rule as elsewhere: cantidadFB plus the new quantity must not exceed the guide
		// line's cantidad.
		if (detD.cantidadFB.add(cantRelacionada).compareTo(detD.cantidad)>0)
		{
			throw new AppException("La cantidad ya documentada, más la que se está facturando, supera la cantidad total en el "
				+"detalle N°"+ detTV.nItem +" de la "+ DocumentType.getNombre(detTV.tipo) +" N°"+ detTV.numero +" referenciada.");
		}

		DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB+"+ cantRelacionada +" WHERE nDoc="+ detTV.numero +" AND tipoDoc="+ detTV.tipo +" AND nItem="+ detTV.nItem);

		int subItem = DbHelper.siguienteValor(session, "CuadreGFV", "nSubItem", "WHERE nDoc="+ detTV.numero +" AND tipoDoc="+ detTV.tipo +" AND nItem="+ detTV.nItem);

		// The columns depend on detGD's type: invoice types fill nDocF/tipoDocF/nItemF, anything
		// else fills the boleta columns.
		if (DocumentType.esFactura(detGD.tipo))
			DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES ("
				+ detTV.numero +","+ detTV.tipo +","+ detTV.nItem +","+ subItem +","+ cantRelacionada +","+ detGD.numero +","+ detGD.tipo +","+ detGD.nItem +")");
		else
			DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES ("
				+ detTV.numero +","+ detTV.tipo +","+ detTV.nItem +","+ subItem +","+ cantRelacionada +","+ detGD.numero +","+ detGD.tipo +","+ detGD.nItem +")");

		// Also relates the two documents at document level through agregarRelacion, using idDocRel
		// supplied by the caller.
		agregarRelacion(session, detTV.numero, detTV.tipo, idDocRel);
	} 

	/**
	 * Relates a guide line (referencia) to an invoice line (referenciado) for cantRelacionada:
	 * checks both exist, share client and product, stay within the guide line's quantity and are
	 * not already paired, then writes cuadre, document relation and facturada flag.
	 */
	static void relacionarConFactura(DbSession session, DetalleRef referencia, DetalleRef referenciado, BigDecimal cantRelacionada) throws AppException, SQLException
	{
		// The guide line provides idProducto, cantidad and cantidadFB for the checks below.
		DetalleDocumento detGD = obtenerDetalle(session, referencia.numero, referencia.tipo, referencia.nItem);
		if (detGD==null) {
			if (!GuiaDespachoDao2.existeGuia(session, referencia.numero, referencia.tipo)) throw new
			AppException("YA NO EXISTE "+ DocumentType.getNombre(referencia.tipo) +" N°"+ referencia.numero);
			
			throw new AppException("La "+ DocumentType.getNombre(referencia.tipo) +" N°"+ referencia.numero 
			+" referenciada ha sido modificada."+ "\n"+ "Por favor repita toda la operación desde el principio.");
		}
				
		// detalle versus factura		
		DetalleDocumento detFac = InvoiceService.getDetalle(session, referenciado.numero, referenciado.tipo, referenciado.nItem);
		// A missing invoice line is reported as either a deleted invoice or a modified one, using
		// InvoiceService.existe.
		if (detFac==null) 
		{
			if (!InvoiceService.existe(session, referenciado.numero, referenciado.tipo)) throw new
			AppException("YA NO EXISTE "+ DocumentType.getNombre(referenciado.tipo) +" N°"+ referenciado.numero);

			throw new AppException("La "+ DocumentType.getNombre(referenciado.tipo) 
				+" N°"+ referenciado.numero +" referenciada ha sido modificada."+ "\n"+
				"Por favor repita toda la operación desde el principio.");
		}

		// ambos documentos deben tener mismo cliente
		if (DteImporter.getIdCliente(session, referencia.numero, referencia.tipo)!=DteImporter.getIdCliente(session, referenciado.numero, referenciado.tipo)) 
		throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");

		// ambos deben tener mismo producto		
		if (detGD.idProducto!=detFac.idProducto) throw new AppException("Los productos en ambos detalles no coinciden.");

		// que no supere
		if (detGD.cantidadFB.add(cantRelacionada).compareTo(detGD.cantidad)>0)
		throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, "+
				"sobrepasa"+" la cantidad original del detalle de guía.");

		// que no repita el documento
		if (DbHelper.existe(session, "SELECT nDoc FROM CuadreGFV WHERE "
			+"nDoc="+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem
			+" AND nDocF="+ referenciado.numero +" AND tipoDocF="+ referenciado.tipo +" AND nItemF="+ referenciado.nItem))
		{
			// Reached when a CuadreGFV row already pairs these two exact lines; the user is told
			// to enlarge that relation instead of adding a second one.
			throw new AppException("El detalle de la guía despacho YA ESTÁ relacionado con el detalle de la "+
				DocumentType.getNombre(referenciado.tipo) +"\n"+ "Favor fíjese bien y sólo aumentar cantidad de la relación.");
		}

		// The guide line's cantidadFB rises by the same quantity the inserted CuadreGFV row holds.
		DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB+"+ cantRelacionada +" WHERE nDoc="+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem);

		// nSubItem numbering is per guide line, shared by linked and unlinked cuadres.
		int subItem = DbHelper.siguienteValor(session, "CuadreGFV", "nSubItem", "WHERE nDoc="+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem);

		// Only the invoice columns are filled; the boleta columns stay empty for this row.
		DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES ("
			+ referencia.numero +","+ referencia.tipo +","+ referencia.nItem +","+ subItem +","+ cantRelacionada +","+ referenciado.numero +","+ referenciado.tipo +","+ referenciado.nItem +")");		

		// DteImporter.getIdDoc turns the invoice's number and type into its idDoc so
		// agregarRelacion can link the two documents.
		agregarRelacion(session, referencia.numero, referencia.tipo, DteImporter.getIdDoc(session, referenciado.numero, referenciado.tipo));

		// facturada is recomputed last, after cantidadFB reflects the new cuadre.
		actualizarFacturada(session, referencia.numero, referencia.tipo);		
	}

	/**
	 * Boleta counterpart of relacionarConFactura: the same checks and writes, with the line read
	 * through BoletaService and stored in the nDocB/tipoDocB/nItemB columns.
	 */
	static void relacionarConNota(DbSession session, DetalleRef referencia, DetalleRef referenciado, BigDecimal cantRelacionada) throws AppException, SQLException
	{
		DetalleDocumento detGD = obtenerDetalle(session, referencia.numero, referencia.tipo, referencia.nItem);
		if (detGD==null) {
			if (!GuiaDespachoDao2.existeGuia(session, referencia.numero, referencia.tipo)) throw new
			AppException("YA NO EXISTE "+ DocumentType.getNombre(referencia.tipo) +" N°"+ referencia.numero);
			
			throw new AppException("La "+ DocumentType.getNombre(referencia.tipo) +" N°"+ referencia.numero 
			+" referenciada ha sido modificada."+ "\n"+ "Por favor repita toda la operación desde el principio.");
		}

		// A missing boleta line is reported as a deleted or a modified boleta, using
		// BoletaService.existsBoleta.
		DetalleDocumento detNota = BoletaService.loadDetalleItem(session, referenciado.numero, referenciado.tipo, referenciado.nItem);
		if (detNota==null) {
			if (!BoletaService.existsBoleta(session, referenciado.numero, referenciado.tipo)) throw new
			AppException("YA NO EXISTE "+ DocumentType.getNombre(referenciado.tipo) +" N°"+ referenciado.numero);

			throw new AppException("La "+ DocumentType.getNombre(referenciado.tipo) 
					+" N°"+ referenciado.numero +" referenciada ha sido modificada."+ "\n"+
					"Por favor repita toda la operación desde el principio.");
		}

		// ambos documentos deben tener mismo cliente
		if (DteImporter.getIdCliente(session, referencia.numero, referencia.tipo)!=DteImporter.getIdCliente(session, referenciado.numero, referenciado.tipo)) 
		throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");

		// ambos deben tener mismo producto
		if (detGD.idProducto!=detNota.idProducto) throw new AppException("Los productos en ambos detalles no coinciden.");

		// que no supere
		if (detGD.cantidadFB.add(cantRelacionada).compareTo(detGD.cantidad)>0)
		throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, "+
				"sobrepasa"+" la cantidad original del detalle de guía.");

		// que no repita el documento
		if (DbHelper.existe(session, "SELECT nDoc FROM CuadreGFV WHERE "
			+"nDoc="+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem
			+" AND nDocB="+ referenciado.numero +" AND tipoDocB="+ referenciado.tipo +" AND nItemB="+ referenciado.nItem))
		{
			throw new AppException("El detalle de la nota de venta YA ESTÁ relacionado con el detalle de la "+
				DocumentType.getNombre(referenciado.tipo) +"\n"+ "Favor fíjese bien y sólo aumentar cantidad de la relación."
			);				
		}
		
		// Raises cantidadFB by the related quantity before the CuadreGFV row is inserted; both
		// happen in the caller's transaction.
		DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB+"+ cantRelacionada +" WHERE nDoc="
			+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem);

		int subItem = DbHelper.siguienteValor(session, "CuadreGFV", "nSubItem", "WHERE nDoc="+ referencia.numero +" AND tipoDoc="+ referencia.tipo +" AND nItem="+ referencia.nItem);

		DbHelper.ejecutar(session, "INSERT INTO CuadreGFV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES ("
			+ referencia.numero +","+ referencia.tipo +","+ referencia.nItem +","+ subItem +","+ cantRelacionada +","+ referenciado.numero +","+ referenciado.tipo +","+ referenciado.nItem +")");		

		agregarRelacion(session, referencia.numero, referencia.tipo, DteImporter.getIdDoc(session, referenciado.numero, referenciado.tipo));
		
		// Recomputes facturada after the new boleta cuadre is stored.
		actualizarFacturada(session, referencia.numero, referencia.tipo);		
	}
	
	/**
	 * eliminar relaciones existentes
	 */
	public void eliminarRelaciones(DbSession session, Vector relaciones) throws AppException
	{
		// Removes the cuadres between each listed pair of lines; a pair with no cuadre, or with a
		// related type that is neither invoice nor boleta, throws and stops the batch before the
		// commit.
		try
		{
			DbHelper.iniciarTransaccion(session);

			Permisos.verificarAcceso(session, 0);

			for (int i=0; i<relaciones.size(); i++) {
				CuadreNotaVenta cuadreGFV = (CuadreNotaVenta)relaciones.get(i);
			
				// Each CuadreNotaVenta element carries the guide line in nDoc/tipoDoc/nItem and
				// the related line in the Rel fields.
				if ( !quitarCuadresRelacion(session, cuadreGFV.nDoc, cuadreGFV.tipoDoc, cuadreGFV.nItem, cuadreGFV.nDocRel,
					cuadreGFV.tipoDocRel, cuadreGFV.nItemRel))
				{
					throw new AppException("Usted está trabajando con información no actualizada,\n" +
							"\n" +
							"No existe la relación que desea eliminar:\n" +
							"\n" +
							"(detalle N°"+ cuadreGFV.nItem +" de la "+ DocumentType.getNombre(cuadreGFV.tipoDoc) +" N°"+
							cuadreGFV.nDoc +"\n" +
							"con el"+" detalle N°"+ cuadreGFV.nItemRel +" de la "+ DocumentType.getNombre(cuadreGFV.tipoDocRel) +" N°"+
							cuadreGFV.nDocRel +")");
				}
			}

			DbHelper.confirmarTransaccion(session);
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Resta de cantidadFB las cantidades cuadradas entre ambos detalles y elimina esos cuadres.
	 * Devuelve false si no había cuadres.
	 */
	static boolean quitarCuadresRelacion(DbSession session, long nGD, int tipoGD, int nItem, long nTV, int tipoTV, int nItemTV)
		throws AppException, SQLException
	{		
		// The related document's type picks which CuadreGFV columns are searched: invoice columns
		// for invoices, boleta columns for boletas.
		DataTable dt;
		
		if (DocumentType.esFactura(tipoTV))
		{
			dt = DbHelper.consultarTabla(session, "SELECT b.nSubItem, b.cantidad FROM CuadreGFV b "
					+ "WHERE "+ "b.nDoc="+ nGD +" AND b.tipoDoc="+ tipoGD +" AND b.nItem="+ nItem
					+" AND b.nDocF="+ nTV +" AND b.tipoDocF="+ tipoTV +" AND nItemF="+ nItemTV);						
		}
		else if (DocumentType.esBoleta(tipoTV)) {
			dt = DbHelper.consultarTabla(session, "SELECT b.nSubItem, b.cantidad FROM CuadreGFV b "
					+ "WHERE "+ "b.nDoc="+ nGD +" AND b.tipoDoc="+ tipoGD +" AND b.nItem="+ nItem
					+" AND b.nDocB="+ nTV +" AND b.tipoDocB="+ tipoTV +" AND nItemB="+ nItemTV);										
		} 
		else {
			// Any other related type returns false at once without reading or writing.
			return false;
		}

		// Each matching row is handled separately: its quantity is subtracted from cantidadFB and
		// the row is deleted by nSubItem; rows of 3 and 2 lower cantidadFB by 5.
		for (int j=0; j<dt.getFilas(); j++) {						
			int subItem = dt.getInt(j, 0);
			BigDecimal cantidad = dt.getBigDecimal(j, 1);
			DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB-"+ cantidad +" WHERE nDoc="+ nGD +" AND tipoDoc="
					+ tipoGD +" AND nItem="+ nItem);

			DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE nDoc="+ nGD +" AND tipoDoc="
					+ tipoGD +" AND nItem="+ nItem +" AND nSubItem="+ subItem);
		}

		// When at least one cuadre was removed, facturada is set to 0 directly rather than
		// recomputed.
		if (dt.getFilas() > 0)
			DbHelper.ejecutar(session, "UPDATE GuiaV SET facturada=0 WHERE numero=" + nGD + " AND tipo=" + tipoGD);

		// The result reports whether any cuadre existed, which eliminarRelaciones uses to detect
		// stale input.
		return dt.getFilas() > 0;
	}

	/**
	 * Values bind in order to the ? marks, so their count and order must match the SQL. Each value
	 * goes through String.valueOf; a null argument binds SQL NULL. The statement is closed even when the update fails.
	 */
	private static void ejecutarConTextos(DbSession session, String sql, Object... textos) throws SQLException
	{
		// Callers use both styles in one statement: free-text fields go through these markers,
		// while numbers, dates and flags are concatenated into sql before it arrives here.
		PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
		try
		{
			for (int i=0; i<textos.length; i++) ps.setString(i+1, textos[i]==null ? null : String.valueOf(textos[i]));
			ps.executeUpdate();
		}
		finally { ps.close(); }
	}

	/**
	 * Guides are identified throughout by the numero and tipo pair; this tests whether a GuiaV row
	 * with that pair exists.
	 */
	static boolean existeGuia(DbSession session, long nGD, int tipoGD) throws SQLException
	{
		return DbHelper.existe(session, "SELECT Numero FROM GuiaV WHERE Numero="+ nGD +" AND Tipo="+ tipoGD);
	}

	/**
	 * Tests for a FacturaCV row with the given IdDoc.
	 */
	static boolean tieneFactura(DbSession session, int idDoc) throws SQLException
	{
		return DbHelper.existe(session, "SELECT Numero FROM FacturaCV WHERE IdDoc="+ idDoc);							
	}

	/**
	 * Proposes the next folio for a document type and branch; no folio is reserved by this read.
	 */
	public long generarFolio(DbSession section, int tipoFolio, int idSuc) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);

			// When electronic issuing is enabled in Configuracion and the type is an active
			// electronic one, the folio comes from CafManager.nextAvailableFolio.
			if (Configuracion.electronicaActiva && DocumentType.esElectronicaActiva(section, tipoFolio))
			{
				long folio = CafManager.nextAvailableFolio(section, tipoFolio, idSuc);
				DbHelper.terminarLectura(section);
				return folio;
			}
			else {
				// Otherwise FolioManager.findFreeFolio searches from the type's last folio plus
				// one and the branch's last folio plus one.
				int folioBase = FolioManager.findFreeFolio(section, FolioManager.getLastFolio(section, tipoFolio) +1, FolioManager.getLastBranchFolio(section, tipoFolio, idSuc) +1, tipoFolio, idSuc);
				DbHelper.terminarLectura(section);
				return folioBase;
			}
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }		
	}

	/**
	 * obtiene datos de orden de compra para documentos referidos
	 */
	public OrdenCompraInfo getOrdenCompra(DbSession session, Vector docsGD) throws AppException
	{
		// Gathers purchase-order data from the given guides for a document that refers to them.
		try
		{
			DbHelper.iniciarLectura(session);

			Permisos.verificarAcceso(session, 0);

			Vector ocs = new Vector<>();
			Vector fechasOC = new Vector<>();
			for (int i=0; i<docsGD.size(); i++)
			{
				DocumentRef docref = (DocumentRef)docsGD.get(i);

				// A statement is opened and closed for each guide; guides with an empty
				// ordenCompra return no row and add nothing.
				Statement st= DbHelper.getConexion(session).createStatement();
				ResultSet rs = st.executeQuery("SELECT ordenCompra, fechaOC FROM GuiaV WHERE numero="+ docref.numero +" AND tipo="+ docref.tipo +" AND ordenCompra<>''");
				if (rs.next())
				{
					String oc = rs.getString("ordenCompra");
					DateValue fechaOC = DateValue.leer(rs, "fechaOC");
					// Orders and dates are collected without repeats, so two guides sharing an
					// order add it once.
					if ( !Util.contiene(oc, ocs) ) ocs.add(oc);
					if ( !Util.contiene(fechaOC, fechasOC) ) fechasOC.add(fechaOC);
				}
				st.close();
			}
		
			OrdenCompraInfo inf =new OrdenCompraInfo();			
			inf.ordenesCompra =Util.unir(ocs);
			// A date is set only when every guide with an order has the same date; with two
			// different dates, fecha keeps the value given by the OrdenCompraInfo constructor.
			if (fechasOC.size()==1) inf.fecha =(DateValue)fechasOC.get(0);

			DbHelper.terminarLectura(session);
			return inf;
		}
        catch (Exception ex) { throw DbHelper.manejarError(session, ex); }		
	}	

	/**
	 * Read-only load of header and lines; returns null when the guide does not exist.
	 */
	public GuiaDespacho obtenerGuia(DbSession section, long numGD, int tipoGD) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);
			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = cargarGuia(section, numGD, tipoGD);
	
			DbHelper.terminarLectura(section);
			return gd;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }		
	}

	/**
	 * Obtiene sólo encabezado
	 */
	public GuiaDespacho obtenerEncabezado(DbSession section, long numGD, int tipoGD) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);
			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = leerGuia(section, numGD, tipoGD);
	
			DbHelper.terminarLectura(section);
			return gd;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }		
	}

	/**
	 * Loads header and lines; returns null without querying lines when the header is missing.
	 */
	static GuiaDespacho cargarGuia(DbSession section, long numGD, int tipoGD) throws SQLException
	{
		GuiaDespacho gd = leerGuia(section, numGD, tipoGD);
		if (gd==null) return null;
		
		gd.detalles = leerDetalles(section, numGD, tipoGD);
		return gd;		
	}

	/**
	 * Builds a GuiaDespacho from its GuiaV row, then adds its document taxes, related documents
	 * and references; detalles is not filled here, which is why cargarGuia reads them separately.
	 */
	static GuiaDespacho leerGuia(DbSession session, long numGD, int tipoGD) throws SQLException
	{
		GuiaDespacho gd = new GuiaDespacho();
		
		Statement st = DbHelper.crearStatement(session);		
		ResultSet rs = st.executeQuery("SELECT * FROM GuiaV WHERE Numero="+ numGD +" AND Tipo="+ tipoGD);
		
		// Closes the statement before returning null for a missing guide.
		if (!rs.next()) { st.close(); return null; }		

		gd.numero=numGD;
		gd.tipo=tipoGD;
		gd.idDoc=rs.getInt("idDoc");
		gd.idSucursal=rs.getInt("idSucursal");
		gd.fechaRegistro=DateValue.leer(rs, "fechaRegistro");
		gd.horaRegistro=SqlTime.leer(rs, "horaRegistro");
		
		gd.idCliente=rs.getInt("idCliente");
		gd.idMandante=rs.getInt("IdMandante");
		gd.fechaEmision=DateValue.leer(rs, "FechaEmision");
		gd.anulada=rs.getInt("anulada");
		gd.anuladaPost=rs.getInt("anuladaPost");
		gd.idUsuarioAgregador=rs.getString("idUsuarioAgregador");		
		
		// Amounts are read as long and wrapped in BigDecimal, so stored totals are whole numbers;
		// JDBC getLong returns 0 for SQL NULL.
		gd.totales.neto=new BigDecimal(rs.getLong("Neto"));
		gd.totales.exento=new BigDecimal(rs.getLong("Exento"));
		gd.totales.iva=new BigDecimal(rs.getLong("Iva"));		
		gd.totales.impAdic=new BigDecimal(rs.getLong("ImpAdic"));
		gd.totales.monto=new BigDecimal(rs.getLong("Monto"));
		gd.totales.montoEntregado=new BigDecimal(rs.getLong("MontoEnt"));
		
		gd.idVendedor=rs.getInt("idVendedor");
		gd.emisor.rut=rs.getString("EM_Rut");
		gd.emisor.codigoAdic=rs.getString("EM_CodigoAdic");
		gd.emisor.nombre=rs.getString("EM_Nombre");
		gd.emisor.giro=rs.getString("EM_Giro");
		gd.emisor.email=rs.getString("EM_Email");
		gd.emisor.direccion=rs.getString("EM_Direccion");
		gd.emisor.comuna=rs.getString("EM_Comuna");
		gd.emisor.ciudad=rs.getString("EM_Ciudad");
		gd.emisor.fono=rs.getString("EM_Fono");
		gd.emisor.fono2=rs.getString("EM_Fono2"); 

		gd.emisor.nombreSucursal=rs.getString("EM_nombreSucursal");		
		gd.emisor.codigoSucursal=rs.getInt("EM_CodigoSucursal");
		gd.emisor.codigoAdicSucursal=rs.getString("EM_CodigoAdicSucursal");
		
		gd.emisor.codVendedor=rs.getString("EM_codVendedor"); 
		gd.emisor.celVendedor=rs.getString("EM_celVendedor"); 

		gd.receptor.rut=rs.getString("RE_rut");
		gd.receptor.nombre=rs.getString("RE_nombre");
		gd.receptor.giro=rs.getString("RE_giro");
		gd.receptor.direccion=rs.getString("RE_direccion");
		gd.receptor.comuna=rs.getString("RE_comuna");
		gd.receptor.idComuna=rs.getInt("RE_idComuna");
		gd.receptor.ciudad=rs.getString("RE_ciudad");
		gd.receptor.fono=rs.getString("RE_fono");
		gd.receptor.fax=rs.getString("RE_fax");
		gd.receptor.celular=rs.getString("RE_celular");		
		
		gd.atencion=rs.getString("Atencion");
		gd.comentario=rs.getString("Comentario");		
		gd.despachoA=rs.getString("DespachoA");
		gd.transporte.despachamos=rs.getInt("despachamos");
		gd.transporte.aInstCliente=rs.getInt("aInstCliente");
		
		gd.ordenCompra=rs.getString("OrdenCompra");
		gd.fechaOC=DateValue.leer(rs, "fechaOC");
		
		// PorcIva is read with getBigDecimal, so unlike the amounts above it keeps decimals and
		// stays null when the column is NULL.
		gd.totales.porcIva=rs.getBigDecimal("PorcIva");
		gd.modalidad=rs.getInt("Modalidad");
		gd.montosBrutos=rs.getInt("MontosBrutos");

		gd.facturada=rs.getInt("Facturada");

		gd.obs=rs.getString("obs");
		
		gd.nValeConsumo=rs.getInt("NValeConsumo");
		gd.nValeTraspaso=rs.getInt("NValeTraspaso");

		gd.condicionPago=rs.getString("PA_condicionPago");
		gd.formaPago=rs.getInt("PA_formaPago");
		gd.medioPago=rs.getString("PA_medioPago");

		gd.codigoTerminosPago=rs.getString("PA_codigoTerminosPago");
		gd.descripcionTerminosPago=rs.getString("PA_descripcionTerminosPago");
		gd.diasPago=rs.getInt("PA_diasPago");
		
		gd.transporte.patente=rs.getString("TR_patente");		
		gd.transporte.rutTransportista=rs.getString("TR_rutTransportista");
		gd.transporte.rutChofer=rs.getString("TR_rutChofer");
		gd.transporte.nombreChofer=rs.getString("TR_nombreChofer");
		gd.transporte.direccionOrigen=rs.getString("TR_direccionOrigen");
		gd.transporte.comunaOrigen=rs.getString("TR_comunaOrigen");
		gd.transporte.ciudadOrigen=rs.getString("TR_ciudadOrigen");
		gd.transporte.direccionDestino=rs.getString("TR_direccionDestino");
		gd.transporte.comunaDestino=rs.getString("TR_comunaDestino");
		gd.transporte.idComunaDestino=rs.getInt("TR_idComunaDestino");				
		gd.transporte.ciudadDestino=rs.getString("TR_ciudadDestino");
		gd.transporte.nBoleto=rs.getInt("TR_nBoleto");
		gd.transporte.nBultos=rs.getInt("TR_nBultos");
		gd.transporte.medioTransporte=rs.getString("TR_medioTransporte");
		gd.transporte.idEmpresaTransporte=rs.getInt("TR_idEmpresaTransporte");
		gd.transporte.costoDespacho=rs.getLong("TR_costoDespacho");

		gd.transporte.fechaEnTransporte=DateValue.leer(rs, "TR_fechaEnTransporte");
		gd.transporte.fechaEnCL=DateValue.leer(rs, "TR_fechaEnCL");

		gd.transporte.idChofer=rs.getInt("idChofer");

		gd.fechaRecepcion=DateValue.leer(rs, "fechaRecepcion");
		gd.nombreRecibidor=rs.getString("nombreRecibidor");
		gd.rutRecibidor=rs.getString("rutRecibidor");
		gd.textoInicio=rs.getString("textoInicio");
		gd.textoFinal=rs.getString("textoFinal");		
		gd.nSiniestro=rs.getString("nSiniestro");

		gd.idVehiculoSimple=rs.getInt("idVehiculoSimple");

		gd.receptor.idSucursalCliente = rs.getInt("idSucursalCliente");		

		gd.firmaTimbre=rs.getString("firmaTimbre");
		gd.firmaDTE=rs.getString("firmaDTE");
		gd.fhFirmaTimbre=Timestamp.leer(rs, "fhFirmaTimbre");
		gd.fhFirmaDTE=Timestamp.leer(rs, "fhFirmaDTE");
		gd.digestDTE=rs.getString("digestDTE");
		gd.idCertificado=rs.getInt("idCertificado");
		
		gd.idLibro=rs.getInt("idLibro");
		gd.idPeriodoContable=rs.getInt("idPeriodoContable");

		gd.maxNCarDescXML=rs.getInt("maxNCarDescXML");
		
		gd.ocOrig=rs.getString("ocOrig");
		gd.fechaOCOrig=DateValue.leer(rs, "fechaOCOrig");
		
		gd.receptor.emailEnvioFE=rs.getString("emailEnvioFE");
		gd.transporte.obsBultos=rs.getString("obsBultos");
		
		// The header statement is closed before a fresh one is opened for the tax rows.
		st.close();

		// Document taxes come from ImpDocGV ordered by codigoSII then idImpuesto, giving a stable
		// order for each read.
		st = DbHelper.crearStatement(session);
		rs = st.executeQuery("SELECT * FROM ImpDocGV WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo +" ORDER BY codigoSII, idImpuesto");

		while(rs.next())
		{
			DocTax itab = new DocTax();
			itab.nDoc=rs.getInt("nDoc");
			itab.tipoDoc=rs.getInt("tipoDoc");
			itab.idImpuesto=rs.getInt("idImpuesto");
			itab.codigoSII=rs.getString("codigoSII");
			itab.monto=new BigDecimal(rs.getLong("monto"));
			itab.porcentaje=rs.getBigDecimal("porcentaje");
			itab.montoXM3=rs.getBigDecimal("montoXM3");
			itab.montoXM3Base=rs.getBigDecimal("montoXM3Base");
			itab.tipo=rs.getInt("tipo");
			
			gd.totales.impuestos.add(itab);
		}
		rs.close();

		// Both lookups rely on gd.idDoc and the numero/tipo already set above, so they must stay
		// after the header mapping.
		gd.docsRelacionados = DteImporter.getDocsRelacionados(session, gd.idDoc);
		gd.referencias = DteImporter.getReferencias(session, gd.getRef());

		st.close();		
		return gd;
	}

	/**
	 * Reads one line by guide number, type and 1-based nItem; returns null when there is no such
	 * line.
	 */
	static DetalleDocumento obtenerDetalle(DbSession section, long nGD, int tipoGD, int detItem) throws SQLException
	{
		Statement st = DbHelper.crearStatement(section);
		ResultSet rs = st.executeQuery("SELECT * FROM DetalleGV "+
				"WHERE NDoc="+ nGD +	" AND TipoDoc="+ tipoGD +" AND nItem="+ detItem);

		// leerDetalle is called only when rs sits on a row.
		if (!rs.next()) { st.close(); return null; }
		
		DetalleDocumento det = leerDetalle(section, rs);
		st.close();
		
		return det;
	}
	
	/**
	 * Maps the current row of rs to a DetalleDocumento without moving rs, then reads the line's
	 * taxes, sales-note cuadres, reception-guide crosses and serial codes through a separate
	 * statement, so the caller's ResultSet stays usable for the next row.
	 */
	static DetalleDocumento leerDetalle(DbSession section, ResultSet rs) throws SQLException
	{
		DetalleDocumento det = new DetalleDocumento();

		det.nDoc = rs.getInt("nDoc");
		det.tipoDoc = rs.getInt("tipoDoc");
		det.nItem = rs.getInt("nItem");
		det.cantidad = rs.getBigDecimal("cantidad");
		det.cantidadFB = rs.getBigDecimal("cantidadFB");
		det.cantidadDev = rs.getBigDecimal("cantidadDev");
		det.cantidadEnt = rs.getBigDecimal("cantidadEnt");

		det.idProducto = rs.getInt("IdProducto");
		det.codigo = rs.getString("Codigo");
		det.tipoCod = rs.getString("tipoCod");
		
		det.unidad = rs.getString("Unidad");
		det.descripcion = rs.getString("Descripcion");
		det.precio = rs.getBigDecimal("Precio");
		det.precioConEsp = rs.getBigDecimal("precioConEsp");			
		det.porcDescuento = rs.getBigDecimal("PorcDescuento");
		det.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));

		det.drEnPesos = rs.getInt("drEnPesos");
		det.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));

		det.infoImpuestos.exento = rs.getInt("Exento");
		
		det.precioBruto=rs.getBigDecimal("PrecioBruto");
		det.precioNEX=rs.getBigDecimal("PrecioNEX");
		det.precioTotalBruto=rs.getBigDecimal("PrecioTotalBruto");
		det.precioTotalNEX=rs.getBigDecimal("PrecioTotalNEX");
		det.costoNex=rs.getBigDecimal("costoNEX");
		det.costoTotalNEX=rs.getBigDecimal("costoTotalNEX");

		// A second statement is needed because running a query on the caller's statement would
		// close the ResultSet the caller is still iterating.
		Statement st = DbHelper.crearStatement(section);
		ResultSet rs2 = st.executeQuery("SELECT * FROM ImpDetGV WHERE NDoc="+ det.nDoc +" AND "+
			"TipoDoc="+ det.tipoDoc +" AND "+
			"NItem="+ det.nItem);
		
		while(rs2.next())
		{				
			ImpuestoDetalle impuesto = new ImpuestoDetalle();
			impuesto.idImpuesto = rs2.getInt("IdImpuesto");
			impuesto.codigoSII = rs2.getString("CodigoSII");
			impuesto.nombre = rs2.getString("Nombre");
			impuesto.porcentaje = rs2.getBigDecimal("Porcentaje");
			impuesto.tipo = rs2.getInt("tipo");			
			impuesto.montoXM3 = rs2.getBigDecimal("montoXM3");
			impuesto.montoXM3Base = rs2.getBigDecimal("montoXM3Base");

			det.infoImpuestos.impuestos.add(impuesto);
		}
		rs2.close();

		// cuadre con detalles de notas de venta
		rs2 = st.executeQuery("SELECT * FROM CuadreNVV a "+
				"WHERE a.nDocG="+ det.nDoc +" AND a.tipoDocG="+ det.tipoDoc +" AND a.nItemG="+ det.nItem+" "+
				"ORDER BY a.tipoDoc, a.nDoc, a.nItem");

		// Each further executeQuery on st replaces the previous ResultSet, as JDBC closes it when
		// the statement runs again.
		while(rs2.next()) {
			CuadreNotaVenta unCuadre = new CuadreNotaVenta();
			unCuadre.nDoc = det.nDoc;
			unCuadre.tipoDoc = det.tipoDoc;
			unCuadre.nItem = det.nItem;		
			// nSubItem is numbered 1, 2, 3 in query order rather than read from the table.
			unCuadre.nSubItem = det.cuadresNotaVenta.size()+1;								
			
			unCuadre.cantidad = rs2.getBigDecimal("cantidad");
			
			// In CuadreNVV the nDocG/tipoDocG/nItemG columns hold the guide line and
			// nDoc/tipoDoc/nItem hold the sales-note line, so the latter fill the Rel fields.
			unCuadre.nDocRel = rs2.getLong("nDoc");
			unCuadre.tipoDocRel = rs2.getInt("tipoDoc");
			unCuadre.nItemRel = rs2.getInt("nItem");
			
			det.cuadresNotaVenta.add(unCuadre);
		}
		rs2.close();

		// cruce de documento con GR	
		rs2 = st.executeQuery("SELECT * FROM CruceGR WHERE NDoc="+ det.nDoc +" AND TipoDoc="+ det.tipoDoc +
			" AND NItem="+ det.nItem +" ORDER BY nDocGR, tipoDocGR, nItemGR");
		// Crosses are loaded in nDocGR, tipoDocGR, nItemGR order; borrarGuia and anularElectronica
		// reverse each one.
		while(rs2.next())
		{
			CruceGuiaRecepcion cruce = new CruceGuiaRecepcion();
			cruce.nDoc = det.nDoc;
			cruce.tipoDoc = det.tipoDoc;
			cruce.nItem = det.nItem;
			
			cruce.nDocGR = rs2.getInt("nDocGR");
			cruce.tipoDocGR = rs2.getInt("tipoDocGR");
			cruce.nItemGR = rs2.getInt("nItemGR");
			cruce.cantidad = rs2.getBigDecimal("cantidad");

			det.crucesGR.add(cruce);
		}
		rs2.close();
			
		// series
		rs2 = st.executeQuery("SELECT a.* FROM SerieDetGV a WHERE a.nDoc="+ det.nDoc +" AND a.tipoDoc="+ det.tipoDoc +
			" AND a.nItem="+ det.nItem +" ORDER BY a.nSubItem");
		// Only the code column is kept for each serial, in nSubItem order.
		while(rs2.next()) 
		{
			SerialItem serie = new SerialItem();

			serie.codigo = rs2.getString("cod");

			det.series.add(serie);
		}

		// Closing st also closes the last ResultSet of the serials query.
		st.close();
		
		return det;
	}	

	/**
	 * Returns every line of the guide ordered by NItem; since insertarGuia numbers lines from 1,
	 * list index i holds line i+1 for guides it wrote.
	 */
	static Vector leerDetalles(DbSession section, long nGD, int tipoGD) throws SQLException
	{
		Vector dets = new Vector<>();
		
		Statement st = DbHelper.crearStatement(section);
		// Each row is mapped by leerDetalle, which opens its own statement per line.
		ResultSet rs = st.executeQuery("SELECT * FROM DetalleGV "+
				"WHERE NDoc="+nGD+" AND TipoDoc="+tipoGD+" ORDER BY NItem");

		while(rs.next())
		{
			DetalleDocumento det = leerDetalle(section, rs);			
			dets.add(det);
		}
		st.close();

		return dets;
	}
		
	/**
	 * Guarda los cambios del encabezado, series y movimientos de la guía.
	 * Si la guía ya está timbrada, sólo se actualizan los datos modificables.
	 */
	public void actualizarGuia(DbSession section, GuiaDespacho gd) throws AppException
	{
		// Rewrites the editable parts of an existing guide in one transaction; its lines are not
		// replaced, only free descriptions and serials.
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			// prepararGuardado runs before any comparison so the values checked and saved are the
			// prepared ones.
			gd.prepararGuardado();

			// cotejar version
			GuiaDespacho bdGD = cargarGuia(section, gd.numero, gd.tipo);
			// The stored guide is loaded to compare against the submitted one and, when stamped,
			// to supply the values that must not change.
			if (bdGD==null) throw new AppException("YA NO EXISTE la guía indicada.");
			if (bdGD.anulada==1) throw new AppException("La Guía referenciada se encuentra ANULADA.");

			// A different idDoc or anulada flag means the client holds an outdated copy, and the
			// update is refused.
			if (bdGD.idDoc!=gd.idDoc || bdGD.anulada!= gd.anulada) throw AppException.informacionDesactualizada();

			// When the date changes, both the new date/branch and the stored date/branch go
			// through isDateBlocked, since the guide leaves one period and enters another; the
			// same pair of checks runs below when only the branch changes.
			if (gd.fechaEmision.comparar(bdGD.fechaEmision)!=0)
			{
				BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);
				BlockExceptionService.isDateBlocked(section, gd.tipo, bdGD.fechaEmision, bdGD.idSucursal);
			}
			else
			{
				// cambio de sucursal
				if (gd.idSucursal!=bdGD.idSucursal)
				{					
					BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);
					BlockExceptionService.isDateBlocked(section, gd.tipo, bdGD.fechaEmision, bdGD.idSucursal);
				}
			}

			// A non-empty firmaTimbre on an active electronic type marks the guide as stamped,
			// which limits what may be edited.
			if (Configuracion.electronicaActiva && DocumentType.esElectronicaActiva(section, gd.tipo) && bdGD.firmaTimbre.length()>0)
			{
				// timbrada
				DteImporter.actualizarSucursalTimbrada(section, gd.getRef(), bdGD.idSucursal, gd.idSucursal);
				// The submitted values are copied before gd is pointed at the stored guide, since
				// they are the source for the few editable fields.
				GuiaDespacho gdf =gd.copiar();

				// From here gd is the stored version, so the UPDATE below writes back stored
				// values except the fields copied from gdf.
				gd =bdGD;				
				
				// sólo los datos modificables en una guía timbrada
				gd.idSucursal = gdf.idSucursal;
				gd.idVendedor = gdf.idVendedor;				
				gd.emisor.codVendedor = gdf.emisor.codVendedor; 
				gd.emisor.celVendedor = gdf.emisor.celVendedor; 
	
				gd.fechaRecepcion=gdf.fechaRecepcion;
				gd.nombreRecibidor=gdf.nombreRecibidor;
				gd.rutRecibidor=gdf.rutRecibidor;
				gd.ordenCompra=gdf.ordenCompra;
				gd.fechaOC=gdf.fechaOC;
				gd.nSiniestro=gdf.nSiniestro;

				gd.transporte.idChofer=gdf.transporte.idChofer;
				gd.idVehiculoSimple=gdf.idVehiculoSimple;
				gd.transporte.idEmpresaTransporte=gdf.transporte.idEmpresaTransporte;
				gd.transporte.medioTransporte=gdf.transporte.medioTransporte;
				gd.transporte.nBultos=gdf.transporte.nBultos;
				gd.transporte.nBoleto=gdf.transporte.nBoleto;
				gd.transporte.costoDespacho=gdf.transporte.costoDespacho;				
			}			
			else
			{				
				DteImporter.actualizarSucursal(section, gd.getRef(), bdGD.idSucursal, gd.idSucursal);
			}

			// Seventeen text markers, matched one to one by the seventeen arguments after the SQL;
			// a new text column needs its marker and its argument added at the same position.
			ejecutarConTextos(section, "UPDATE GuiaV SET "
				+ "FechaEmision='"+ DateFormatter.formatoSql(gd.fechaEmision) +"'"				
				+ ",OrdenCompra=?,fechaOC="+ SqlFormat.fechaONull(gd.fechaOC)
				+ ",despachoA=?,despachamos="+ gd.transporte.despachamos +",aInstCliente="+ gd.transporte.aInstCliente				
				+ ",atencion=?,Comentario=?,PorcIva="+ gd.totales.porcIva +",MontosBrutos="+ gd.montosBrutos
				+ ", Obs=?"
				+ ", EM_codVendedor=?"
				+ ", EM_celVendedor=?"
				+ ", TR_patente=?"
				+ ", TR_nombreChofer=?"
				+ ", TR_nBoleto="+ gd.transporte.nBoleto +""
				+ ", TR_nBultos="+ gd.transporte.nBultos +""
				+ ", TR_medioTransporte=?"
				+ ", TR_idEmpresaTransporte="+ SqlFormat.numeroONull((long)gd.transporte.idEmpresaTransporte) +""
				+ ", TR_costoDespacho="+ gd.transporte.costoDespacho +""
				+ ", TR_fechaEnTransporte="+ SqlFormat.fechaONull(gd.transporte.fechaEnTransporte) 
				+ ", TR_fechaEnCL="+ SqlFormat.fechaONull(gd.transporte.fechaEnCL) 								
				+ ",nombreRecibidor=?,rutRecibidor=?,"
				+ "fechaRecepcion="+ DateValue.aSql(gd.fechaRecepcion) +",nSiniestro=?,textoInicio=?, textoFinal=?,"
				+ "idChofer="+ gd.transporte.idChofer +",idVehiculoSimple="+ gd.idVehiculoSimple 
				+ ",idSucursal="+ gd.idSucursal
				+ ", obsBultos=?"
				+ ", emailEnvioFE=?"
				+" WHERE Numero="+ gd.numero
				+" AND Tipo="+ gd.tipo,
				gd.ordenCompra, gd.despachoA, gd.atencion, gd.comentario, gd.obs,
				gd.emisor.codVendedor, gd.emisor.celVendedor, gd.transporte.patente, gd.transporte.nombreChofer,
				gd.transporte.medioTransporte, gd.nombreRecibidor, gd.rutRecibidor, gd.nSiniestro,
				gd.textoInicio, gd.textoFinal, gd.transporte.obsBultos, gd.receptor.emailEnvioFE);
			
			// Payment terms go in a separate statement with four text markers: condition, terms
			// code, terms description and medium.
			ejecutarConTextos(section, "UPDATE GuiaV SET "
				+ "PA_CondicionPago=?"
				+ ", PA_FormaPago="+ gd.formaPago 
				+ ", PA_CodigoTerminosPago=?"
				+ ", PA_DescripcionTerminosPago=?"
				+ ", PA_DiasPago="+ gd.diasPago 
				+ ", PA_MedioPago=?"
				+" WHERE Numero="+ gd.numero
				+" AND Tipo="+ gd.tipo,
				gd.condicionPago, gd.codigoTerminosPago, gd.descripcionTerminosPago, gd.medioPago);						
			
			// A vendor id of 0 or less is stored as NULL rather than as a number.
			if (gd.idVendedor>0)
				DbHelper.ejecutar(section, "UPDATE GuiaV SET IdVendedor="+ gd.idVendedor +" WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo);
			else
				DbHelper.ejecutar(section, "UPDATE GuiaV SET IdVendedor=NULL WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo);

			// series actualizadas
			DbHelper.ejecutar(section, "DELETE FROM SerieDetGV WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);

			// Serials are rewritten from scratch after the delete above; each line's codes get
			// nItem i+1 and nSubItem j+1 from their list positions, not from det.nItem.
			for (int i=0; i<gd.getItems().size(); i++)
			{
				DetalleDocumento det = (DetalleDocumento)gd.getItems().get(i);

				// Only product types that allow free description have Descripcion and the
				// normalized DescripcionNorm updated; other line columns are left as stored.
				if (Product.permiteDescripcionLibre(det.tipo)) 
				{
					ejecutarConTextos(section, "UPDATE DetalleGV SET "
						+ "Descripcion=?,DescripcionNorm=?"
						+" WHERE NDoc="+ gd.numero +" AND TipoDoc="+ gd.tipo +" AND NItem="+ det.nItem,
						det.descripcion, Util.normalizar(det.descripcion));
				}

				// A line with an empty serial list ends with no SerieDetGV rows.
				for (int j=0; j<det.series.size(); j++)
				{
					SerialItem serie = det.series.get(j);

					ejecutarConTextos(section, "INSERT INTO SerieDetGV "+
							"(nDoc, tipoDoc, nItem, nSubItem, cod) VALUES ("+
							gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ (j+1) +", ?)", serie.codigo);
				}
			}

			// Bottle and device movements are also deleted and reinserted, numbered from 1 by list
			// position.
			DbHelper.ejecutar(section, "DELETE FROM MovBotG WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);
			DbHelper.ejecutar(section, "DELETE FROM MovDispG WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);
			// botellas
			for (int i=0; i<gd.movBotellas.size(); i++)
			{
				MovimientoBotella mov = (MovimientoBotella)gd.movBotellas.get(i);

				DbHelper.ejecutar(section, "INSERT INTO MovBotG "+
					"(nDoc, tipoDoc, nItem, idProducto, cantEnviada, cantRetBuena, cantRetMala) VALUES ("+
					gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ mov.idProducto +", "+ mov.cantEnviada +", "+ mov.cantRetBuena +", "+ mov.cantRetMala +")");
			}
			
			// dispositivos
			for (int i=0; i<gd.movDispositivos.size(); i++)
			{
				MovimientoDispositivo mov = (MovimientoDispositivo)gd.movDispositivos.get(i);

				DbHelper.ejecutar(section, "INSERT INTO MovDispG "+
					"(nDoc, tipoDoc, nItem, idProducto, cantEnviadaComodato, cantEnviadaArriendo, cantEnviadaVariable, cantRetComodato, cantRetArriendo, cantRetVariable) VALUES ("+
					gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ mov.idProducto +", "+ mov.cantEnviadaComodato +", "+ mov.cantEnviadaArriendo +", "+ mov.cantEnviadaVariable 
					+", "+ mov.cantRetComodato +", "+ mov.cantRetArriendo +", "+ mov.cantRetVariable +")");
			}			

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	public void actualizarSeries(DbSession session, long nGD, int tipoGD, int nItem, Vector series) throws AppException
	{
		// Replaces the serial codes of one guide line; an empty vector leaves the line with none.
		try
		{
			DbHelper.iniciarTransaccion(session);
			
			Permisos.verificarAcceso(session, 0);
			
			// Every SerialItem is cleaned with limpiar before any row is deleted or written.
			for (int j = 0; j < series.size(); j++)
				((SerialItem) series.get(j)).limpiar();
				
			// The delete is limited to the one line, so other lines keep their serials.
			DbHelper.ejecutar(session, "DELETE FROM SerieDetGV WHERE nDoc="+ nGD +" AND tipoDoc="+ tipoGD +" AND nItem="+ nItem);
			
			// New rows are numbered 1..n by position in the vector.
			for (int j=0; j<series.size(); j++)
			{
				SerialItem serie = (SerialItem)series.get(j);
				
				ejecutarConTextos(session, "INSERT INTO SerieDetGV "+
						"(nDoc, tipoDoc, nItem, nSubItem, cod) VALUES ("+
						nGD +", "+ tipoGD +", "+ nItem +", "+ (j+1) +", ?)", serie.codigo);
			}
			
			DbHelper.confirmarTransaccion(session);
		}
		catch (Exception ex) { throw DbHelper.manejarError(session, ex); }
	}

	/**
	 * Finds the guide's number and type by its document id, then loads it fully; returns null when
	 * no guide has that idDoc.
	 */
	static GuiaDespacho cargarGuiaPorIdDoc(DbSession section, int idDoc) throws SQLException
	{
		Statement st = DbHelper.crearStatement(section);
		
		ResultSet rs = st.executeQuery("SELECT Numero, Tipo FROM GuiaV WHERE IdDoc="+ idDoc);
		if ( !rs.next()) { st.close(); return null; }
		
		long numero = rs.getLong("Numero");
		int tipo = rs.getInt("Tipo");
		
		st.close();
		return cargarGuia(section, numero, tipo);
	}	

	/**
	 * Looks only at documents on the DocRelV side where the guide is idDoc; a match is any related
	 * DTV row flagged as invoice, boleta or purchase invoice.
	 */
	static boolean tieneDocRelFactura(DbSession section, int idDoc) throws SQLException
	{
		// The DTV flags decide the document kind here, not the document type number.
		String sql = "SELECT b.id FROM DocRelV a, DTV b WHERE a.idDocRel=b.id AND a.idDoc="+ idDoc;
		sql += " AND (b.esFactura=1 OR b.esBoleta=1 OR b.esFacturaCompra=1)";
		return DbHelper.existe(section, sql);
	}

	public void eliminarGuia(DbSession section, long numGD, int tipoGD) throws AppException
	{
		// Transaction wrapper around borrarGuia.
		try
		{
			DbHelper.iniciarTransaccion(section);
			
			Permisos.verificarAcceso(section, 0);

			borrarGuia(section, numGD, tipoGD);

			DbHelper.confirmarTransaccion(section);			
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Elimina la guía con sus detalles, vales, cruces y cuadres, y la registra como eliminada
	 */
	static void borrarGuia(DbSession section, long nGD, int tipoGD) throws SQLException, AppException
	{
		// The guide is loaded in full before anything is deleted; the archive step at the end uses
		// this in-memory copy.
		GuiaDespacho gd = cargarGuia(section, nGD, tipoGD);
		// The date block check runs before any change is made.
		BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);

		// Each reception-guide cross recorded by insertarGuia through recordDelivery is undone
		// with reverseDelivery.
		for (int k=0; k<gd.detalles.size(); k++)
		{
			DetalleDocumento det = (DetalleDocumento)gd.detalles.get(k);

			for (int j=0; j<det.crucesGR.size(); j++)
				ReceptionGuideDao.reverseDelivery(section, det.crucesGR.get(j));
		}
		
		// Stock vouchers, entry vouchers and transfer vouchers are detached from the guide before
		// its rows disappear.
		ValeSalidaDao.unlinkDocV(section, gd.getRef());
		EntryVoucherService.detachFromDocV(section, gd.getRef());
		TransferVoucherDao.onDocumentDeleted(section, gd.getRef());
		
		// remover cruce con nota de venta
		SalesNoteService.unlinkSaleDocument(section, nGD, tipoGD, gd.idDoc);

		// Child rows (movements, crosses, cuadres, line taxes, serials, lines, document taxes) are
		// deleted before the GuiaV header.
		DbHelper.ejecutar(section, "DELETE FROM MovBotG WHERE nDoc="+ nGD 
			+" AND tipoDoc="+ tipoGD);
		DbHelper.ejecutar(section, "DELETE FROM MovDispG WHERE nDoc="+ nGD 
			+" AND tipoDoc="+ tipoGD);
		DbHelper.ejecutar(section, "DELETE FROM CruceGR WHERE NDoc="+ nGD 
			+" AND TipoDoc="+ tipoGD);			
		DbHelper.ejecutar(section, "DELETE FROM CuadreGFV WHERE nDoc="+ nGD 
			+" AND tipoDoc="+ tipoGD);					
		DbHelper.ejecutar(section, "DELETE FROM ImpDetGV WHERE NDoc="+ nGD 
			+" AND TipoDoc="+ tipoGD);
		DbHelper.ejecutar(section, "DELETE FROM SerieDetGV WHERE NDoc="+ nGD 
			+" AND TipoDoc="+ tipoGD);
		DbHelper.ejecutar(section, "DELETE FROM DetalleGV WHERE NDoc="+ nGD 
			+" AND TipoDoc="+ tipoGD);
		DbHelper.ejecutar(section, "DELETE FROM ImpDocGV WHERE nDoc="+ nGD 
			+" AND tipoDoc="+ tipoGD);
		
		// checkDeletable runs after the child deletes but before the header delete; an exception
		// here prevents the commit.
		GuiaBookService.checkDeletable(section, gd.getRef());

		// Header removal comes last among the GuiaV tables so every child table was cleared first.
		DbHelper.ejecutar(section, "DELETE FROM GuiaV WHERE Numero="+ nGD +" AND Tipo="+ tipoGD);

		// The DTE document entry is removed for the guide's reference and branch.
		DteImporter.eliminarDocumento(section, gd.getRef(), gd.idSucursal);
		
		// The archived record comes from the copy read at the start, since the rows no longer
		// exist.
		DeletedDocDao.archiveGuiaDespacho(section, gd);
		
		// eliminar PDFs
		PdfStore.deletePdf(section, 1, gd.idDoc);
		PdfStore.deletePdf(section, 2, gd.idDoc);
	}

	public CotizacionRef registrarGuia(DbSession section, GuiaDespacho gd, Vector abonos) throws AppException
	{
		// Registers a new guide and returns its registration data; a repeated call with the same
		// operation id returns the stored result instead of inserting again.
		try
		{
			DbHelper.iniciarTransaccion(section);
			Permisos.verificarAcceso(section, 0);
			
			// Both the guide and each payment (abono) are prepared before saving; abonos must hold
			// AbonoAsociado objects.
			gd.prepararGuardado();
			for (AbonoAsociado abono : (Vector<AbonoAsociado>)abonos) abono.prepararGuardado();

			// si la operación ya fue registrada, se devuelve lo registrado
			if (gd.idOperacion>0L)
			{
				// When an earlier call with this idOperacion already inserted the guide, its
				// stored row is found through idOp.
				DataTable dt =DbHelper.consultarTabla(section, "SELECT numero, idDoc, fechaRegistro, horaRegistro FROM GuiaV WHERE idOp="+ gd.idOperacion);
				if (dt.getFilas()>0)
				{
					// Builds the reply from the stored registration date, time and idDoc (columns
					// 2, 3 and 1), then sets the number from column 0.
					CotizacionRef cr = new CotizacionRef(dt.getFecha(0, 2), dt.getHora(0, 3), dt.getInt(0, 1));

					cr.numero =dt.getLong(0, 0);					

					cr.referencias =DteImporter.getReferencias(section, gd.getRef());

					// The stored signed TED is returned only when the type is an active electronic
					// one and DTE issuing is enabled.
					if (DocumentType.esElectronicaActiva(section, gd.tipo) && 
						Configuracion.emiteDte(section))
					{										
						cr.timbre = DteServicio.buscarTedFirmado(section, cr.numero, gd.tipo);

						// Client credit state and remarks are added only for client ids above 1.
						if (gd.idCliente>1)
						{
							cr.estadoCredito = ClienteServicio.getEstadoCredito(section, gd.idCliente);
							cr.observacionCliente = ClienteServicio.getObservacionCliente(section, gd.idCliente);
						}
					}

					DbHelper.confirmarTransaccion(section);
					return cr;					
				}				
			}

			// insertarGuia assigns gd.numero, gd.idDoc and the registration timestamp that the
			// reply below reads.
			insertarGuia(section, gd, abonos);

			CotizacionRef cr = new CotizacionRef(gd.fechaRegistro, gd.horaRegistro, gd.idDoc);

			// The number may have been assigned by automatic folio inside insertarGuia.
			cr.numero=gd.numero;

			// timbrado
			if (DocumentType.esElectronica(gd.tipo) && Configuracion.emiteDte(section))
			{
				// For a new electronic guide, the TED element is generated and returned as text
				// together with the references just saved.
				cr.timbre = reutil.XmlReader.aTexto(reutil.XmlReader.buscarElemento(DteServicio.generarTedElement(section, gd.numero, gd.tipo), "TED"));								
				cr.referencias = gd.referencias;

				if (gd.idCliente>1)
				{
					cr.estadoCredito = ClienteServicio.getEstadoCredito(section, gd.idCliente);
					cr.observacionCliente = ClienteServicio.getObservacionCliente(section, gd.idCliente);
				}
			}		
			
			DbHelper.confirmarTransaccion(section);
			return cr;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Inserts a guide and everything attached to it, and fills in gd: registration time, user,
	 * issuer, book, number when automatic, idDoc and references. Must run inside the caller's
	 * transaction.
	 */
	static void insertarGuia(DbSession section, GuiaDespacho gd, Vector abonos) throws SQLException, AppException
	{
		// The purchase order given at registration is kept in ocOrig/fechaOCOrig alongside the
		// editable ordenCompra.
		gd.ocOrig =gd.ordenCompra;
		gd.fechaOCOrig =gd.fechaOC;				

		// The date block check comes before any write.
		BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);

		// One Timestamp supplies both date and time so they match.
		Timestamp tmstmp = new Timestamp();
		gd.fechaRegistro =tmstmp.getFecha();
		gd.horaRegistro =tmstmp.getHora(); 

		gd.idUsuarioAgregador = section.user;

		// datos del emisor, si no vienen ya generados
		if (gd.emisor.rut.length()==0)
		{
			// Issuer data is filled from company and branch info only when the issuer rut arrives
			// empty; with a warehouse set, the warehouse-aware variant is used.
			DocumentRecord dr = CompanyInfoRepository.queryCompanyInfo(section);
			BranchInfo sucursal=SucursalDao.loadSucursal(section, gd.idSucursal);

			if (gd.idBodega>0)
			{
				Bodega bodega = BodegaService.cargarBodega(section, gd.idBodega);
				DteImporter.llenarEmisorConBodega(section, gd.emisor, dr, sucursal, bodega);								
			}
			else
			{
				DteImporter.llenarEmisor(section, gd.emisor, dr, sucursal);				
			}
		}						

		// Active electronic types without a book are placed in the book for the emission period,
		// which must have estado 1 or the insert is refused.
		if (gd.idLibro==0 && DocumentType.esElectronicaActiva(section, gd.tipo))
		{
			// libro del mes
			gd.idLibro =GuiaBookService.getOrCreateByAnomes(section, gd.fechaEmision.getPeriodo()); 
			SalesBook libro =GuiaBookService.loadBook(section, gd.idLibro);
			gd.idPeriodoContable =libro.idPC;
			
			if (libro.estado!=1) throw new AppException("El Libro de Guías de Despacho Electrónicas de "+
				libro.getNombrePeriodo() +" NO se encuentra abierto (en etapa de INGRESO)");
		}
		
		// folio automático
		if ( DocumentType.esElectronica(gd.tipo) && Configuracion.foliosAutomaticos(section) && gd.numero==0L)
		{
			// An automatic folio is taken for electronic types when automatic folios are on and
			// the number is 0; -1 means no folio is available.
			gd.numero = CafManager.nextAvailableFolio(section, gd.tipo, gd.idSucursal);
			if (gd.numero==-1L) throw new AppException("No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
		}
		else
		{
			// A caller-supplied number must not already exist for that type.
			if(existeGuia(section, gd.numero, gd.tipo))
				throw new AppException("YA EXISTE una guía del tipo registrada con ese NÚMERO.");
		}

		// The DTE document is registered first because its idDoc is written into the GuiaV row
		// below.
		gd.idDoc =DteImporter.registrarDocumento(section, gd.getRef(), gd.idSucursal);
		// actualizarReferencias runs after idDoc and number are known.
		gd.actualizarReferencias();

		// A client id below 1 is stored as 1.
		if (gd.idCliente<1) gd.idCliente=1;

		// Twenty-seven text markers, bound in order to the twenty-seven arguments at the end;
		// montoEnt starts equal to the total, and columns not listed (issuer, payment, vendor and
		// others) are filled by the updates that follow.
		ejecutarConTextos(section, "INSERT INTO GuiaV (Numero, Tipo, idCliente, IdDoc, FechaEmision"
			+", Neto, Exento, Iva, ImpAdic"
			+", Monto, OrdenCompra, fechaOC, EM_codVendedor, EM_celVendedor"
			+", RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, RE_idComuna, RE_ciudad"
			+", RE_fono, RE_fax, RE_celular"
			+", TR_patente, TR_nombreChofer, TR_nBoleto, TR_nBultos"
			+", TR_medioTransporte, TR_idEmpresaTransporte, TR_costoDespacho"
			+", despachoA, despachamos, aInstCliente, Atencion"
			+", Comentario, PorcIva, Modalidad, MontosBrutos"
			+", Facturada, Obs"			
			+", nombreRecibidor, rutRecibidor, fechaRecepcion"
			+", nSiniestro, textoInicio, textoFinal"
			+", idChofer, idVehiculoSimple, idUsuarioAgregador"
			+", idSucursal, idSucursalCliente, fechaRegistro, horaRegistro"
			+", idLibro, idPeriodoContable, montoEnt, maxNCarDescXML"		
			+", idOp, ocOrig, fechaOCOrig"
			+", emailEnvioFE"
			+", obsBultos"
			+") VALUES "
			+"("+ gd.numero + "," + gd.tipo + "," + gd.idCliente + "," + gd.idDoc +",'"+ DateFormatter.formatoSql(gd.fechaEmision) +"',"
				+ gd.totales.neto +","+ gd.totales.exento +","+ gd.totales.iva +","+ gd.totales.impAdic +","+ gd.totales.monto
			+",?,"+ SqlFormat.fechaONull(gd.fechaOC)
			+",?,?"
			+",?,?,?,?,?"+","+ gd.receptor.idComuna +",?"
			+",?,?,?"			
			+",?,?,"+ gd.transporte.nBoleto +","+ gd.transporte.nBultos +",?"
				+","+ SqlFormat.numeroONull((long)gd.transporte.idEmpresaTransporte) +","+ gd.transporte.costoDespacho
			+",?,"+ gd.transporte.despachamos +","+ gd.transporte.aInstCliente +",?,"
			+"?,"+ gd.totales.porcIva +","+ gd.modalidad +","+ gd.montosBrutos +","+ gd.facturada +","
			+" ?,"
			+"?,?,"+ DateValue.aSql(gd.fechaRecepcion) +","
			+"?,?,?,"
			+""+ gd.transporte.idChofer +","+ gd.idVehiculoSimple +","+ SqlFormat.textoONull(gd.idUsuarioAgregador) +","+ gd.idSucursal +","
			+""+ SqlFormat.numeroONull((long)gd.receptor.idSucursalCliente) +",'"+ gd.fechaRegistro.formatoSql() +"',"
				+ gd.horaRegistro.valorSql() +","+ SqlFormat.numeroONull((long)gd.idLibro) +","+ SqlFormat.numeroONull((long)gd.idPeriodoContable) +","
				+ gd.totales.monto +","+ gd.maxNCarDescXML
			+","+ gd.idOperacion
			+",?,"+ SqlFormat.fechaONull(gd.fechaOCOrig)
			+",?"
			+",?"
			+")",
			gd.ordenCompra, gd.emisor.codVendedor, gd.emisor.celVendedor,
			gd.receptor.rut, gd.receptor.nombre, gd.receptor.giro, gd.receptor.direccion, gd.receptor.comuna, gd.receptor.ciudad,
			gd.receptor.fono, gd.receptor.fax, gd.receptor.celular,
			gd.transporte.patente, gd.transporte.nombreChofer, gd.transporte.medioTransporte,
			gd.despachoA, gd.atencion, gd.comentario, gd.obs,
			gd.nombreRecibidor, gd.rutRecibidor,
			gd.nSiniestro, gd.textoInicio, gd.textoFinal,
			gd.ocOrig, gd.receptor.emailEnvioFE, gd.transporte.obsBultos);

		// si tiene firma de timbre
		if (gd.firmaTimbre.length()>0)
		{
			// Stamp signature and its time are written only when firmaTimbre is non-empty.
			ejecutarConTextos(section, "UPDATE GuiaV SET "
				+"fhFirmaTimbre="+ gd.fhFirmaTimbre.valorSql() +", "
				+"firmaTimbre=?"
				+" WHERE numero="+ gd.numero
				+" AND tipo="+ gd.tipo, gd.firmaTimbre);
		}

		// Issuer columns, ten text markers and the numeric branch code, written by a separate
		// UPDATE.
		ejecutarConTextos(section, "UPDATE GuiaV SET EM_Rut=?, "+
			"EM_Nombre=?, "+						
			"EM_Giro=?, "+
			"EM_Direccion=?, "+
			"EM_Comuna=?, "+
			"EM_Ciudad=?, "+
			"EM_Fono=?, "+
			"EM_Fono2=?, "+			
			"EM_Email=?, "+
			"EM_NombreSucursal=?, "+
			"EM_CodigoSucursal="+ gd.emisor.codigoSucursal +
			" WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo,
			gd.emisor.rut, gd.emisor.nombre, gd.emisor.giro, gd.emisor.direccion, gd.emisor.comuna,
			gd.emisor.ciudad, gd.emisor.fono, gd.emisor.fono2, gd.emisor.email, gd.emisor.nombreSucursal);

		ejecutarConTextos(section, "UPDATE GuiaV SET PA_CondicionPago=?"
			+", PA_FormaPago="+ gd.formaPago 
			+", PA_CodigoTerminosPago=?"
			+", PA_DescripcionTerminosPago=?"
			+", PA_DiasPago="+ gd.diasPago
			+", PA_MedioPago=?"
			+" WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo,
			gd.condicionPago, gd.codigoTerminosPago, gd.descripcionTerminosPago, gd.medioPago);

		// IdMandante is written only when non-zero, IdVendedor only when above 0; otherwise those
		// columns keep whatever the INSERT left.
		if (gd.idMandante!=0)
		{
			DbHelper.ejecutar(section, "UPDATE GuiaV SET IdMandante="+ gd.idMandante +" WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo);
		}
			
		if (gd.idVendedor>0)
			DbHelper.ejecutar(section, "UPDATE GuiaV SET IdVendedor="+ gd.idVendedor +" WHERE Numero="+ gd.numero
				+" AND Tipo="+ gd.tipo);

		// At most one voucher number is stored: the consumption voucher wins when both are set.
		if (gd.nValeConsumo!=0L)
		{
			DbHelper.ejecutar(section, "UPDATE GuiaV SET NValeConsumo="+ gd.nValeConsumo +" WHERE"
				+" Numero="+ gd.numero +" AND Tipo="+ gd.tipo);
		}
		else if (gd.nValeTraspaso!=0L)
		{
			DbHelper.ejecutar(section, "UPDATE GuiaV SET NValeTraspaso="+ gd.nValeTraspaso +" WHERE"
				+" Numero="+ gd.numero +" AND Tipo="+ gd.tipo);
		}

		// Transport fields, ten text markers; patente and chofer name rewrite the values the
		// INSERT already stored.
		ejecutarConTextos(section, "UPDATE GuiaV SET"
			+" TR_Patente=?"
			+", TR_RutTransportista=?"
			+", TR_RutChofer=?"
			+", TR_NombreChofer=?"
			+", TR_DireccionOrigen=?"
			+", TR_ComunaOrigen=?"
			+", TR_CiudadOrigen=?"
			+", TR_DireccionDestino=?"
			+", TR_ComunaDestino=?"
			+", TR_IdComunaDestino="+ gd.transporte.idComunaDestino 
			+", TR_CiudadDestino=?"
			+", TR_fechaEnTransporte="+ SqlFormat.fechaONull(gd.transporte.fechaEnTransporte)
			+", TR_fechaEnCL="+ SqlFormat.fechaONull(gd.transporte.fechaEnCL)
			+" WHERE Numero="+ gd.numero +" AND Tipo="+ gd.tipo,
			gd.transporte.patente, gd.transporte.rutTransportista, gd.transporte.rutChofer, gd.transporte.nombreChofer,
			gd.transporte.direccionOrigen, gd.transporte.comunaOrigen, gd.transporte.ciudadOrigen,
			gd.transporte.direccionDestino, gd.transporte.comunaDestino, gd.transporte.ciudadDestino);			

		// botellas
		for (int i=0; i<gd.movBotellas.size(); i++)
		{
			// Bottle movements are numbered 1..n by list position.
			MovimientoBotella mov = (MovimientoBotella)gd.movBotellas.get(i);

			DbHelper.ejecutar(section, "INSERT INTO MovBotG "+
				"(nDoc, tipoDoc, nItem, idProducto, cantEnviada, cantRetBuena, cantRetMala) VALUES ("+
				gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ mov.idProducto +", "+ mov.cantEnviada +", "+ mov.cantRetBuena +", "+ mov.cantRetMala +")");
		}
		
		// dispositivos
		for (int i=0; i<gd.movDispositivos.size(); i++)
		{
			MovimientoDispositivo mov = (MovimientoDispositivo)gd.movDispositivos.get(i);

			DbHelper.ejecutar(section, "INSERT INTO MovDispG "+
				"(nDoc, tipoDoc, nItem, idProducto, cantEnviadaComodato, cantEnviadaArriendo, cantEnviadaVariable, cantRetComodato, cantRetArriendo, cantRetVariable) VALUES ("+
				gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ mov.idProducto +", "+ mov.cantEnviadaComodato +", "+ mov.cantEnviadaArriendo +", "+ mov.cantEnviadaVariable 
				+", "+ mov.cantRetComodato +", "+ mov.cantRetArriendo +", "+ mov.cantRetVariable +")");
		}

		// ahora los items
		for (int i=0; i<gd.getItems().size(); i++)
		{
			// Lines are stored as NItem i+1, so the first line is 1.
			DetalleDocumento det = (DetalleDocumento)gd.getItems().get(i);

			// A line with a code but no code type gets "INT".
			if (det.codigo.length()>0 && det.tipoCod.length()==0) det.tipoCod ="INT";
			// Lines with tipo 2 store -1 in the factorDescuento column; every other tipo stores 1.
			int variantes = det.tipo!=2 ? 1 : -1;

			// Five text markers: code, code type, unit, description and its normalized form;
			// cantidadEnt starts equal to cantidad.
			ejecutarConTextos(section, "INSERT INTO DetalleGV (NDoc, TipoDoc, NItem, Cantidad, IdProducto, Codigo, tipoCod, " +
				"Unidad, Descripcion, DescripcionNorm, "+ "Precio, PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, "+
				"Exento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, factorDescuento, cantidadEnt, precioConEsp) VALUES ("+					
				gd.numero +","+ gd.tipo +","+ (i+1) +","+ det.cantidad +","+ det.idProducto +",?,"+
				"?,?,?,?,"+
				det.precio +","+ det.porcDescuento +","+ det.montoDescuento +","+ det.drEnPesos +","+ 
				det.precioTotal +","+ det.infoImpuestos.exento +","+
				det.precioBruto +","+ det.precioNEX +","+ det.precioTotalBruto +","+  
				det.precioTotalNEX +","+ det.precioNEXAjustado +","+ det.precioBrutoAjustado
				+","+ det.precioTotalNEXAjustado
				+","+ variantes
				+","+ det.cantidad
				+","+ det.precioConEsp +")",
				det.codigo, det.tipoCod, det.unidad, det.descripcion, Util.normalizar(det.descripcion));							
                         				
			// Each line tax goes to ImpDetGV with two text markers, codigoSII and nombre.
			for (int k=0; k<det.infoImpuestos.impuestos.size(); k++)
			{				
				ImpuestoDetalle imp = (ImpuestoDetalle)det.infoImpuestos.impuestos.get(k);

				ejecutarConTextos(section, "INSERT INTO ImpDetGV (NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje, tipo, montoXM3, montoXM3Base) VALUES ("+
					gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ imp.idImpuesto +", ?"+", ?, "+ imp.porcentaje +", "+ imp.tipo +", "+ imp.montoXM3 +", "+ imp.montoXM3Base +")",
					imp.codigoSII, imp.nombre);
			}

			// Serials are numbered per line from 1.
			for (int k=0; k<det.series.size();k++)
			{
				SerialItem serie = det.series.get(k);
				
				ejecutarConTextos(section, "INSERT INTO SerieDetGV "+
					"(nDoc, tipoDoc, nItem, nSubItem, cod) VALUES ("+
					gd.numero +", "+ gd.tipo +", "+ (i+1) +", "+ (k+1) +", ?)", serie.codigo);
			}
		
			// Sales-note cuadres sent with the line are stored only for relatable guides, each
			// linking guide line i+1 with its note line and quantity.
			if (gd.esRelacionable())
			{
				for (int j=0; j<det.cuadresNotaVenta.size(); j++)
				{
					CuadreNotaVenta cuadre = det.cuadresNotaVenta.get(j);
	
					SalesNoteService.linkFromSaleDocument(section, new DetalleRef(gd.numero, gd.tipo, i+1), new DetalleRef(cuadre.nDocRel, cuadre.tipoDocRel, cuadre.nItemRel), cuadre.cantidad, det.idProducto, gd.idDoc);
				}
			}

			// cruce con guías de recepción
			if (det.crucesGR.size()>0) 
			{					
				// A line may carry at most one cross from the client; two or more are rejected.
				if (det.crucesGR.size()>=2) throw new AppException("El detalle N°"+ (i+1) 
				+" sobrepasa la cantidad presente en la Guía de recepción relacionada."); 
			 
				// For a reception guide with quantity 0, available reception lines for the product
				// are searched to cover the line's cantidad, and the result replaces the single
				// cross; none found throws.
				if ( det.crucesGR.get(0).tipoDocGR==DocumentType.TIPO_GUIA_RECEPCION)
				{
					// A zero quantity selects the automatic search; any other quantity means the
					// chosen reception line is used for the whole line quantity.
					if ( det.crucesGR.get(0).cantidad.compareTo(BigDecimal.ZERO)==0)						
					{
						det.crucesGR = ReceptionGuideDao.queryAvailableDetails(section, det.cantidad, det.idProducto);
						
						if (det.crucesGR==null || det.crucesGR.size()==0) 
							throw new AppException("Ha seleccionado más que el saldo del ítem "+ det.descripcion);
					}
					else
					{
						// se cruza sólo por la cantidad presente
						det.crucesGR.get(0).cantidad=det.cantidad;
					}
				}
				else
				{
					// se cruza por la cantidad presente
					det.crucesGR.get(0).cantidad=det.cantidad;
				}		
			
				// Every cross, given or found, gets this guide's keys before being recorded.
				for (int j=0; j<det.crucesGR.size(); j++)
				{					
					CruceGuiaRecepcion cruce = det.crucesGR.get(j);	
					cruce.nDoc=gd.numero;
					cruce.tipoDoc=gd.tipo;
					cruce.nItem=det.nItem;											
					
					// The delivery is recorded on the reception side before the CruceGR row is
					// inserted.
					ReceptionGuideDao.recordDelivery(section, cruce);										
					
					DbHelper.ejecutar(section, "INSERT INTO CruceGR "+
					"(nDoc, tipoDoc, nItem, nDocGR, tipoDocGR, nItemGR, cantidad) VALUES ("+
					cruce.nDoc +", "+ cruce.tipoDoc +", "+ cruce.nItem +", "+
					cruce.nDocGR +", "+ cruce.tipoDocGR +", "+ cruce.nItemGR +", "+
					cruce.cantidad +")");
				}				
			}			
		}						
		
		// vales de stock
		if (gd.tipoMovimientoStock==0)
		{
			// tipoMovimientoStock 0 creates an outgoing stock voucher; otherwise a warehouse with
			// no transfer voucher yet creates a transfer voucher, and no warehouse creates an
			// entry voucher.
			ValeSalidaDao.createFromDocument(section, gd, abonos);
		}						
		else {
			// With a warehouse and an existing transfer voucher number, no voucher is created.
			if (gd.idBodega!=0)
			{
				if (gd.nValeTraspaso==0L) TransferVoucherDao.buildDocument(section, gd, abonos);
			}
			else {
				EntryVoucherService.createVoucherFromDocument(section, gd, abonos, true);
			}
		}						

		// relacionar con los documentos indicados
		for (int i=0; i<gd.docsRelacionados.size(); i++)
		{
			// Quotes and sales notes are linked through their own services; invoices, boletas and
			// purchase invoices through agregarRelacion; other types are skipped.
			DocumentRef dr = (DocumentRef)gd.docsRelacionados.get(i);

			if ( DocumentType.esCotizacion(dr.tipo) )						
				CotizacionDao.linkData(section, dr.numero, dr.tipo, gd.idDoc);
			else if ( DocumentType.esNotaVenta(dr.tipo) )
				SalesNoteService.addRelation(section, dr.numero, dr.tipo, gd.idDoc);
			else if ( DocumentType.esFactura(dr.tipo)
				|| DocumentType.esBoleta(dr.tipo))
				agregarRelacion(section, gd.numero, gd.tipo, dr.idDoc);
			else if ( DocumentType.esFacturaCompra(dr.tipo))
				agregarRelacion(section, gd.numero, gd.tipo, dr.idDoc);
		}

		// referencia a la orden de compra, si aún no está
		if (gd.ordenCompra.length()>0 && gd.ordenCompra.length()<=18 && gd.fechaOC!=null)
		{
			// A purchase-order reference with type "801" is added only for an order of 1 to 18
			// characters with a date, and only when none of that type exists yet.
			if ( !Referencia.existeTipo(gd.referencias, "801") )
			{
				Referencia ref = new Referencia(gd.getRef());
				ref.folio = gd.ordenCompra;
				ref.tipoDoc = "801";
				ref.fechaDocRef = gd.fechaOC;

				gd.referencias.insertElementAt(ref, 0);

				for (int i=0; i<gd.referencias.size(); i++)
				{
					Referencia ref2 = (Referencia)gd.referencias.get(i);
					ref2.nroLinea = i+1;
				}
			}
		}				    	

		// References are saved after the possible insertion above.
		DteImporter.guardarReferencias(section, gd.idDoc, gd.referencias);

		// Document taxes are resolved onto gd.totales.impuestos before being written.
		TaxDataAccess.resolveSalesDocumentTaxes(section, gd, true);

		// Each DocTax is written with its own nDoc and tipoDoc, set by resolveSalesDocumentTaxes.
		for (int i=0; i<gd.totales.impuestos.size(); i++)
		{
			DocTax docTax = gd.totales.impuestos.get(i);

			ejecutarConTextos(section, "INSERT INTO ImpDocGV "
					+ "(nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje, tipo, montoXM3, montoXM3Base) "
					+ "VALUES ("+
					docTax.nDoc +", "+ docTax.tipoDoc +", "+ SqlFormat.numeroONull((long)docTax.idImpuesto) +", ?, "+ 
					docTax.monto +", "+ docTax.porcentaje + ", "+ docTax.tipo + ", "
					+ docTax.montoXM3 + ", " + docTax.montoXM3Base
					+")", docTax.codigoSII);
		}		
	}

	/**
	 * Transaction wrapper that relates one guide to one document through agregarRelacion.
	 */
	public void relacionarDoc(DbSession section, long nGD, int tipoGD, int idGD) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			agregarRelacion(section, nGD, tipoGD, idGD);
			
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Relates each guide in docs to the document id; with marcar, guides of MODALIDAD_VENTA are
	 * also set to Facturada=1, while other modalities keep their flag.
	 */
	public void relacionarDocs(DbSession section, Vector docs, int id, boolean marcar) throws AppException
	{		
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			for (int i=0; i<docs.size(); i++)
			{
				DocumentRef dr = (DocumentRef)docs.get(i);

				agregarRelacion(section, dr.numero, dr.tipo, id);

				if (marcar) DbHelper.ejecutar(section, "UPDATE GuiaV SET Facturada=1 WHERE Numero="+ dr.numero +" AND tipo="+ dr.tipo
						+" AND modalidad="+ GuiaDespacho.MODALIDAD_VENTA);
			}
			
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Sets the client branch of a guide; the branch must belong to the guide's client.
	 */
	public void cambiarSucursalCliente(DbSession section, long nGD, int tipoGD, int idSucursal, boolean refresarSucursal) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = leerGuia(section, nGD, tipoGD);
			if (gd==null) throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD);
			if (gd.anulada==1) throw new AppException("La "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD 
				+" se encuentra ANULADA");

			BranchInfo suc = ClienteServicio.consultarSucursal(section, idSucursal);
			if (suc==null) throw new AppException("YA NO EXISTE la Sucursal referenciada");
			// Refused when the branch belongs to another client.
			if (gd.idCliente!=suc.idCliente) throw new AppException("La Sucursal referenciada ");

			// With refresarSucursal the branch's address, comuna id and name, phone and fax are
			// copied onto the receiver fields; otherwise only idSucursalCliente changes.
			if (refresarSucursal)
			{
				String comuna = ComunaService.queryNombreComuna(section, suc.idComuna);
				String sql = "UPDATE GuiaV SET idSucursalCliente="+ idSucursal +""
					+", RE_direccion=?, RE_idComuna="+ suc.idComuna +""
					+", RE_comuna=?, RE_fono=?, RE_fax=? "
					+"WHERE numero="+ nGD +" AND tipo="+ tipoGD;
					
				ejecutarConTextos(section, sql, suc.direccion, comuna, suc.fono1, suc.fax);
			} else {				 
				DbHelper.ejecutar(section, "UPDATE GuiaV SET idSucursalCliente="+ idSucursal +" WHERE numero="+ nGD +" AND tipo="+ tipoGD);
			}
			
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}
	
	/**
	 * Transaction wrapper that removes one guide-document relation through quitarRelacion.
	 */
	public void desrelacionarDoc(DbSession section, long nGD, int tipoGD, int idDocRel) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			quitarRelacion(section, nGD, tipoGD, idDocRel);

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Unrelates each guide in docs from the document id; with marcar, guides of MODALIDAD_VENTA go
	 * back to Facturada=0.
	 */
	public void desrelacionarDocs(DbSession section, Vector docs, int id, boolean marcar) throws AppException
	{		
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			for (int i=0; i<docs.size(); i++)
			{
				DocumentRef dr = (DocumentRef)docs.get(i);

				quitarRelacion(section, dr.numero, dr.tipo, id);

				if (marcar) DbHelper.ejecutar(section, "UPDATE GuiaV SET Facturada=0 WHERE Numero="+ dr.numero +" AND tipo="+ dr.tipo
						+" AND modalidad="+ GuiaDespacho.MODALIDAD_VENTA);
			}

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}		 

	/**
	 * Removes the DocRelV links in both directions between a guide and a document.
	 */
	static void quitarRelacion(DbSession section, long nGD, int tipoGD, int idDocRel) throws SQLException, AppException
	{
		GuiaDespacho gd = leerGuia(section, nGD, tipoGD);
		if (gd==null)
			throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD);
		
		if (gd.anulada==1)
			throw new AppException("La "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD +" está ANULADA");

		DocumentRef dr = DteImporter.getDocumentRef(section, idDocRel);
		if (dr==null) throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");

		// A sales note whose lines have CuadreNVV rows against this guide cannot be unrelated
		// here.
		if (DocumentType.esNotaVenta(dr.tipo) && DbHelper.existe(section, "SELECT nDoc FROM CuadreNVV WHERE nDoc="+ dr.numero
			+" AND tipoDoc="+ dr.tipo +" AND nDocG="+ nGD +" AND tipoDocG="+ tipoGD))
		{
			throw new AppException("No puede dejar de relacionarlos desde este módulo ya que hay detalles relacionados.\n"
				+"Sólo puede desrelacionar desde el informe de detalles de notas de venta versus ventas.");
		}

		// Both directions are deleted, matching the pair agregarRelacion inserts.
		DbHelper.ejecutar(section, "DELETE FROM DocRelV WHERE idDoc="+ gd.idDoc +" AND idDocRel="+ idDocRel);
		DbHelper.ejecutar(section, "DELETE FROM DocRelV WHERE idDoc="+ idDocRel +" AND idDocRel="+ gd.idDoc);

		if (!DocumentType.esFactura(dr.tipo) && !DocumentType.esBoleta(dr.tipo) && DocumentType.esFacturaCompra(dr.tipo)) {}
	}

	/**
	 * Relaciona la guía con el documento indicado (en ambos sentidos).
	 * Cotizaciones y notas de venta se relacionan a través de sus propios servicios.
	 */
	static void agregarRelacion(DbSession section, long nGD, int tipoGD, int idDocRel) throws SQLException, AppException
	{
		// Checks run before any write: the guide must exist and not be annulled; a guide that is
		// not relatable returns without changes.
		GuiaDespacho gd = leerGuia(section, nGD, tipoGD);
		
		if (gd==null)
			throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD);
		
		if (gd.anulada==1)
			throw new AppException("La "+ DocumentType.getNombre(tipoGD) +" N°"+ nGD +" está ANULADA");

		if (gd.esRelacionable()==false) return;

		DocumentRef dr = DteImporter.getDocumentRef(section, idDocRel);		
	
		if (dr==null) throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");	
		// The error treats a related document with client id 0 as annulled.
		if (dr.idCliente==0) throw new AppException("El documento al que se iba a relacionar está ANULADO");

		if (dr.idCliente != gd.idCliente) throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
		
		// Only the guide-to-document direction is checked for an existing link.
		boolean yaRelacionado = DbHelper.existe(section, "SELECT * FROM DocRelV "+
				"WHERE idDoc="+ gd.idDoc +" AND idDocRel="+ idDocRel);
		
		// Quotes and sales notes are linked through their own services and return, so they skip
		// the cost update below.
		if ( !yaRelacionado ) {						
			if ( DocumentType.esCotizacion(dr.tipo) )					
			{
				CotizacionDao.linkData(section, dr.numero, dr.tipo, gd.idDoc);
				return;
			}
			else if ( DocumentType.esNotaVenta(dr.tipo) )
			{
				SalesNoteService.addRelation(section, dr.numero, dr.tipo, gd.idDoc);
				return;
			}
						
			// Two DocRelV rows are written, one per direction.
			DbHelper.ejecutar(section, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+ gd.idDoc +", "+ idDocRel +")");
			DbHelper.ejecutar(section, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+ idDocRel +", "+ gd.idDoc +")");
		}							

		// For invoices, document costs are refreshed even when the link already existed.
		if ( DocumentType.esFactura(dr.tipo) )
		{			
			ValeStockManager.updateDocumentCosts(section, dr);
		}
		else if ( DocumentType.esBoleta(dr.tipo) )
		{
		}		
		else if ( DocumentType.esFacturaCompra(dr.tipo) )
		{ 
		} else {
			// For any other type, a new link ends in this exception, while an existing one passes
			// without change.
			if (!yaRelacionado) throw new AppException("No se puede relacionar con dicho documento.");
		}
	}	 	

	/**
	 * Read-only wrapper that returns the table of documents related to a guide.
	 */
	public DataTable getTablaDocsAsociados(DbSession section, int idDocVta) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);

			Permisos.verificarAcceso(section, 0);

			DataTable dt = construirTablaDocsAsociados(section, idDocVta);
			
			DbHelper.terminarLectura(section);
			return dt;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}

	/**
	 * @return tabla con los documentos asociados a la guía
	 */
	static DataTable construirTablaDocsAsociados(DbSession session, int idDoc) throws SQLException
	{
		// One row per related document: idDoc, date, type and number.
		Vector docs = DteImporter.getDocsRelacionados(session, idDoc);								
		
		DataTable dt = new DataTable("Documentos asociados a la Guía de Despacho");
		for (int i=0; i<docs.size(); i++)
		{
			DocumentRef dr = (DocumentRef)docs.get(i);
			dt.agregarFila(new Object[] {
				Integer.valueOf(dr.idDoc),	
				dr.fecha,
				Integer.valueOf(dr.tipo),
				Long.valueOf(dr.numero)								
			});	
		}
		// Column 2 is named tipoDoc so the loop below can read it by name; column 0 becomes the
		// row id, and each row's column 1 is then set to the type's abbreviation.
		dt.setNombreColumna(2, "tipoDoc");
		dt.setColumnaId(0, "idDoc");
		for (int i=0; i<dt.getFilas(); i++)
		{
			dt.setValor(i, 1, (Object) DocumentType.getAbreviatura(dt.getInteger(i, "tipoDoc").intValue()));
		}		
		dt.setTitulos(new String[] {"Fecha","Doc.","Número"});
		dt.setColumnasFormato(new int[] {2});
		return dt;
	}	

	/**
	 * Quita los cuadres de guías hechos con el documento de venta indicado,
	 * restando las cantidades en cantidadFB y dejando las guías como no facturadas
	 */
	static void quitarCuadresDocumento(DbSession session, long nGD, int tipoGD, int docrel) throws AppException, SQLException
	{
		// Here nGD and tipoGD name the sales document, not a guide: an invoice type searches the F
		// columns, any other type the B columns.
		DataTable dt;
		if (DocumentType.esFactura(tipoGD))
		{
			dt = DbHelper.consultarTabla(session, "SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreGFV b "+ 
				"WHERE b.nDocF="+ nGD +	" AND b.tipoDocF="+ tipoGD + 
				" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");			
		}	
		else
		{
			dt = DbHelper.consultarTabla(session, "SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreGFV b "+ 
				"WHERE b.nDocB="+ nGD +	" AND b.tipoDocB="+ tipoGD + 
				" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");			
		}
		
		// Quantities are applied row by row before the bulk delete, so each guide line gives back
		// exactly what it had balanced.
		for (int i=0; i<dt.getFilas(); i++) {						
			long nGDD =dt.getLong(i, 0);
			int tipoGDD =dt.getInt(i, 1);
			int nItemD =dt.getInt(i, 2);
			BigDecimal cantidad =dt.getBigDecimal(i, 4);
			
			DbHelper.ejecutar(session, "UPDATE DetalleGV SET cantidadFB=cantidadFB-"+ cantidad +" WHERE nDoc="+ nGDD +" AND tipoDoc="
				+ tipoGDD +" AND nItem="+ nItemD);
			DbHelper.ejecutar(session, "UPDATE GuiaV SET facturada=0 WHERE "
				+"numero="+ nGDD +" AND tipo="+ tipoGDD);
		}
		
		// The delete runs after the loop so the rows were read first.
		if (DocumentType.esFactura(tipoGD))
		{
			DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE "+
				"nDocF="+ nGD +" AND tipoDocF="+ tipoGD);
		}
		else
		{
			DbHelper.ejecutar(session, "DELETE FROM CuadreGFV WHERE "+
				"nDocB="+ nGD +" AND tipoDocB="+ tipoGD);			
		}
	}	

	/**
	 * Sets the facturada flag to the given value directly, without recomputing from cantidadFB.
	 */
	public void setFacturada(DbSession section, long nGD, int tipoGD, int facturada) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = cargarGuia(section, nGD, tipoGD);
			if (gd==null) throw new AppException("YA NO EXISTE la Guía indicada");
			if (gd.anulada==1) throw new AppException("La Guía indicada se encuentra ANULADA");

			// Only existing, non-annulled guides accept the change.
			DbHelper.ejecutar(section, "UPDATE GuiaV SET Facturada="+ facturada +" WHERE Numero="+ nGD +" AND Tipo="+ tipoGD);

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Anula la guía: las electrónicas quedan marcadas como anuladas,
	 * las demás se eliminan y se registra una guía nula con el mismo número
	 */
	public void anularGuia(DbSession section, long nGD, int tipoGD, int tbPublicas) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = cargarGuia(section, nGD, tipoGD);
			if (gd==null) throw new AppException("YA NO EXISTE la gu\u00eda de despacho indicada.");

			// no se puede anular si una factura vigente la menciona
			if (gd.anulada==0 && gd.anuladaPost==0) 
			{
				// An unannulled guide cannot be annulled while a FacturaV of tipo 33 with
				// anuladaPost=0 lists it in DocRefV; number and type are compared as text there.
				DataTable dt =DbHelper.consultarTabla(section, "SELECT a.numero, a.tipo FROM FacturaV a, DocRefV b WHERE a.idDoc=b.idDoc "+
				"AND b.nDocRef='"+ gd.numero +"' AND b.tipoDocRef='"+ gd.tipo +"' AND a.tipo=33 AND a.anuladaPost=0");
				if (dt.getFilas()>0)
				{							
					int numDoc =dt.getInt(0, 0);
					int tipoDoc= dt.getInt(0, 1);
					throw new AppException("No puede anular la Guía de despacho "
							+"ya que se le hace mención "+
							"en "+ DocumentType.getNombre(tipoDoc) +" N°"+ numDoc);
				}
			}				

			// Electronic guides are kept and flagged; others are deleted and replaced by a null
			// guide.
			if (DocumentType.esElectronica(tipoGD))
			{
				anularElectronica(section, gd);									
			}
			else {				
				anularNoElectronica(section, gd);		
			}					

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Marks an electronic guide annulled with anuladaPost=1 after undoing its crosses, vouchers,
	 * sales-note links and movements; header, lines and cuadres stay.
	 */
	static void anularElectronica(DbSession section, GuiaDespacho gd) throws SQLException, AppException
	{	
		// estaAnulada stops a second annulment.
		if (gd.estaAnulada())
			throw new AppException("La gu\u00eda de despacho YA ESTABA anulada.");
		
		// The date block check runs before any change.
		BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);

		if (DocumentType.esElectronica(gd.tipo) && Configuracion.emiteDte(section)) 
		{
			// sólo si los envíos al SII ya tienen respuesta
			DataTable dt =DbHelper.consultarTabla(section, "SELECT a.estado FROM EnvioAlSII a, DetalleEnvioAlSII b"
				+" WHERE a.id=b.nDoc AND b.idDocV="+ gd.idDoc);	
			// Every SII send of the guide must be accepted, rejected, accepted with remarks or not
			// sent; any other state throws.
			for (int i=0; i<dt.getFilas(); i++)
			{
				int estado =dt.getInt(i, 0);							
				if ( 
					estado!=EnvioSii2.ESTADO_ACEPTADO&&
					estado!=EnvioSii2.ESTADO_RECHAZADO&&
					estado!=EnvioSii2.ESTADO_ACEPTADO_REPAROS&&
					estado!=EnvioSii2.ESTADO_NO_ENVIADO)
					throw new AppException("El envío de la Guía al SII no ha tenido respuesta (no está aceptada ni rechazada)."+"\n"
							+"Por favor esperar respuesta, no podrá anular aún.");
			}
		
			// The guide book must allow the cancellation.
			GuiaBookService.checkCancellable(section, gd.getRef());				
		} 	
		
		// Reception-guide crosses are reversed one by one before their CruceGR rows are deleted
		// below.
		for (int k=0; k<gd.detalles.size(); k++)
		{
			DetalleDocumento det = (DetalleDocumento)gd.detalles.get(k);

			for (int j=0; j<det.crucesGR.size(); j++)
				ReceptionGuideDao.reverseDelivery(section, det.crucesGR.get(j));
		}		
		
		// The unlinked vouchers are kept so they can be annulled at the end with the guide's
		// identity.
		Vector vouchers = ValeStockManager.unlinkSalesVouchers(section, gd.idDoc);
		
		// remover cruce con nota de venta
		SalesNoteService.unlinkSaleDocument(section, gd.numero, gd.tipo, gd.idDoc);				

		DbHelper.ejecutar(section, "DELETE FROM MovBotG WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);
		DbHelper.ejecutar(section, "DELETE FROM MovDispG WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);
		DbHelper.ejecutar(section, "DELETE FROM CruceGR WHERE nDoc="+ gd.numero +" AND tipoDoc="+ gd.tipo);
		// Only anuladaPost is set; anulada stays as stored.
		DbHelper.ejecutar(section, "UPDATE GuiaV SET anuladaPost=1 WHERE numero="+ gd.numero +" AND tipo="+ gd.tipo);

		// The vouchers are annulled after the guide is flagged.
		ValeStockManager.annulVouchersForSale(section, vouchers, gd.idDoc, gd.numero, gd.tipo);
	}

	/**
	 * Revierte la anulación de una guía electrónica y reactiva la última revisión de su vale
	 */
	public void desanularGuia(DbSession section, long nGD, int tipoGD) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			GuiaDespacho gd = cargarGuia(section, nGD, tipoGD);
			if (gd==null) throw new AppException("YA NO EXISTE la gu\u00eda de despacho indicada.");
			// Only an electronic guide with anuladaPost set can be restored; otherwise the client
			// copy is treated as outdated.
			if (gd.anuladaPost==0 || !DocumentType.esElectronica(tipoGD)) throw AppException.informacionDesactualizada();

			BlockExceptionService.isDateBlocked(section, gd.tipo, gd.fechaEmision, gd.idSucursal);
			
			// The flag is cleared before the voucher search.
			DbHelper.ejecutar(section, "UPDATE GuiaV SET anuladaPost=0 WHERE numero="+ gd.numero +" AND tipo="+ gd.tipo);

			// The voucher is searched as outgoing first, then transfer, then entry; only the first
			// found is restored.
			facturacion.ent.LotStockDocument valeCons = ValeSalidaDao.loadByDocV(section, gd.idDoc);
			ValeTraspaso valeTras = null;
			EntradaNote valeEnt = null;
			if (valeCons==null)
			{
				valeTras = TransferVoucherDao.findByDocumentId(section, gd.idDoc);
				
				if (valeTras==null)
				{
					valeEnt = EntryVoucherService.loadVoucherByDocV(section, gd.idDoc);
				}
			}

			// The last revision is re-marked vigente: with 3 revisions, index 2 is restored; with
			// none, only the title changes.
			if (valeCons!=null) {
				facturacion.ent.LotStockDocument vale = valeCons;
				// ValeSalidaRevisions counts revisions by voucher number.
				int ult = ValeSalidaRevisions.getRevisionCount(section, vale.numero);

				// restablece estado
				if (ult>0)
				{
					// Revision indexes are 0-based, hence ult-1.
					RevisionRecord revAnt = ValeSalidaRevisions.readRevision(section, vale.numero, ult-1);
					revAnt.vigente = 1;
					ValeSalidaRevisions.applyRevision(section, revAnt);
				}					
				
				// The title is reset to 'Documento' whether or not a revision existed.
				DbHelper.ejecutar(section, "UPDATE ValeSalida SET titulo='Documento' WHERE numero="+ vale.numero);
			}
			else if (valeTras!=null) {
				ValeTraspaso vale = valeTras;
				// Transfer vouchers use ValeRevisionService for the same restore step.
				int ultimo = ValeRevisionService.countRevisions(section, vale.numero);

				if (ultimo>0)
				{
					RevisionRecord revAnt = ValeRevisionService.loadRevision(section, vale.numero, ultimo-1);
					revAnt.vigente = 1;
					ValeRevisionService.saveRevision(section, revAnt);
				}
				
				DbHelper.ejecutar(section, "UPDATE ValeTraspaso SET titulo='Documento' WHERE numero="+ vale.numero);				
			}
			else if (valeEnt!=null) {
				EntradaNote vale = valeEnt;
				// Entry vouchers use ValeEntradaRevisions for the same step.
				int ult = ValeEntradaRevisions.getRevisionCount(section, vale.numero);

				// restablece estado
				if (ult>0)
				{
					RevisionRecord revAnt = ValeEntradaRevisions.readRevision(section, vale.numero, ult-1);
					revAnt.vigente = 1;
					ValeEntradaRevisions.applyRevision(section, revAnt);
				}
				
				DbHelper.ejecutar(section, "UPDATE ValeEntrada SET titulo='Documento' WHERE numero="+ vale.numero);
			}
			
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}	

	/**
	 * Refuses a guide already flagged anulada.
	 */
	static void anularNoElectronica(DbSession section, GuiaDespacho gd) throws SQLException, AppException
	{
		if (gd.anulada==1)
			throw new AppException("La gu\u00eda de despacho YA ESTABA anulada.");
	
		// Vouchers are unlinked before borrarGuia, which also detaches vouchers, so the list is
		// captured first.
		Vector vouchers = ValeStockManager.unlinkSalesVouchers(section, gd.idDoc);
		
		// The full delete runs, archiving the guide, before the null guide takes its number.
		borrarGuia(section, gd.numero, gd.tipo);				
		
		// se registra una guía nula con el mismo número
		gd.idDoc =insertarNula(section, gd.numero, gd.tipo, gd.fechaEmision, gd.idSucursal, -1);				
		
		// Vouchers are annulled against the new null guide's idDoc.
		ValeStockManager.annulVouchersForSale(section, vouchers, gd.idDoc, gd.numero, gd.tipo);	
		
		// The record just archived by borrarGuia is marked as annulled.
		DeletedDocDao.markLastAsAnnulled(section);
	}

	/**
	 * Registra una guía nula con el número indicado
	 */
	public void registrarNula(DbSession section, long nGD, int tipoGD, DateValue fechaE, int idSuc, int idCli) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			// Without permission 602, permission 603 is required and only today's date is
			// accepted.
			if (!Permisos.tienePermiso(section, 602))
			{				
				if (!Permisos.tienePermiso(section, 603)) 
					throw new AppException("No tiene permiso para agregar gu\u00edas de venta.");

				if (!DateFormatter.esHoy(fechaE))
					throw new AppException("No tiene permiso para agregar gu\u00edas de venta de fecha no actual.");								
			}

			// que no exista
			if (DbHelper.existe(section, "SELECT * FROM GuiaV WHERE "+
			"Numero="+ nGD +" AND Tipo="+ tipoGD))
			{
				throw new AppException("YA EXISTE una "+ DocumentType.getNombre(tipoGD) 
					+" N°"+ nGD +" registrada.");
			}					

			// Emission dates judged too far ahead by DateFormatter.esMuyPosterior are rejected.
			if (DateFormatter.esMuyPosterior(fechaE))
				throw new AppException("No puede registrar "+ DocumentType.getNombre(tipoGD) +" con FECHA de EMISIÓN tan posterior");						

			insertarNula(section, nGD, tipoGD, fechaE, idSuc, idCli);
			
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }
	}

	/**
	 * Inserts a GuiaV row flagged Anulada=1 with empty receiver rut and a null-marker name,
	 * registers its DTE document and returns the new idDoc; idCli is not used in the insert.
	 */
	static int insertarNula(DbSession section, long nGD, int tipoGD, DateValue fechaE, int idSuc, int idCli) throws AppException, SQLException
	{
		int idLibro = 0;
		int idPeriodo = 0; 

		// For active electronic types an existing book for the period must have estado 1; without
		// one, a book is created for year*100+month.
		if (DocumentType.esElectronicaActiva(section, tipoGD))
		{
			SalesBook libro = GuiaBookService.findByPeriod(section, fechaE);
			if (libro!=null)
			{
				if (libro.estado!=1) 
					throw new AppException("El libro de guías electrónicas del período "+ libro.getNombrePeriodo() +" NO se encuentra en etapa de INGRESO");
				
				idLibro =libro.id;
				idPeriodo =libro.idPC;
			}
			else
			{
				// The created book's accounting period id is read right after.
				idLibro = GuiaBookService.getOrCreateByAnomes(section, fechaE.year *100+ fechaE.mes);
				idPeriodo = GuiaBookService.getIdPC(section, idLibro);
			}
		}				

		// The DTE document is registered before the insert since its idDoc goes into the row.
		int idDoc = DteImporter.registrarDocumento(section, new DocumentRef(nGD, tipoGD, fechaE), idSuc);

		// Zero book and period ids go through SqlFormat.numeroONull before the insert.
		DbHelper.ejecutar(section, "INSERT INTO GuiaV (Numero, Tipo, IdDoc, FechaEmision, idSucursal, Anulada, idPeriodoContable, idLibro, RE_Rut, RE_Nombre) VALUES ("
				+ nGD + "," + tipoGD + "," + idDoc + ",'"+ DateFormatter.formatoSql(fechaE) +"',"+ idSuc
				+",1,"+ SqlFormat.numeroONull((long)idPeriodo) +"," 
				+ SqlFormat.numeroONull((long)idLibro)
				+",'','**  N U L A  **')");		
				
		// A book found for this number and type afterwards overwrites the book and period stored
		// above.
		if (DocumentType.esElectronicaActiva(section, tipoGD))
		{
			SalesBook libro =GuiaBookService.findBookByDocument(section, nGD, tipoGD);
			if (libro!=null)
			{
				DbHelper.ejecutar(section, "UPDATE GuiaV "+					 
					"SET idLibro="+ libro.id +", idPeriodoContable="+ libro.idPC+
					" WHERE numero="+ nGD +" AND tipo="+ tipoGD);
			}
		}		
		return idDoc;
	}	

	/**
	 * Guías del cliente pendientes de facturar
	 */
	public Vector getGuiasPorFacturar(DbSession section, int idCli) throws AppException
	{
		// Read-only wrapper listing a client's guides pending invoicing.
		try
		{
			DbHelper.iniciarLectura(section);

			Permisos.verificarAcceso(section, 0);

			Vector guias = leerGuiasPorFacturar(section, idCli);
			
			DbHelper.terminarLectura(section);
			return guias;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}	

	/**
	 * Returns references to the client's sale-modality guides with Facturada=0 and anuladaPost=0,
	 * oldest emission date first, then by number.
	 */
	static Vector leerGuiasPorFacturar(DbSession section, int idCli) throws SQLException
	{
		Statement st = DbHelper.crearStatement(section);

		// Guides of other modalities, or with anuladaPost set, never appear here.
		String sql = "SELECT a.Tipo, a.FechaEmision, a.Numero, "
				+ "a.Monto FROM GuiaV a "
				+"WHERE a.IdCliente="+ idCli +" AND a.Modalidad="+ GuiaDespacho.MODALIDAD_VENTA
				+" AND a.Facturada=0 AND a.anuladaPost=0 "	
				+"ORDER BY a.FechaEmision, a.Numero";
			
		ResultSet rs = st.executeQuery(sql);
		
		Vector gds = new Vector<>();
		while (rs.next())
		{									
			DocumentRef docRef = new DocumentRef();
			docRef.numero=rs.getInt("Numero");
			docRef.tipo=rs.getInt("Tipo");
			docRef.fecha=DateValue.leer(rs, "FechaEmision");
			docRef.monto=new BigDecimal(rs.getLong("Monto")); 						
			docRef.idCliente = idCli;
			gds.add(docRef);			
		}	
		
		st.close();
		return gds;
	}

	/**
	 * Tests whether a guide, together with the other guides of an invoice or boleta, fits within
	 * that document's lines.
	 */
	public boolean verificarCantidades(DbSession section, GuiaDespacho gd, long nCot, int tipoCot) throws AppException
	{
		try
		{
			DbHelper.iniciarConsulta(section);

			Permisos.verificarAcceso(section, 0);

			// prepararGuardado runs so the guide is checked as it would be saved.
			gd.prepararGuardado();

			boolean validas =cantidadesCubiertas(section, gd, nCot, tipoCot);
			
			DbHelper.terminarLectura(section);
			return validas;
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}
	
	/**
	 * Verifica que las cantidades de las guías relacionadas con el documento de venta,
	 * incluida la guía indicada, estén cubiertas por los detalles del documento
	 */
	static boolean cantidadesCubiertas(DbSession section, GuiaDespacho gd, long nCot, int tipoCot) throws SQLException, AppException
	{					
		// The sales document is loaded as invoice or boleta by type; its lines are consumed in
		// memory during the check.
		TaxDocument cot;
		if ( DocumentType.esFactura(tipoCot) )			
			cot =InvoiceService.getFactura(section, nCot, tipoCot);
		else 
			cot =BoletaService.loadBoletaDetail(section, nCot, tipoCot);
		
		if (cot==null)
			throw new AppException("La "+ DocumentType.getNombre(tipoCot) +" N°"+ nCot +" no existe.");
		
		// The document must belong to the guide's client.
		if (cot.idCliente != gd.idCliente)
		throw new AppException("La "+ DocumentType.getNombre(tipoCot) +" N°"+ nCot +" corresponde a otro cliente");

		// Related guides are those linked to the document through DocRelV.
		Vector gdAs = leerGuiasRelacionadas(section, cot.getRef());
		
		// quitar la presente si estuviere
		for (int i=0; i<gdAs.size(); i++)
		{
			GuiaDespacho gdT = (GuiaDespacho)gdAs.get(i);
			
			// The stored copy of this guide is removed so only the submitted version is counted.
			if (gdT.numero==gd.numero && gdT.tipo==gd.tipo)
			{
				gdAs.removeElementAt(i);
				break;
			}
		}
		
		// The submitted guide is counted last.
		gdAs.add(gd);
				
		// Each guide line is matched against document lines of the same product, draining them in
		// order.
		for (int i=0; i<gdAs.size(); i++) 
		{
			GuiaDespacho gdT = (GuiaDespacho)gdAs.get(i);
			
			for (int j=0; j<gdT.getItems().size(); j++)
			{				
				DetalleDocumento d1 =(DetalleDocumento)gdT.getItems().get(j);

				BigDecimal restar =d1.cantidad;								
				int idProd =d1.idProducto;
				
				for (int k=0; k<cot.getDetalles().size(); k++) 
				{					
					DetalleDocumento d2 =(DetalleDocumento)cot.getDetalles().get(k);
					if (d2.idProducto==idProd)
					{
						// Example: document product P 10; a first guide of P 6 leaves 4; a second
						// guide of P 5 drains the 4, removes the line and keeps 1, so the check
						// returns false.
						if (d2.cantidad.compareTo(restar)>=0)
						{
							d2.cantidad=d2.cantidad.subtract(restar);
							if (d2.cantidad.compareTo(new BigDecimal("0"))==0) {
								cot.quitarDetalle(k);
							}
							restar=new BigDecimal("0");
							
							break;									
						}
						else {							
							// k-- keeps the loop on the element that shifted into the removed
							// position.
							restar=restar.subtract(d2.cantidad);
							cot.quitarDetalle(k);
							k--;													
						}
					}	
				}												
				
				// Returns false as soon as one guide line is not covered.
				if (restar.compareTo(new BigDecimal("0"))>0) return false;
			}
		}
		return true;		
	}	
	
	/**
	 * Read-only wrapper returning references to the guides related to a document.
	 */
	public Vector getRefsGuias(DbSession section, DocumentRef dr) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);
			
			Permisos.verificarAcceso(section, 0);

			Vector gds = leerRefsGuias(section, dr);			
			
			DbHelper.terminarLectura(section);
			return gds;		
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}	

	/**
	 * Loads each related guide fully and keeps only its reference.
	 */
	static Vector leerRefsGuias(DbSession section, DocumentRef docref) throws SQLException
	{
		Vector guias = leerGuiasRelacionadas(section, docref);

		Vector refs = new Vector<>();
		for (int j=0; j<guias.size(); j++)
		{
			GuiaDespacho gd = (GuiaDespacho)guias.get(j);
			refs.add(gd.getRef());
		}
		
		return refs;		
	}	

	/**
	 * Guides are found where the guide is DocRelV.idDoc and the document is idDocRel.
	 */
	static Vector leerGuiasRelacionadas(DbSession section, DocumentRef dr) throws SQLException
	{
		Vector gds = new Vector<>();

		Statement st = DbHelper.crearStatement(section);		
		ResultSet rs = st.executeQuery("SELECT a.numero, a.tipo"
			+" FROM GuiaV a, DocRelV b"
			+" WHERE a.idDoc=b.idDoc AND b.idDocRel="+ dr.idDoc);								
		
		// cargarGuia opens its own statements, so rs stays valid across iterations.
		while (rs.next())
			gds.add(cargarGuia(section, rs.getLong("numero"), rs.getInt("tipo")));
						
		st.close();
		return gds;		
	}

	/**
	 * Changes a guide's number without leaving a null guide.
	 */
	public void cambiarNumero(DbSession section, long nGD, int tipoGD, int nuevoN) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			renumerar(section, nGD, tipoGD, (long) nuevoN, false, -1);
		
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}

	/**
	 * Cambia el número de la guía; si se indica, registra una guía nula con el número anterior
	 */
	public void cambiarNumeroDejandoNula(DbSession section, long nGD, int tipoGD, int nuevoN, boolean dejarNula, int idCliente) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			renumerar(section, nGD, tipoGD, (long) nuevoN, dejarNula, idCliente);
		
			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }		
	}
	
	/**
	 * The new number must be free for the type; the guide is read first to get its idDoc, branch
	 * and emission date.
	 */
	static void renumerar(DbSession section, long nGD, int tipoGD, long nuevoN, boolean dejarNula, int idCliente) throws Exception
	{
		if (existeGuia(section, nuevoN, tipoGD))
			throw new AppException("YA EXISTE una guía registrada con el NÚMERO "+ nuevoN);
		
		GuiaDespacho gd = leerGuia(section, nGD, tipoGD);
		if (gd==null) throw new AppException("YA NO EXISTE la guía referenciada");

		// Only the GuiaV row's Numero is changed here.
		DbHelper.ejecutar(section, "UPDATE GuiaV SET Numero="+ nuevoN +" WHERE Numero="+ nGD +" AND Tipo="+ tipoGD);
		
		// The DTE document entry follows the new number.
		DteImporter.cambiarNumero(section, gd.idDoc, gd.idSucursal, tipoGD, nGD, nuevoN);			
				
		// With dejarNula, a null guide keeps the old number occupied.
		if (dejarNula) {
			insertarNula(section, nGD, tipoGD, gd.fechaEmision, gd.idSucursal, idCliente);
		}
	}
		
	/**
	 * Changes a guide's type; the same number must not exist under the new type.
	 */
	public void cambiarTipo(DbSession section, long nGD, int tipoGD, int nuevoTipo) throws AppException
	{
		try
		{
			DbHelper.iniciarTransaccion(section);

			Permisos.verificarAcceso(section, 0);

			// The target type is checked before the guide is read.
			if (existeGuia(section, nGD, nuevoTipo)) throw new AppException("YA EXISTE una guía de despacho registrada del tipo indicado, con el mismo número");
			
			GuiaDespacho gd = leerGuia(section, nGD, tipoGD);
			if (gd==null) throw new AppException("La guía indicada YA NO EXISTE.");

			DbHelper.ejecutar(section, "UPDATE GuiaV SET Tipo="+ nuevoTipo +" WHERE Numero="+ nGD +" AND Tipo="+ tipoGD);
			
			DteImporter.cambiarTipo(section, gd.idDoc, gd.idSucursal, nGD, gd.tipo, nuevoTipo);			

			DbHelper.confirmarTransaccion(section);
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}

	/**
	 * Read-only wrapper returning a sales document's lines still not covered by its guides.
	 */
	public Vector getDetallesPendientesGuia(DbSession section, DocumentRef fact, boolean marcarParaInvenatiricio) throws AppException
	{
		try
		{
			DbHelper.iniciarLectura(section);
	
			Permisos.verificarAcceso(section, 0);
	
			Vector guias =leerDetallesPendientesGuia(section, fact, marcarParaInvenatiricio);
	
			DbHelper.terminarLectura(section);
			return guias;		
		}
        catch (Exception ex) { throw DbHelper.manejarError(section, ex); }	
	}	

	/**
	 * -1 disables the document filter, so every related guide counts.
	 */
	static Vector leerDetallesPendientesGuia(DbSession section, DocumentRef fact, boolean marcarParaInvenatiricio) throws SQLException
	{
		return calcularDetallesPendientes(section, fact, marcarParaInvenatiricio, -1);
	}		

	/**
	 * Devuelve los detalles del documento de venta que aún no están cubiertos por sus guías de despacho.
	 * 
	 * @param marcarParaInvenatiricio deja sólo los productos que llevan stock
	 * @param idDocFiltro si es mayor que 0, sólo considera las guías relacionadas con ese documento
	 */
	static Vector calcularDetallesPendientes(DbSession section, DocumentRef fact, boolean marcarParaInvenatiricio, int idDocFiltro) throws SQLException
	{
		// Lines are loaded by type: invoice, purchase invoice (read with fact.idCliente) or
		// boleta.
		Vector detsTarget;
		
		if ( DocumentType.esFactura(fact.tipo) )
		{
			detsTarget = InvoiceService.getDetalles(section, fact.numero, fact.tipo);
		}
		else if ( DocumentType.esFacturaCompra(fact.tipo) )
		{
			detsTarget = PurchaseInvoiceDao.loadLines(section, fact.numero, fact.tipo, fact.idCliente);
		}
		else {
			detsTarget = BoletaService.loadDetalles(section, fact.numero, fact.tipo);
		}
				
		// With the flag set, lines whose product has no LlevaStock above 0 are removed.
		if (marcarParaInvenatiricio)
		{
			// quito los que no llevan stock
			for (int i=0; i<detsTarget.size(); i++)
			{
				DetalleDocumento d =(DetalleDocumento)detsTarget.get(i);

				// One query per line checks its product.
				Statement st2 = DbHelper.crearStatement(section);
				ResultSet rs2 = st2.executeQuery("SELECT LlevaStock"
						+" FROM Producto"
						+" WHERE Id="+ d.idProducto 
						+" AND LlevaStock>0");

				boolean b =rs2.next();
				st2.close();
				
				// i-- keeps the loop on the next element after a removal.
				if (!b) {
					detsTarget.removeElementAt(i);
					i--;
				}
			}			
		}						
		
		// Only guides related to the document through DocRelV reduce its lines.
		Vector docs =leerGuiasRelacionadas(section, fact);
		
		for (int i=0; i<docs.size(); i++)
		{
			GuiaDespacho gd = (GuiaDespacho)docs.get(i);
			
			// With idDocFiltro above 0, only guides also related to that document count.
			if (idDocFiltro<=0 || DocumentRef.buscarPorIdDoc(gd.docsRelacionados, idDocFiltro)!=null)
			{
				for (int j=0; j<gd.getItems().size(); j++)
				{
					DetalleDocumento det =(DetalleDocumento)gd.getItems().get(j);
	
					BigDecimal restar =det.cantidad;
	
					int idProd =det.idProducto;
	
					// Lines with a product are matched by idProducto; lines without one are
					// matched by description below.
					if (idProd!=0)
					{				
						for (int k=0; k<detsTarget.size(); k++)
						{
							DetalleDocumento det2 =(DetalleDocumento)detsTarget.get(k);						
	
							if (det2.idProducto==idProd)
							{
								// Example: document P 10, guide lines P 4 then P 7; 6 remain after
								// the first, the second removes the line and the leftover 1 is
								// dropped.
								if (det2.cantidad.compareTo(restar)>=0)
								{							
									det2.cantidad=det2.cantidad.subtract(restar);
	
									if (det2.cantidad.compareTo(BigDecimal.ZERO)==0) detsTarget.removeElementAt(k);
	
									restar=BigDecimal.ZERO;
	
									break;							
								}
								else {							
									// The line is fully used; the rest goes to the next line of
									// the same product.
									restar=restar.subtract(det2.cantidad);
	
									detsTarget.removeElementAt(k);
									k--;
								}
							}
						}
					}					
					else {
						// sin producto: se compara por descripción
						BigDecimal sumDescrip =BigDecimal.ZERO;
						// Sums product-less document lines whose description matches, ignoring
						// case.
						for (int k=0; k<detsTarget.size(); k++)
						{
							DetalleDocumento det2 =(DetalleDocumento)detsTarget.get(k);						
	
							if (det2.idProducto==0 && det2.descripcion.equalsIgnoreCase(det.descripcion)) {
								sumDescrip=sumDescrip.add(det2.cantidad);
							}
						}
	
						// When matching descriptions cover the guide line, only those lines are
						// drained.
						if (sumDescrip.compareTo(det.cantidad)>=0)
						{							
							for (int k=0; k<detsTarget.size(); k++)
							{
								DetalleDocumento det2 =(DetalleDocumento)detsTarget.get(k);						
	
								// idProd is 0 here, so this matches product-less lines with the
								// same description.
								if (det2.idProducto==idProd && det2.descripcion.equalsIgnoreCase(det.descripcion))
								{
									if (det2.cantidad.compareTo(restar)>=0)
									{							
										det2.cantidad=det2.cantidad.subtract(restar);
	
										if (det2.cantidad.compareTo(BigDecimal.ZERO)==0) detsTarget.removeElementAt(k);
	
										restar=BigDecimal.ZERO;
	
										break;							
									}
									else {							
										restar=restar.subtract(det2.cantidad);
	
										detsTarget.removeElementAt(k);
										k--;
									}
								}
							}							
						}
						else {
							// las descripciones no alcanzan: se marcan los detalles sin producto
							for (int k=0; k<detsTarget.size(); k++)
							{
								// Descriptions are not enough: every product-less document line
								// gets "?" as description.
								DetalleDocumento det2 =(DetalleDocumento)detsTarget.get(k);						
	
								if (det2.idProducto==0) det2.descripcion ="?";
							}
	
							// Product-less lines are then drained regardless of description.
							for (int k=0; k<detsTarget.size(); k++)
							{
								DetalleDocumento det2 =(DetalleDocumento)detsTarget.get(k);						
	
								if (det2.idProducto==idProd)
								{
									if (det2.cantidad.compareTo(restar)>=0)
									{							
										det2.cantidad=det2.cantidad.subtract(restar);
	
										if (det2.cantidad.compareTo(BigDecimal.ZERO)==0) detsTarget.removeElementAt(k);
	
										restar=BigDecimal.ZERO;
	
										break;							
									}
									else {							
										restar=restar.subtract(det2.cantidad);
	
										detsTarget.removeElementAt(k);
										k--;
									}
								}
							}							
						}
					}
				}
			}
		}
		
		// Cuadre lists are cleared so returned lines carry only the pending quantities.
		for (int i=0; i<detsTarget.size(); i++)
		{
			DetalleDocumento det = (DetalleDocumento)detsTarget.get(i);
			det.cuadresNotaVenta.clear();
			det.cuadresVentas.clear();
			det.cuadresPendientes.clear();
		}		
		return detsTarget;		
	}
}
