package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class MerchandiseDeliveryReport {

	/**
	 * Crea y retorna el reporte "Entrega y recibo de mercadería"
	 */
	public static DataTable buildReport(DbSession db, int indice, Vector documentos) throws Exception {
		DataTable tabla = new DataTable("ENTREGA Y RECIBO MERCADERÍA");
		Vector lineas = new Vector();
		Vector idsChofer = new Vector();

		// Incluimos las líneas de los documentos, una tras otra
		for (int idx = 0; idx < documentos.size(); idx++) {
			// Tomamos los datos del documento
			DocumentRef referencia = (DocumentRef) documentos.get(idx);
			if (!DocumentType.esTipoVenta(referencia.tipo))
				continue;
			DataTable datos = DbHelper.query(db, "SELECT cantidad, codigo, descripcion, TR_idChofer FROM FacturaV a, "
					+ "DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND "
					+ "a.numero=" + referencia.numero + " AND a.tipo=" + referencia.tipo + " AND b.tipo=0");

			// Incluimos
			if (datos.rowCount() > 0) {
				for (int k = 0; k < datos.rowCount(); k++) {
					BigDecimal cantidad = datos.getDecimal(k, 0);
					String codigo = "" + datos.getValue(k, 1);
					String descripcion = "" + datos.getValue(k, 2);
					// The new instance only serves to call addQuantity, which merges the quantity
					// into the line with the same code and description or appends a new line.
					// Repeated products across documents therefore add up in one row.
					new DeliveryLine().addQuantity(lineas, codigo, descripcion, cantidad);
				}
				// The driver is read from the first row only, since all rows come from the same
				// FacturaV. A document with no matching lines adds no driver.
				Util.addIfAbsent(idsChofer, datos.getInt(0, 3));
			}
		}

		// Escribimos las líneas en la planilla
		for (int idx = 0; idx < lineas.size(); idx++) {
			DeliveryLine linea = (DeliveryLine) lineas.get(idx);
			tabla.addRow(new Object[] { linea.code, linea.description, linea.total(), linea.formatQuantities() });
		}

		// Ponemos el nombre del chofer si no hay más de uno
		if (idsChofer.size() == 1 && ((Integer) idsChofer.get(0)).intValue() != 1) {
			String chofer = EmpleadoDao.queryNombre(db, (Integer) idsChofer.get(0));
			tabla.addNote("Chofer: " + chofer);
		}
		// Sums the Cantidad column, that is, the grand total of all products delivered.
		tabla.addParam("Cantidad Productos", tabla.columnTotalDecimal(2));

		tabla.setHeaders(new String[] { "Código", "Descripción", "Cantidad", "Detalle" });
		tabla.setNumericColumns(new int[] { 2 });

		return tabla;
	}
}
