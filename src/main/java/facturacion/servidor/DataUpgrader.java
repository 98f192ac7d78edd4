/*
 * Runs a one-time data migration over the billing database in five phases, all on one DbSession.
 * runUpgrade gives each phase its own transaction: begin, run the phase method, commit, then show
 * a progress message on the given frame. Most steps read keys with a query and then issue one
 * UPDATE or INSERT per row, building the SQL text by concatenation and quoting string values
 * through sqlText. The phases cover settings rows, permission grants, fechaRegistro dates, folio
 * counters, warehouse settings and allocation rows per branch, prices that domain objects
 * recompute after loading, and links between invoice lines and sales note lines. Phase order
 * matters: phase 4 copies into the normal price columns the adjusted boleta prices that phase 3
 * writes into DetalleBV. DocumentType.upgrading is set before the first phase and cleared in a
 * finally block.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JFrame;

import facturacion.ent.Boleta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.SalesNote;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;
import reutil.UtilI;

/**
 * Holds no state of its own. Every method is static and works only through the DbSession passed
 * in, apart from setting and clearing DocumentType.upgrading.
 */
public class DataUpgrader {
  /**
   * Doubles every single quote so a text value can sit between single quotes in the SQL built
   * below; for example O'Brien becomes O''Brien. A null argument returns null.
   */
  private static String sqlText(String v) {
    return v == null ? null : v.replace("'", "''");
  }

  /**
   * Runs the phases strictly in this order, committing after each one before its message is shown.
   * An exception from a phase or from a transaction call is converted through
   * DbHelper.toAppException with the session. Phases committed before the failure stay committed,
   * so a failure in phase 4 leaves phases 1 to 3 applied.
   */
  public static void runUpgrade(JFrame parent, DbSession session) throws AppException {
    // The flag is set before any transaction begins, and the finally block clears it on success
    // and on failure alike.
    try { DocumentType.upgrading = true;
      DbHelper.beginTx(session); applyCoreFixes(session); DbHelper.commitTx(session);
      UtilI.showMessage(parent, "Parte 1 OK");
      DbHelper.beginTx(session); fixPermissionsAndDates(session); DbHelper.commitTx(session);
      UtilI.showMessage(parent, "Parte 2 OK");
      DbHelper.beginTx(session); updateSalesDocuments(session); DbHelper.commitTx(session);
      UtilI.showMessage(parent, "Parte 3 OK");
      // This phase must follow phase 3 because it copies the adjusted prices that phase 3 writes
      // into DetalleBV.
      DbHelper.beginTx(session); recalculateDocumentTotals(session); DbHelper.commitTx(session);
      UtilI.showMessage(parent, "Parte 4 OK");
      DbHelper.beginTx(session); applyFinalSettings(session); DbHelper.commitTx(session);
      UtilI.showMessage(parent, "Listo!");
    } catch (Exception e) { throw DbHelper.toAppException(session, e); }
    finally { DocumentType.upgrading = false; }
  }

  /**
   * First phase. It resets credit settings, moves voided sales documents to branch 1, creates and
   * revises folio rows per branch, and sets each branch's idBodegaDev. It then reloads purchase
   * and sales notes, purchase invoices and BoletaHC so their services can insert rows from
   * recomputed data. It also resynchronises permission 505, flags dimension-priced quotation
   * lines, and writes back adjusted prices of NotaCC and NotaDC lines.
   */
  static void applyCoreFixes(DbSession s) throws SQLException, AppException {
    // id>1 excludes client 1. Every other client gets the same limit that the next line stores as
    // creditoPorDefecto.
    DbHelper.execute(s, "UPDATE Cliente SET credito=50000000 WHERE id>1");
    // There is no WHERE clause, so every Valores row receives these three settings.
    DbHelper.execute(s, "UPDATE Valores SET cuandoMostrarDetalleCredito=0, creditoPorDefecto=50000000, chequesCarteraSonDeudaCredito=0");
    // Only products with at least one ImagenProducto row are touched; products without images keep
    // whatever tieneImagen already held.
    DbHelper.execute(s, "UPDATE Producto SET tieneImagen=1 WHERE id IN (SELECT idProducto FROM ImagenProducto)");
    // The test <=1 also catches zero and negative adjusted prices, so lines at 0.50, 0 or -3 all
    // get pni=1.
    DbHelper.execute(s, "UPDATE DetalleGC SET pni=1 WHERE precioNEXAjustado<=1");
    // The static PriceList.quienMandaInicial is pasted into the SQL in its string form and applied
    // to every price list.
    DbHelper.execute(s, "UPDATE ListaPrecios SET quienMandaInicial=" + PriceList.quienMandaInicial);
    // Voided documents in all five sales tables move to branch 1; documents that are not voided
    // keep their branch.
    DbHelper.execute(s, "UPDATE FacturaV SET idSucursal=1 WHERE anulada=1");
    DbHelper.execute(s, "UPDATE GuiaV SET idSucursal=1 WHERE anulada=1");
    DbHelper.execute(s, "UPDATE BoletaV SET idSucursal=1 WHERE anulada=1");
    DbHelper.execute(s, "UPDATE NotaCV SET idSucursal=1 WHERE anulada=1");
    DbHelper.execute(s, "UPDATE NotaDV SET idSucursal=1 WHERE anulada=1");

    // Branch 1 is left out here, so insertBranchFolioRows runs once for each of the other
    // branches.
    DataTable rs = DbHelper.query(s, "SELECT id FROM Sucursal WHERE id<>1");
    for (int i = 0; i < rs.rowCount(); i++) FolioManager.insertBranchFolioRows(s, rs.getInt(i,0));

    // This query includes branch 1 and runs after the insertion loop. Every branch, including ones
    // that just got folio rows, is revised for all fourteen document types, always with 0 as the
    // last argument.
    rs = DbHelper.query(s, "SELECT id FROM Sucursal");
    for (int i = 0; i < rs.rowCount(); i++) {
      int idSucursal = rs.getInt(i,0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoFactura,    idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoBoleta,     idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoNotaVenta,  idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoOrdenCompra,idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoCotizacion, idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoValeEntrada,idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoGuia,       idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoValeSalida, idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoNotaCredito,idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoValeTraspaso,idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoNotaDebito, idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoValeAjuste, idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoRecepcion,  idSucursal, 0);
      FolioManager.reviseLastFolio(s, DocumentType.tipoSalidaCaja, idSucursal, 0);
    }

    // Each branch's idBodegaDev becomes its own idBodega.
    rs = DbHelper.query(s, "SELECT id, idBodega FROM Sucursal");
    for (int i = 0; i < rs.rowCount(); i++) {
      int id = rs.getInt(i,0), idBodega = rs.getInt(i,1);
      // When idBodega is 0 or negative, the id of the warehouse that cargarBodegaSucursal returns
      // for -1 is used. For example, branch 3 with idBodega 0 and a returned id of 5 ends with
      // idBodegaDev=5.
      if (idBodega<=0) idBodega = BodegaService.cargarBodegaSucursal(s, -1).id;
      DbHelper.execute(s, "UPDATE Sucursal SET idBodegaDev=" + idBodega + " WHERE id=" + id);
    }

    // Each NotaCV that is not voided is loaded, given its own idSucursal again through
    // setSucursal, and has its totals recomputed. Only then does the manager insert its rows, so
    // that insert works from the recomputed document.
    rs = DbHelper.query(s, "SELECT numero, tipo FROM NotaCV WHERE anulada=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = CreditNoteManager.loadNote(s, rs.getInt(i,0), rs.getInt(i,1));
      d.setSucursal(d.idSucursal); d.calcularTotales();
      CreditNoteManager.insertCostCenterAllocations(s, d);
    }

    // The same load, setSucursal, recompute and insert sequence runs for NotaDV rows that are not
    // voided, through DebitNoteService.
    rs = DbHelper.query(s, "SELECT numero, tipo FROM NotaDV WHERE anulada=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = DebitNoteService.loadNote(s, rs.getInt(i,0), rs.getInt(i,1));
      d.setSucursal(d.idSucursal); d.calcularTotales();
      DebitNoteService.insertDetailAllocations(s, d);
    }

    // There is no anulada filter, so every FacturaC row is processed. Each document is addressed
    // by number, type and supplier.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor FROM FacturaC");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = PurchaseInvoiceService.loadInvoiceWithDetails(s,
          rs.getInt(i,0), rs.getInt(i,1), rs.getInt(i,2));
      d.setSucursal(d.idSucursal); d.calcularTotales();
      PurchaseInvoiceService.insertCostCenterAssignments(s, d);
    }

    // The same sequence runs for every NotaCC row, keyed by number, type and supplier.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor FROM NotaCC");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = CreditNoteService.loadCreditNoteWithDetails(s,
          rs.getInt(i,0), rs.getInt(i,1), rs.getInt(i,2));
      d.setSucursal(d.idSucursal); d.calcularTotales();
      CreditNoteService.insertCostCenterAllocations(s, d);
    }

    // The same sequence runs for every NotaDC row, through DebitNoteDao.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor FROM NotaDC");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = DebitNoteDao.loadWithDetails(s,
          rs.getInt(i,0), rs.getInt(i,1), rs.getInt(i,2));
      d.setSucursal(d.idSucursal); d.calcularTotales();
      DebitNoteDao.insertChildRows(s, d);
    }

    // BoletaHC takes its cost center from the header column.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor, idCentroCosto FROM BoletaHC");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0), t = rs.getInt(i,1), prov = rs.getInt(i,2), cc = rs.getInt(i,3);
      Boleta b = BoletaHcService.loadWithDetails(s, n, t, prov);
      // The center is set before recalcularAsignaciones, so the recalculated allocations are built
      // with the header's center, and insertAsignaciones stores those.
      b.setIdCentroCosto(cc); b.recalcularAsignaciones();
      BoletaHcService.insertAsignaciones(s, b);
    }

    // Sync permiso 505 with 504/518
    DbHelper.execute(s, "DELETE FROM AsignacionPermiso WHERE idPermiso=505");
    // DISTINCT yields one row per user even when the user holds both 504 and 518. Together with
    // the delete just above, every such user ends with exactly one 505 row, and users holding
    // neither permission lose 505.
    rs = DbHelper.query(s, "SELECT DISTINCT idUsuario FROM AsignacionPermiso WHERE (idPermiso=504 OR idPermiso=518)");
    for (int i = 0; i < rs.rowCount(); i++) {
      // Concatenating with an empty string turns the value into text whatever its column type; a
      // null would become the text null.
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('" + sqlText(u) + "', 505)");
    }

    // Flags subsections whose tipoFormato is either of the two dimension formats defined in
    // DetalleDocumento.
    DbHelper.execute(s, "UPDATE SubSeccionCot SET precioXDimension=1 WHERE tipoFormato=" + DetalleDocumento.formatoDimensionB + " OR tipoFormato=" + DetalleDocumento.formatoDimensionA);
    // This must run after the subsection update so it sees the new flags. The key joins document,
    // section and subsection with asterisks: document 12, section 3, subsection 1 gives 12*3*1.
    // The separator keeps 1*23*1 apart from 12*3*1.
    DbHelper.execute(s, "UPDATE DetalleCot SET precioXDimension=1 WHERE nDoc||'*'||nSeccion||'*'||nSubseccion IN (SELECT nDoc||'*'||nSeccion||'*'||nSubSeccion FROM SubSeccionCot WHERE precioXDimension=1)");

    // Every NotaCC is processed in type and then number order. Each line's four adjusted price
    // fields are written back to DetalleNCC, matched on document number, type, supplier and item
    // number.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor FROM NotaCC ORDER BY tipo, numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      // The Integer casts require DataTable to return these columns as Integer objects. The first
      // is unboxed explicitly and the other two by auto-unboxing.
      TaxDocument d = CreditNoteService.loadCreditNoteWithDetails(s, ((Integer)rs.getObject(i,0)).intValue(), (Integer)rs.getObject(i,1), (Integer)rs.getObject(i,2));
      // Details are loaded explicitly after the load call, and the adjusted values read from them
      // afterwards are what gets stored.
      d.cargarDetalles();
      for (int j = 0; j < d.detalles.size(); j++) {
        DetalleDocumento det = (DetalleDocumento) d.detalles.get(j);
        DbHelper.execute(s, "UPDATE DetalleNCC SET precioNEXAjustado=" + det.precioNEXAjustado
            + ", precioBrutoAjustado=" + det.precioBrutoAjustado + " "
            + ", precioTotalNEXAjustado=" + det.precioTotalNEXAjustado + " "
            + ", precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado
            + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem);
      }
    }

    // The same write-back runs for every NotaDC, into DetalleNDC.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor FROM NotaDC ORDER BY tipo, numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      TaxDocument d = DebitNoteDao.loadWithDetails(s, ((Integer)rs.getObject(i,0)).intValue(), (Integer)rs.getObject(i,1), (Integer)rs.getObject(i,2));
      d.cargarDetalles();
      for (int j = 0; j < d.detalles.size(); j++) {
        DetalleDocumento det = (DetalleDocumento) d.detalles.get(j);
        DbHelper.execute(s, "UPDATE DetalleNDC SET precioNEXAjustado=" + det.precioNEXAjustado
            + ", precioBrutoAjustado=" + det.precioBrutoAjustado + " "
            + ", precioTotalNEXAjustado=" + det.precioTotalNEXAjustado + " "
            + ", precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado
            + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem);
      }
    }
  }

  /**
   * Second phase. It grants permissions derived from existing ones and refreshes adjusted prices
   * on guides listed in FaGuiC. It copies emission dates into fechaRegistro, refreshes purchase
   * data per product, counts voucher items, and fills price list columns and print settings.
   */
  static void fixPermissionsAndDates(DbSession s) throws SQLException, AppException {
    // Grant 2002/2003 to active users holding 2000/2001
    DataTable rs = DbHelper.query(s, "SELECT nick FROM Usuario WHERE nick IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=2000) AND inactivo=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (2002, '" + sqlText(u) + "')");
    }
    rs = DbHelper.query(s, "SELECT nick FROM Usuario WHERE nick IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=2001) AND inactivo=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (2003, '" + sqlText(u) + "')");
    }

    // Grant 794 to active users lacking it
    rs = DbHelper.query(s, "SELECT nick FROM Usuario WHERE nick NOT IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=794) AND inactivo=0");
    // The NOT IN subquery selects only active users without a 794 row, so running this block again
    // adds no second 794 row. The 424 and 425 blocks work the same way.
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (794, '" + sqlText(u) + "')");
    }

    // Grant 424 to active users lacking it
    rs = DbHelper.query(s, "SELECT nick FROM Usuario WHERE nick NOT IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=424) AND inactivo=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (424, '" + sqlText(u) + "')");
    }

    // Grant 425 to active users lacking it
    rs = DbHelper.query(s, "SELECT nick FROM Usuario WHERE nick NOT IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=425) AND inactivo=0");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (425, '" + sqlText(u) + "')");
    }

    // Each FaGuiC row names a guide by number, type and supplier. actualizarPreciosAjustados runs
    // once per row, so a guide listed in several rows is processed that many times.
    rs = DbHelper.query(s, "SELECT nDocG, tipoDocG, idProveedorG FROM FaGuiC");
    for (int i = 0; i < rs.rowCount(); i++)
      GuiaDespachoDao.actualizarPreciosAjustados(s, rs.getInt(i,0), rs.getInt(i,1), rs.getInt(i,2));

    // BoletaHC fechaRegistro = fechaEmision
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor, fechaEmision FROM BoletaHC");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0), t = rs.getInt(i,1), prov = rs.getInt(i,2);
      DateValue d = rs.getDate(i,3);
      // BoletaHC rows are matched on number, type and supplier. The date goes in as a quoted
      // string from DateValue.toSqlString.
      DbHelper.execute(s, "UPDATE BoletaHC SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n + " AND tipo=" + t + " AND idProveedor=" + prov);
    }

    // Cotizacion fechaRegistro = fechaEmision
    rs = DbHelper.query(s, "SELECT numero, fechaEmision FROM Cotizacion");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0); DateValue d = rs.getDate(i,1);
      // Quotations are matched on numero alone.
      DbHelper.execute(s, "UPDATE Cotizacion SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n);
    }

    // NotaVenta fechaRegistro = fechaEmision
    rs = DbHelper.query(s, "SELECT numero, fechaEmision FROM NotaVenta");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0); DateValue d = rs.getDate(i,1);
      DbHelper.execute(s, "UPDATE NotaVenta SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n);
    }

    // Only products with a positive id and tipo 0 or 4 are refreshed, in ascending id order.
    rs = DbHelper.query(s, "SELECT id FROM Producto WHERE id>0 AND (tipo=0 OR tipo=4) ORDER BY id");
    for (int i = 0; i < rs.rowCount(); i++) ProductoDao.updateLastPurchase(s, rs.getInt(i,0));

    // Vale nItems
    rs = DbHelper.query(s, "SELECT numero FROM ValeEntrada ORDER BY numero");
    // nItems is the number of detail rows carrying that nDoc. A voucher with three DetalleVE rows
    // gets nItems=3, and one with none gets 0.
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0);
      DataTable q = DbHelper.query(s, "SELECT nDoc FROM DetalleVE WHERE nDoc=" + n);
      DbHelper.execute(s, "UPDATE ValeEntrada SET nItems=" + q.rowCount() + " WHERE numero=" + n);
    }
    // Exit vouchers are counted the same way, and so are the transfer and adjustment vouchers
    // below, each against its own detail table.
    rs = DbHelper.query(s, "SELECT numero FROM ValeSalida ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0);
      DataTable q = DbHelper.query(s, "SELECT nDoc FROM DetalleVS WHERE nDoc=" + n);
      DbHelper.execute(s, "UPDATE ValeSalida SET nItems=" + q.rowCount() + " WHERE numero=" + n);
    }
    rs = DbHelper.query(s, "SELECT numero FROM ValeTraspaso ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0);
      DataTable q = DbHelper.query(s, "SELECT nDoc FROM DetalleVT WHERE nDoc=" + n);
      DbHelper.execute(s, "UPDATE ValeTraspaso SET nItems=" + q.rowCount() + " WHERE numero=" + n);
    }
    rs = DbHelper.query(s, "SELECT numero FROM ValeAjuste ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0);
      DataTable q = DbHelper.query(s, "SELECT nDoc FROM DetalleVA WHERE nDoc=" + n);
      DbHelper.execute(s, "UPDATE ValeAjuste SET nItems=" + q.rowCount() + " WHERE numero=" + n);
    }

    // Copy idPondPXC from Producto to DetalleLP
    rs = DbHelper.query(s, "SELECT id, idPondPXC FROM Producto");
    // A product's idPondPXC overwrites the column on all of its DetalleLP rows across every price
    // list. Products with no DetalleLP rows change nothing.
    for (int i = 0; i < rs.rowCount(); i++) {
      int id = rs.getInt(i,0), idMaestro = rs.getInt(i,1);
      DbHelper.execute(s, "UPDATE DetalleLP SET idPondPXC=" + idMaestro + " WHERE idProducto=" + id);
    }

    // Final prices start as the list's base prices
    rs = DbHelper.query(s, "SELECT idListaPrecios, idProducto, precioNEX, precioBruto FROM DetalleLP");
    // Each row is rewritten by its own product and price list key, with the BigDecimal values in
    // their string form. Afterwards precioNEXFinal equals precioNEX and precioBrutoFinal equals
    // precioBruto on every row.
    for (int i = 0; i < rs.rowCount(); i++) {
      int idLp = rs.getInt(i,0), idProducto = rs.getInt(i,1);
      BigDecimal nex = rs.getDecimal(i,2), bruto = rs.getDecimal(i,3);
      DbHelper.execute(s, "UPDATE DetalleLP SET precioNEXFinal=" + nex + ", precioBrutoFinal=" + bruto
          + " WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLp);
    }

    // Permiso 532 for users with 530
    rs = DbHelper.query(s, "SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=530");
    // Each row assigning 530 yields one 532 insert for that user.
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (532, '" + sqlText(u) + "')");
    }

    // Detail font size becomes 8 on every row of these four print layout tables.
    DbHelper.execute(s, "UPDATE PosisImpOC SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpCot SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpNV SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpSC SET porteLetraDetalles=8");
  }

  /**
   * Third phase. It writes recomputed adjusted prices of sales notes and boletas that are not
   * voided back to their detail tables. It also sets two default account types in Valores and
   * copies emission dates into fechaRegistro for boletas, invoices and guides.
   */
  static void updateSalesDocuments(DbSession s) throws SQLException, AppException {
    DataTable rs = DbHelper.query(s, "SELECT numero, tipo FROM NotaVenta WHERE anulada=0 ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      // SalesNote exposes its lines as details rather than detalles. Lines go back to DetalleNV
      // keyed by number, type and item, with no supplier column.
      SalesNote nv = SalesNoteService.load(s, ((Integer)rs.getObject(i,0)).intValue(), ((Integer)rs.getObject(i,1)).intValue());
      nv.cargarDetalles();
      for (int j = 0; j < nv.details.size(); j++) {
        DetalleDocumento det = (DetalleDocumento) nv.details.get(j);
        DbHelper.execute(s, "UPDATE DetalleNV SET precioNEXAjustado=" + det.precioNEXAjustado
            + ", precioBrutoAjustado=" + det.precioBrutoAjustado + " "
            + ", precioTotalNEXAjustado=" + det.precioTotalNEXAjustado + " "
            + ", precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado
            + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND nItem=" + det.nItem);
      }
    }

    // Boleta lines go back to DetalleBV the same way. Phase 4 later copies these adjusted values
    // into the normal price columns.
    rs = DbHelper.query(s, "SELECT numero, tipo FROM BoletaV WHERE anulada=0 ORDER BY tipo, numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = ((Integer)rs.getObject(i,0)).intValue(), t = ((Integer)rs.getObject(i,1)).intValue();
      TaxDocument b = BoletaService.loadBoletaDetail(s, n, t);
      b.cargarDetalles();
      for (int j = 0; j < b.detalles.size(); j++) {
        DetalleDocumento det = (DetalleDocumento) b.detalles.get(j);
        DbHelper.execute(s, "UPDATE DetalleBV SET precioNEXAjustado=" + det.precioNEXAjustado
            + ", precioBrutoAjustado=" + det.precioBrutoAjustado + " "
            + ", precioTotalNEXAjustado=" + det.precioTotalNEXAjustado + " "
            + ", precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado
            + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND nItem=" + det.nItem);
      }
    }

    DbHelper.execute(s, "UPDATE Valores SET tipoCuentaPagosEFPorDefecto=1");
    DbHelper.execute(s, "UPDATE Valores SET tipoCuentaGastosPorDefecto=2");

    // There is no anulada filter, so voided boletas, invoices and guides get fechaRegistro too.
    rs = DbHelper.query(s, "SELECT numero, tipo, fechaEmision FROM BoletaV");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0), t = rs.getInt(i,1); DateValue d = rs.getDate(i,2);
      DbHelper.execute(s, "UPDATE BoletaV SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n + " AND tipo=" + t);
    }
    rs = DbHelper.query(s, "SELECT numero, tipo, fechaEmision FROM FacturaV");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0), t = rs.getInt(i,1); DateValue d = rs.getDate(i,2);
      DbHelper.execute(s, "UPDATE FacturaV SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n + " AND tipo=" + t);
    }
    rs = DbHelper.query(s, "SELECT numero, tipo, fechaEmision FROM GuiaV");
    for (int i = 0; i < rs.rowCount(); i++) {
      int n = rs.getInt(i,0), t = rs.getInt(i,1); DateValue d = rs.getDate(i,2);
      DbHelper.execute(s, "UPDATE GuiaV SET fechaRegistro='" + d.toSqlString() + "' WHERE numero=" + n + " AND tipo=" + t);
    }
  }

  /**
   * Fourth phase. It sets minimum totals on NotaCV and NotaDV lines and fills normalised
   * descriptions on sales note lines. It then rebuilds invoice-to-sales-note line links, inserts
   * missing BoletaHC allocation rows, and derives the normal price and amount columns of invoices
   * and boletas.
   */
  static void recalculateDocumentTotals(DbSession s) throws SQLException, AppException {
    // Only lines with a non-zero cantidadInf get precioTotalMin set to their precioTotal; the
    // others keep their value.
    DataTable rs = DbHelper.query(s, "SELECT nDoc, tipoDoc, nItem, precioTotal FROM DetalleNCV WHERE cantidadInf<>0 ORDER BY nDoc, tipoDoc, nItem");
    for (int i = 0; i < rs.rowCount(); i++) {
      int nDoc = rs.getInt(i,0), tipo = rs.getInt(i,1), nItem = rs.getInt(i,2);
      BigDecimal precioT = rs.getDecimal(i,3);
      DbHelper.execute(s, "UPDATE DetalleNCV SET precioTotalMin=" + precioT + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND nItem=" + nItem);
    }

    rs = DbHelper.query(s, "SELECT nDoc, tipoDoc, nItem, precioTotal FROM DetalleNDV WHERE cantidadInf<>0 ORDER BY nDoc, tipoDoc, nItem");
    for (int i = 0; i < rs.rowCount(); i++) {
      int nDoc = rs.getInt(i,0), tipo = rs.getInt(i,1), nItem = rs.getInt(i,2);
      BigDecimal precioT = rs.getDecimal(i,3);
      DbHelper.execute(s, "UPDATE DetalleNDV SET precioTotalMin=" + precioT + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND nItem=" + nItem);
    }

    // Every sales note line gets descripcionNorm from Util.normalize, quoted through sqlText. A
    // null description reaches normalize as the text null.
    rs = DbHelper.query(s, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNV ORDER BY nDoc, tipoDoc, nItem");
    for (int i = 0; i < rs.rowCount(); i++) {
      int nDoc = rs.getInt(i,0), tipo = rs.getInt(i,1), nItem = rs.getInt(i,2);
      String desc = "" + rs.getObject(i,3);
      DbHelper.execute(s, "UPDATE DetalleNV SET descripcionNorm='" + sqlText(Util.normalize(desc)) + "' WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND nItem=" + nItem);
    }

    // Clears cantidadFBG on every sales note line before the matching loop, so each line's full
    // cantidad counts as pending there.
    DbHelper.execute(s, "UPDATE DetalleNV SET cantidadFBG=0");

    // Only invoices whose idDoc appears in DocRelV are matched, and only their lines with tipo 0
    // or 4.
    DataTable sq = DbHelper.query(s, "SELECT numero, tipo, idDoc FROM FacturaV WHERE idDoc IN (SELECT idDoc FROM DocRelV)");
    for (int i = 0; i < sq.rowCount(); i++) {
      long n = sq.getLong(i,0); int t = sq.getInt(i,1), idDoc = sq.getInt(i,2);
      DataTable det = DbHelper.query(s, "SELECT nItem, cantidad, idProducto, descripcion FROM DetalleFV WHERE nDoc=" + n + " AND tipoDoc=" + t + " AND (tipo=0 OR tipo=4) ORDER BY nItem");
      for (int j = 0; j < det.rowCount(); j++) {
        int nItem = det.getInt(j,0);
        BigDecimal cant = det.getDecimal(j,1);
        int idProd = det.getInt(j,2);
        String desc = "" + det.getObject(j,3);

        // Candidates are tipo 0 or 4 lines of sales notes related to this invoice's idDoc through
        // DocRelV, with cantidad above cantidadFBG. They must have either a positive product id
        // equal to the invoice line's, or product id 0 and the same description. Lines already
        // paired with this invoice line in CuadreNVV are left out through the asterisk key. The
        // order by note number, type and item decides which lines fill first.
        DataTable candidates = DbHelper.query(s,
            "SELECT b.numero, b.tipo, c.nItem, c.cantidad, c.cantidadFBG FROM DocRelV a, NotaVenta b, DetalleNV c "
            + "WHERE a.idDocRel=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND (c.tipo=0 OR c.tipo=4) AND c.cantidad>c.cantidadFBG "
            + "AND ((c.idProducto>0 AND c.idProducto=" + idProd + ") OR (c.idProducto=0 AND c.descripcion='" + desc.replace("'", "''") + "')) "
            + "AND a.idDoc=" + idDoc + " AND b.numero||'*'||b.tipo||'*'||c.nItem NOT IN "
            + "(SELECT nDoc||'*'||tipoDoc||'*'||nItem FROM CuadreNVV WHERE nDocF=" + n + " AND tipoDocF=" + t + " AND nItemF=" + nItem + ") "
            + "ORDER BY b.numero, b.tipo, c.nItem");

        // Spread the invoiced quantity over the pending sales note lines
        BigDecimal rem = cant;
        // Candidates fill in query order. A candidate holding at least the remaining amount takes
        // all of it and the loop stops; otherwise it takes its whole pending amount. An invoice
        // line of 10 units against pending 4 then 8 links 4, leaves 6, and links 6 to the second
        // line. If candidates run out first, the rest stays unlinked.
        for (int k = 0; k < candidates.rowCount(); k++) {
          long nNV = candidates.getLong(k,0);
          int tNV = candidates.getInt(k,1);
          int iNV = candidates.getInt(k,2);
          // Pending is cantidad minus cantidadFBG, which the query guarantees is positive for
          // every candidate at the time it runs.
          BigDecimal avail = candidates.getDecimal(k,3).subtract(candidates.getDecimal(k,4));
          if (avail.compareTo(rem) >= 0) {
            SalesNoteService.linkFromSaleDocument(s, new DetalleRef(n, t, nItem), new DetalleRef(nNV, tNV, iNV), rem, idProd, idDoc);
            rem = BigDecimal.ZERO; break;
          }
          SalesNoteService.linkFromSaleDocument(s, new DetalleRef(n, t, nItem), new DetalleRef(nNV, tNV, iNV), avail, idProd, idDoc);
          rem = rem.subtract(avail);
        }
      }
    }

    // Only BoletaHC rows without an AsigCCDetBHC row are handled. Both sides build the key the
    // same way: number and type joined directly, then an asterisk and the supplier. Number 15,
    // type 2 and supplier 7 give 152*7.
    rs = DbHelper.query(s, "SELECT numero, tipo, idProveedor, idCentroCosto FROM BoletaHC WHERE numero||tipo||'*'||idProveedor NOT IN (SELECT nDoc||tipoDoc||'*'||idProveedor FROM AsigCCDetBHC)");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1), prov = rs.getInt(i,2), cc = rs.getInt(i,3);
      Boleta b = BoletaHcService.loadWithDetails(s, n, t, prov);
      b.setIdCentroCosto(cc); b.recalcularAsignaciones();
      BoletaHcService.insertAsignaciones(s, b);
    }

    // The header update is the same in both branches: montoNEXNormal takes neto+exento and
    // montoBrutoNormal takes monto. montosBrutos decides the generic columns: at 1,
    // precioAjustado, precioNormal and precioTotalNormal copy the gross adjusted values, and any
    // other value copies the net ones. The NEX and Bruto normal columns copy their matching
    // adjusted columns either way.
    rs = DbHelper.query(s, "SELECT numero, tipo, montosBrutos, neto+exento, monto FROM FacturaV ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1), brutos = rs.getInt(i,2);
      long neto = rs.getLong(i,3), monto = rs.getLong(i,4);
      if (brutos==1) {
        DbHelper.execute(s, "UPDATE FacturaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleFV SET precioAjustado=precioBrutoAjustado, precioTotalAjustado=precioTotalBrutoAjustado, precioNormal=precioBrutoAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalBrutoAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      } else {
        DbHelper.execute(s, "UPDATE FacturaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleFV SET precioAjustado=precioNEXAjustado, precioTotalAjustado=precioTotalNEXAjustado, precioNormal=precioNEXAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalNEXAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      }
    }

    // The same derivation runs for boletas, using the DetalleBV adjusted prices that phase 3
    // wrote.
    rs = DbHelper.query(s, "SELECT numero, tipo, montosBrutos, neto+exento, monto FROM BoletaV ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1), brutos = rs.getInt(i,2);
      long neto = rs.getLong(i,3), monto = rs.getLong(i,4);
      if (brutos==1) {
        DbHelper.execute(s, "UPDATE BoletaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleBV SET precioAjustado=precioBrutoAjustado, precioTotalAjustado=precioTotalBrutoAjustado, precioNormal=precioBrutoAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalBrutoAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      } else {
        DbHelper.execute(s, "UPDATE BoletaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleBV SET precioAjustado=precioNEXAjustado, precioTotalAjustado=precioTotalNEXAjustado, precioNormal=precioNEXAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalNEXAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      }
    }
  }

  /**
   * Fifth phase. It applies settings, permission grants and print layout values, and runs the
   * normal price derivation for invoices and boletas again. It removes inventory crossings for
   * products found in DetalleVS, or in DetalleVA with a negative quantity, and sets montoSinDev on
   * invoices and boletas.
   */
  static void applyFinalSettings(DbSession s) throws SQLException, AppException {
    // Any exception from this insert is discarded, so the phase continues whether or not a
    // Gerencia row with id 0 could be added. The next two statements point every cost center at
    // idVendedor 1 and idGerencia 0.
    try { DbHelper.execute(s, "INSERT INTO Gerencia (id, nombre) VALUES (0, '* no indicada *')"); } catch (Exception ignored) {}

    DbHelper.execute(s, "UPDATE CentroCosto SET idVendedor=1");
    DbHelper.execute(s, "UPDATE CentroCosto SET idGerencia=0");

    // Each Gasto's fechaRegistro copies its fecha, and idUsuarioAg is set to ADMIN.
    DataTable rs = DbHelper.query(s, "SELECT id, fecha FROM Gasto");
    for (int i = 0; i < rs.rowCount(); i++) {
      int id = rs.getInt(i,0); DateValue d = rs.getDate(i,1);
      DbHelper.execute(s, "UPDATE Gasto SET fechaRegistro='" + d.toSqlString() + "', idUsuarioAg='ADMIN' WHERE id=" + id);
    }

    // The IS NULL test is needed because idSucursal=0 is not true for a NULL branch.
    DbHelper.execute(s, "UPDATE Cotizacion SET idSucursal=1 WHERE idSucursal=0 OR idSucursal IS NULL");
    DbHelper.execute(s, "UPDATE Valores SET pais=1");

    // DISTINCT gives one 219 insert per user holding 200, 201 or both. The next block maps 1200
    // and 1201 to 1219 the same way.
    rs = DbHelper.query(s, "SELECT DISTINCT idUsuario FROM AsignacionPermiso WHERE idPermiso=200 or idPermiso=201");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (219, '" + sqlText(u) + "')");
    }
    rs = DbHelper.query(s, "SELECT DISTINCT idUsuario FROM AsignacionPermiso WHERE idPermiso=1200 or idPermiso=1201");
    for (int i = 0; i < rs.rowCount(); i++) {
      String u = "" + rs.getObject(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (1219, '" + sqlText(u) + "')");
    }

    DbHelper.execute(s, "UPDATE ListaPrecios SET quienMandaInicial=" + PriceList.quienMandaInicial);
    DbHelper.execute(s, "UPDATE Usuario SET ejecutarMailto=1");
    DbHelper.execute(s, "UPDATE Valores SET opcionImprimirNVSinValores=1");

    // This insert has no surrounding try. Any exception here propagates to runUpgrade, and this
    // phase's commit is skipped.
    DbHelper.execute(s, "INSERT INTO AutorizaVentaSinCredito (idUsuario, idSucursal) VALUES ('ADMIN', 1)");
    DbHelper.execute(s, "UPDATE Valores SET mensajeTrasladoGuias='GUÍA NO CONSTITUYE VENTA, SÓLO TRASLADO.'");

    // ADMIN receives every permission it lacks, except those whose description starts with *EXCEP.
    // Permissions it already holds are excluded by the subquery, so this loop adds no duplicate
    // rows.
    rs = DbHelper.query(s, "SELECT id FROM Permiso WHERE descripcion NOT LIKE '*EXCEP%' AND id NOT IN (SELECT idPermiso FROM AsignacionPermiso WHERE idUsuario='ADMIN')");
    for (int i = 0; i < rs.rowCount(); i++) {
      int idPermiso = rs.getInt(i,0);
      DbHelper.execute(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + idPermiso + ", 'ADMIN')");
    }

    DbHelper.execute(s, "UPDATE PosisImpOC SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpCot SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpNV SET porteLetraDetalles=8");
    DbHelper.execute(s, "UPDATE PosisImpSC SET porteLetraDetalles=8");

    DbHelper.execute(s, "UPDATE Valores SET opFProd_poderOmitirCodigo=1, opFProd_codigoAutoIni=1");
    // Default document types come from the DocumentType constants, pasted in their string form.
    DbHelper.execute(s, "UPDATE Valores SET tipoGuiaPorDefecto=" + DocumentType.tipoGuia);
    DbHelper.execute(s, "UPDATE Valores SET tipoNotaCreditoPD=" + DocumentType.tipoNotaCredito + ", tipoNotaDebitoPD=" + DocumentType.tipoNotaDebito);

    // Nine print layout tables copy porteY into topeImpY on every row.
    DbHelper.execute(s, "UPDATE PosisImpTI SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpCot SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpNV SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpOC SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpSC SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpVA SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpVE SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpVS SET topeImpY=porteY");
    DbHelper.execute(s, "UPDATE PosisImpVT SET topeImpY=porteY");

    // Every entry voucher line and every adjustment voucher line gets the same
    // DocumentType.tipoCosto.
    DbHelper.execute(s, "UPDATE DetalleVE SET tipoCosto=" + DocumentType.tipoCosto);
    DbHelper.execute(s, "UPDATE DetalleVA SET tipoCosto=" + DocumentType.tipoCosto);

    DbHelper.execute(s, "UPDATE PosisImpOC SET mostrarCC=1");
    DbHelper.execute(s, "UPDATE PosisImpSC SET mostrarCC=1");
    DbHelper.execute(s, "UPDATE PosisImpNV SET mostrarCC=1");

    // Applies the same montosBrutos rule as recalculateDocumentTotals again, to every invoice and
    // boleta.
    rs = DbHelper.query(s, "SELECT numero, tipo, montosBrutos, neto+exento, monto FROM FacturaV ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1), brutos = rs.getInt(i,2);
      long neto = rs.getLong(i,3), monto = rs.getLong(i,4);
      if (brutos==1) {
        DbHelper.execute(s, "UPDATE FacturaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleFV SET precioAjustado=precioBrutoAjustado, precioTotalAjustado=precioTotalBrutoAjustado, precioNormal=precioBrutoAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalBrutoAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      } else {
        DbHelper.execute(s, "UPDATE FacturaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleFV SET precioAjustado=precioNEXAjustado, precioTotalAjustado=precioTotalNEXAjustado, precioNormal=precioNEXAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalNEXAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      }
    }

    rs = DbHelper.query(s, "SELECT numero, tipo, montosBrutos, neto+exento, monto FROM BoletaV ORDER BY numero");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1), brutos = rs.getInt(i,2);
      long neto = rs.getLong(i,3), monto = rs.getLong(i,4);
      if (brutos==1) {
        DbHelper.execute(s, "UPDATE BoletaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleBV SET precioAjustado=precioBrutoAjustado, precioTotalAjustado=precioTotalBrutoAjustado, precioNormal=precioBrutoAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalBrutoAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      } else {
        DbHelper.execute(s, "UPDATE BoletaV SET montoNEXNormal=" + neto + ", montoBrutoNormal=" + monto + " WHERE numero=" + n + " AND tipo=" + t);
        DbHelper.execute(s, "UPDATE DetalleBV SET precioAjustado=precioNEXAjustado, precioTotalAjustado=precioTotalNEXAjustado, precioNormal=precioNEXAjustado, precioNEXNormal=precioNEXAjustado, precioBrutoNormal=precioBrutoAjustado, precioTotalNEXNormal=precioTotalNEXAjustado, precioTotalBrutoNormal=precioTotalBrutoAjustado, precioTotalNormal=precioTotalNEXAjustado WHERE nDoc=" + n + " AND tipoDoc=" + t);
      }
    }

    DbHelper.execute(s, "UPDATE Valores SET tipoMargenInf='D'");

    // The cantidad<0 filter applies only to the DetalleVA part; every product in DetalleVS is
    // included. UNION DISTINCT merges the two lists without repeats, and each id is passed with 1
    // to removeCrossingsForProduct in ascending order.
    rs = DbHelper.query(s, "SELECT A_IDPRODUCTO FROM (SELECT DISTINCT idProducto AS A_IDPRODUCTO FROM DetalleVS UNION DISTINCT SELECT DISTINCT idProducto AS A_IDPRODUCTO FROM DetalleVA WHERE cantidad<0) ORDER BY A_IDPRODUCTO");
    for (int i = 0; i < rs.rowCount(); i++) InventoryCrossing.removeCrossingsForProduct(s, rs.getInt(i,0), 1);

    DbHelper.execute(s, "UPDATE Valores SET iniFolioOTTA=1");
    // Every invoice, voided or not, gets montoSinDev equal to monto.
    DbHelper.execute(s, "UPDATE FacturaV SET montoSinDev=monto");

    // Boletas that are not voided get montoSinDev from totals read after cargarDetalles. Voided
    // boletas keep whatever montoSinDev they already had.
    rs = DbHelper.query(s, "SELECT numero, tipo FROM BoletaV WHERE anulada=0 ORDER BY numero, tipo");
    for (int i = 0; i < rs.rowCount(); i++) {
      long n = rs.getLong(i,0); int t = rs.getInt(i,1);
      TaxDocument b = BoletaService.loadBoletaDetail(s, n, t); b.cargarDetalles();
      DbHelper.execute(s, "UPDATE BoletaV SET montoSinDev=" + b.totales.monto + " WHERE numero=" + n + " AND tipo=" + t);
    }
  }
}
