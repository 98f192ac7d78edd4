/*
 * Lists received dispatch guides (GuiaC) with their supplier, filtered by branch, supplier,
 * period, modality and pending billing, then rewrites each row for display. For sale guides it
 * looks up through FaGuiC the purchase documents that bill the guide. It replaces the amount
 * column with those documents or a billing status, while transfer guides get fixed marks. One
 * Statement serves every row of the loop and is closed after it.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.PurchaseGuide;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class ReceivedDispatchGuideReport {

  public static DataTable buildReceivedDispatchGuideReport(DbSession ses, int header, int idprov, DateRange range, boolean soloventa, boolean soloTraslado, boolean pendientes, int idsuc) throws Exception {
    DataTable tablaguias = new DataTable("LISTADO DE GUÍAS DE DESPACHO RECIBIDAS");

    String sql = "";


    sql = "SELECT a.Tipo, a.IdProveedor, a.FechaEmision, a.Numero, a.Modalidad, b.Nombre, b.Rut, a.Monto, " +
        "a.Facturada " +
        "FROM GuiaC a, Proveedor b " +
        "WHERE a.idProveedor=b.Id ";


    if (idsuc != -1) {
      sql += "AND a.idSucursal=" + idsuc + " ";
      tablaguias.addFilter("Sucursal", SucursalDao.loadNombreSucursal(ses, idsuc));
    }

    if (idprov != -1) {
      sql += "AND a.idProveedor=" + idprov + " ";
      tablaguias.addFilter("Proveedor", ProveedorDao.queryNombre(ses, idprov));
    }

    if (range != null) {
      sql += "AND a.FechaEmision>='" + DateFormatter.format(range.start) + "' ";
      sql += "AND a.FechaEmision<='" + DateFormatter.format(range.end) + "' ";
      tablaguias.addFilter("Período", range + "");
    }

    // soloventa wins when both it and soloTraslado are set; pendientes adds its own sale-modality
    // condition on top.
    if (soloventa) {
      sql += "AND a.Modalidad=" + PurchaseGuide.MODALIDAD_VENTA + " ";
      tablaguias.addFilter("Tipo", "por Venta");
    } else if (soloTraslado) {
      sql += "AND a.Modalidad<>" + PurchaseGuide.MODALIDAD_VENTA + " ";
      tablaguias.addFilter("Tipo", "por Traslado");
    }

    if (pendientes) {
      sql += "AND a.Modalidad=" + PurchaseGuide.MODALIDAD_VENTA + " AND a.Facturada=0 ";
      tablaguias.addFilter("Filtro", "Facturación pendiente");
    }


    // A header outside 0 to 2 leaves the query unsorted.
    if (header == 0)
      sql += "ORDER BY a.FechaEmision, b.Nombre ";
    else if (header == 1)
      sql += "ORDER BY b.Nombre, a.Tipo, a.Numero ";
    else if (header == 2)
      sql += "ORDER BY b.Rut, a.Tipo, a.Numero";

    tablaguias.load(ses, sql);
    // Once IdProveedor is a key column, the indices are: 0 type, 1 date, 2 number, 3 modality, 4
    // name, 5 RUT, 6 amount, 7 Facturada. The loop below relies on this layout.
    tablaguias.setKeyColumn(1, "IdProveedor");
    tablaguias.setGroupColumn(0, "Tipo");
    // agregar los documentos de compra que facturan esta guía
    Statement st = DbHelper.createStatement(ses);
    ResultSet rs;
    int itra;
    for (itra = 0; itra < tablaguias.rowCount(); itra++) {
      // The numeric type is read before column 0 is overwritten with its abbreviation, because the
      // FaGuiC query below needs the code.
      int tpoGuia = (Integer) tablaguias.getValue(itra, "Tipo");
      tablaguias.setValue(itra, 0, (Object) DocumentType.getAbbreviation(tpoGuia));
      if ((Integer) tablaguias.getValue(itra, 3) != PurchaseGuide.MODALIDAD_VENTA)  // traslado
      {
        tablaguias.setValue(itra, 3, (Object) "TRA");
        tablaguias.setValue(itra, 6, (Object) "n/a");
        continue;
      }

      tablaguias.setValue(itra, 3, (Object) "COM");
      int facturada = (Integer) tablaguias.getValue(itra, 7);
      int idProveedor = (Integer) tablaguias.getValue(itra, "IdProveedor");
      int nGuia = (Integer) tablaguias.getValue(itra, 2);
      // Finds the purchase documents linked to this guide by its number, type and supplier.
      rs = st.executeQuery("SELECT IdDocC FROM FaGuiC " +
          "WHERE NDocG=" + nGuia + " " +
          "AND TipoDocG=" + tpoGuia + " " +
          "AND IdProveedorG=" + idProveedor);
      Vector docs = new Vector();
      while (rs.next())
        docs.add(DteImporter.queryPurchaseDocument(ses, rs.getInt("IdDocC")));
      // Column 6 loses its amount and takes the billing text. With no linked documents it turns
      // the Facturada flag into a status. Otherwise it holds a list such as "X 10, Y 12", prefixed
      // with (*) when the flag is not 1 even though documents exist.
      if (docs.size() == 0) {
        if (facturada == 1)
          tablaguias.setValue(itra, 6, (Object) "facturada, s/n");
        else
          tablaguias.setValue(itra, 6, (Object) "por facturar");
      } else {
        String save = "";
        for (Object doc : docs) {
          DocumentRef dcc = (DocumentRef) doc;
          save = save + DocumentType.getAbbreviation(dcc.tipo) + " " + dcc.numero + ", ";
        }
        // Drops the final ", "; docs is non-empty here, so the string holds at least one entry.
        save = save.substring(0, save.length() - 2);
        if (facturada == 1)
          tablaguias.setValue(itra, 6, (Object) save);
        else
          tablaguias.setValue(itra, 6, (Object) ("(*)" + save));
      }
    }
    st.close();
    // Facturada was only needed inside the loop and is kept out of view, leaving the seven headed
    // columns.
    tablaguias.hideColumn(7);

    tablaguias.setHeaders(new String[]{"Doc.", "Fecha", "Número", " ", "Proveedor", "RUT", "Facturación"});
    tablaguias.addLookup(4, "Proveedor.nombre", "idProveedor");
    return tablaguias;
  }
}
