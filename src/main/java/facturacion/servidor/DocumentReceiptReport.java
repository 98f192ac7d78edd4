/*
 * Builds a receipt sheet that lists each referenced sale document with its type, number, amount,
 * client name and dispatch address, in the order given. References that are not sale types are
 * skipped, while a missing or annulled document aborts the whole report with an AppException.
 * Driver ids are gathered across all documents so that one driver's name can be noted at the end.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class DocumentReceiptReport {
	/**
	 * Crea y devuelve el reporte "Recibo de Documentos"
	 */
	public static DataTable buildReport(DbSession db, int indice, Vector documentos) throws Exception {
		DataTable tabla = new DataTable("RECIBO DOCUMENTOS");
		Vector idsChofer = new Vector();

		// Incluimos las líneas de los documentos, una tras otra
		for (int idx = 0; idx < documentos.size(); idx++) {
			// Tomamos los datos del documento
			DocumentRef referencia = (DocumentRef) documentos.get(idx);
			if (!DocumentType.esTipoVenta(referencia.tipo))
				continue;
			// Each document is reloaded from the database, so the sheet reflects its current state
			// rather than the reference.
			TaxDocument documento = InvoiceService.loadInvoice(db, referencia.numero, referencia.tipo);
			if (documento == null)
				throw new AppException("Ya NO EXISTE " + DocumentType.nombreTipo(referencia.tipo)
						+ " N° " + referencia.numero);
			if (documento.anulada == 1)
				throw new AppException("La " + DocumentType.nombreTipo(referencia.tipo)
						+ " N° " + referencia.numero + " está ANULADA");

			// Armamos la línea de salida en la planilla
			String cliente = ClienteServicio.consultarNombre(db, documento.idCliente);
			String direccion;
			// A non-empty despachoA overrides the client's branch address; otherwise the branch
			// address is joined with its comuna name.
			if (documento.despachoA.length() > 0)
				direccion = documento.despachoA;
			else {
				BranchInfo sucursal = ClienteServicio.consultarSucursal(db, documento.receptor.idSucursalCliente);
				String comuna = ComunaService.queryNombreComuna(db, sucursal.idComuna);
				direccion = sucursal.direccion + ", " + comuna;
			}
			tabla.addRow(new Object[] { DocumentType.nombreCorto(documento.tipo), Long.valueOf(documento.numero),
					documento.totales.monto, cliente, direccion });

			// Anotamos el chofer
			Util.addIfAbsent(idsChofer, documento.chofer.id);
		}

		// Ponemos nombre del chofer si no hay más de uno
		if (idsChofer.size() == 1 && ((Integer) idsChofer.get(0)).intValue() != 1) {
			String chofer = EmpleadoDao.queryNombre(db, (Integer) idsChofer.get(0));
			tabla.addNote("Chofer: " + chofer);
		}
		// The count is taken after the loop, so skipped references are not counted.
		tabla.addParam("Cantidad Documentos", tabla.rowCount());
		tabla.setHeaders(new String[] { "Tipo", "Número", "Monto", "Cliente", "Dir.Despacho" });
		tabla.setNumericColumns(new int[] { 1, 2 });

		return tabla;
	}
}
