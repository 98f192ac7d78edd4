package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.Item;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class PrintQueue {

  /**
   * Sets id and fecha on the given item itself, so the caller sees both after the call. idPatente
   * is stored in idDoc, and takePendingPrint turns it back into a document id and type.
   */
  public void insertPendingPrint(DbSession session, Item itemImpresionPendiente) throws AppException {
    try {

      DbHelper.begin(session);
      itemImpresionPendiente.validate();

      // Asignar ID de registro
      itemImpresionPendiente.id = DbHelper.nextId(session, "ImpresionPendiente");
      itemImpresionPendiente.fecha = new DateValue();

      // Obtener el ID del documento a imprimir
      itemImpresionPendiente.idPatente = DteImporter.loadPatente(session, itemImpresionPendiente.idDocumento, itemImpresionPendiente.tipoDocumento, -1);

      // Guardar en la base de datos
      DbHelper.execute(session,
          "INSERT INTO ImpresionPendiente " +
          "(id, fecha, idDoc, idImpresora, soloGuiasEnDetalle, conCodigos) VALUES (" +
          itemImpresionPendiente.id + ", " +
          "'" + itemImpresionPendiente.fecha.toSqlString() + "', " +
          itemImpresionPendiente.idPatente + ", " +
          itemImpresionPendiente.idImpresora + ", " +
          itemImpresionPendiente.soloGuiasEnDetalle + ", " +
          itemImpresionPendiente.conCodigos + ")");

      DbHelper.finish(session);

    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  /**
   * Hands out at most one pending job for the printers in imprimirEn. The caller's vector is
   * sorted and loses names no longer present in Impresora, compared ignoring case. Returns an Item
   * with sinImpresoras 1 when no name remains and null when no job matches. Otherwise it returns
   * the job, which is removed from the queue.
   */
  public Item takePendingPrint(DbSession session, Vector imprimirEn) throws AppException {
    try {
      // The job is read and deleted inside one exclusive transaction so two clients polling at
      // once do not both take the same row.
      DbHelper.beginExclusive(session);

      // Ordenar la lista de impresoras recibida
      Util.sort(imprimirEn);

      DataTable nombresImpresoras = DbHelper.query(session, "SELECT Nombre FROM Impresora");
      // Eliminar del pool de impresoras los que ya no existan en la base de datos.
      boolean seEncontro;

      for (int i = 0; i < imprimirEn.size(); i++) {
        String nombre = (String)imprimirEn.get(i);

        // Buscar si la impresora sigue existiendo en la base de datos
        seEncontro = false;
        for (int j = 0; j < nombresImpresoras.rowCount(); j++) {
          if (("" + nombresImpresoras.get(j, 0)).compareToIgnoreCase(nombre) == 0) {
            seEncontro = true;
            break;
          }
        }

        // Si no se encontró el nombre buscado, quitarlo de la lista de nombres de impresoras a las que sí va a imprimir.
        if (!seEncontro) {
          imprimirEn.remove(i);
          // Step back after removing, so the element that shifted into position i is checked too.
          i--;
        }
      }
      // Si no queda ninguna impresora, devolver un item marcado como sin impresoras.
      if (imprimirEn.size() == 0) {
        Item totalImpresionesPendientes = new Item();
        totalImpresionesPendientes.sinImpresoras = 1;
        DbHelper.finish(session);
        return totalImpresionesPendientes;
      }

      // Obtener las impresiones pendientes con el nombre de su impresora
      DataTable impresiones = DbHelper.query(session, "SELECT a.id, a.idDoc, a.idImpresora, b.nombre, a.soloGuiasEnDetalle, a.conCodigos " +
          "FROM ImpresionPendiente a, Impresora b " +
          "WHERE a.idImpresora=b.id");
      if (impresiones.rowCount() == 0) {
        DbHelper.finish(session);
        return null;
      }

      // Eliminar de la lista de impresiones pendientes las que tienen una impresora que no está en imprimirEn
      for (int i = 0; i < impresiones.rowCount(); i++) {
        String nombreImpresora = "" + impresiones.get(i, 3);

        seEncontro = false;
        for (int j = 0; j < imprimirEn.size(); j++) {
          if (nombreImpresora.equalsIgnoreCase((String)imprimirEn.get(j))) {
            seEncontro = true;
            break;
          }
        }
        if (!seEncontro) {
          impresiones.removeRow(i);
          // Same step back as above, for the table rows.
          i--;
        }
      }

      // Quitar todas las impresiones y dejar sólo la primera
      for (int i=impresiones.rowCount()-1; i >= 1; i--) {
        // Only one job is handed out per call; the rest stay queued for later calls.
        impresiones.removeRow(i);
      }

      // Si ya no queda ninguna impresión pendiente...
      if (impresiones.rowCount() == 0) {
        DbHelper.finish(session);
        return null;
      }

      // Si se encontró una impresión pendiente, entonces obtener su información, copiarla y eliminarla de la tabla
      Permisos.verificar(session, 0);
      Item itemImpresionPendiente = new Item();
      itemImpresionPendiente.id = (Integer)impresiones.get(0, 0);
      itemImpresionPendiente.idPatente = (Integer)impresiones.get(0, 1);
      itemImpresionPendiente.idImpresora = (Integer)impresiones.get(0, 2);
      itemImpresionPendiente.nombreImpresora = "" + impresiones.get(0, 3);
      itemImpresionPendiente.soloGuiasEnDetalle = (Integer)impresiones.get(0, 4);
      itemImpresionPendiente.conCodigos = (Integer)impresiones.get(0, 5);

      // Consultar el ID de documento y tipo indicado por la patente
      DocumentRef documento = DteImporter.loadDocumentRef(session, itemImpresionPendiente.idPatente);
      itemImpresionPendiente.idDocumento = documento.idDoc;
      itemImpresionPendiente.tipoDocumento = documento.tipo;

      // Eliminar este registro de la base de datos
      DbHelper.execute(session, "DELETE FROM ImpresionPendiente WHERE Id=" + itemImpresionPendiente.id);

      DbHelper.finish(session);
      return itemImpresionPendiente;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

}
