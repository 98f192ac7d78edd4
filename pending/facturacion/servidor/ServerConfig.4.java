package facturacion.servidor;

import facturacion.ent.DocumentType;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Clase para parametrizar el Servidor
 */
public class ServerConfig implements Runnable {

    /**
     * URL JDBC de la base de datos de configuración
     */
    final String dbUrl = "jdbc:h2:file:datos/config/bd";

    /**
     * Semáforo (justo, de un permiso) para sincronizar el acceso a BD entre hilos.
     */
    static Semaphore bloqueoBD = new Semaphore(1, true);

    /**
     * Puerto en el que se levanta el servicio RMI.
     */
    static int rmiPort = 1099;

    private Vector enabledFlags = new Vector();

    /**
     * Función que sirve para inicializar los cambios que se introdujeron en estructuras de las tablas.
     * Los errores se imprimen y no se propagan.
     */
    private void applySchemaChanges(Connection APIcon) throws SQLException {
        // Each change below runs only if every earlier one succeeded. The first exception skips
        // all the rest, and its message is only printed, so new changes belong at the end.
        Statement st1 = APIcon.createStatement();
        try {
            st1.executeUpdate("SET CACHE_SIZE 512");
            st1.executeUpdate("ALTER TABLE EMPRESA ALTER COLUMN NOMBRE VARCHAR_IGNORECASE(120) DEFAULT NULL");
            st1.executeUpdate("ALTER TABLE Empresa ADD COLUMN pais INTEGER DEFAULT 0");
            // This runs right after the column is added, so rows present at that moment get 1.
            // Rows inserted later take the column default of 0.
            st1.executeUpdate("UPDATE Empresa SET pais=1");
            st1.executeUpdate("ALTER TABLE EMPRESA ADD COLUMN primeraClave VARCHAR_IGNORECASE(50) DEFAULT ''");
            st1.executeUpdate("ALTER TABLE CONFIG ADD COLUMN primeraClaveMaestra VARCHAR_IGNORECASE(50) DEFAULT ''");
            st1.executeUpdate("ALTER TABLE Empresa ADD COLUMN cache INTEGER DEFAULT 0");
            // As with pais, existing rows get 22 and later rows default to 0.
            st1.executeUpdate("UPDATE Empresa SET cache=22");
            st1.executeUpdate("ALTER TABLE CONFIG ADD COLUMN RutaRespaldos VARCHAR_IGNORECASE(1000) DEFAULT ''");
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        // Every Exception is caught above, so the statement is still closed after a failed change.
        st1.close();
    }

    /**
     * Se sincronizan los periodos contables de los documentos a su libro
     */
    static void syncAccountingPeriods(DbSession sesion) throws Exception {

        DataTable periDocVenta = DbHelper.query(sesion,
                "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM FacturaC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaCC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaDC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM DocEspC a, LibroC b WHERE a.idLibro=b.id");
        for (int i = 0; i < periDocVenta.rowCount(); i++) {
            int tipo = periDocVenta.getInt(i, 0);
            int idDoc = periDocVenta.getInt(i, 1);
            int idPC = periDocVenta.getInt(i, 2);
            int idPCLibro = periDocVenta.getInt(i, 3);
            // Only rows whose period differs from their book's idPC are written, so running this
            // again changes nothing.
            if (idPC != idPCLibro) {
                if (DocumentType.isInvoice(tipo)) {
                    DbHelper.execute(sesion, "UPDATE FacturaC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isCreditNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaCC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isDebitNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaDC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else {
                    DbHelper.execute(sesion, "UPDATE DocEspC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                }
                // DTC rows with this idDoc take the same period. The second loop has no such step.
                DbHelper.execute(sesion, "UPDATE DTC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
            }
        }

        // UNION ALL keeps every row, so a repeated idDoc produces repeated identical updates.
        DataTable perDocCompra = DbHelper.query(sesion,
                "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM FacturaV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaCV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaDV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM DocEspV a, LibroV b WHERE a.idLibro=b.id");
        for (int i = 0; i < perDocCompra.rowCount(); i++) {
            int tipo = perDocCompra.getInt(i, 0);
            int idDoc = perDocCompra.getInt(i, 1);
            int idPC = perDocCompra.getInt(i, 2);
            int idPCLibro = perDocCompra.getInt(i, 3);
            if (idPC != idPCLibro) {
                if (DocumentType.isInvoice(tipo)) {
                    DbHelper.execute(sesion, "UPDATE FacturaV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isCreditNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaCV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isDebitNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaDV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else {
                    DbHelper.execute(sesion, "UPDATE DocEspV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                }
            }
        }
    }

    /**
     * Crea una Cliente Matriz para todos los clientes que no la tengan
     */
    static void migrateClientBranches(DbSession sesion) throws AppException, SQLException {

        // Only clients with no esCM=1 branch are picked, so migrated clients are skipped on a
        // later run. The condition id>0 excludes id 0 and negative ids.
        DataTable clientes = DbHelper.query(sesion, "SELECT id, direccion, idComuna, fono1, fono2, fax"
                + " FROM Cliente WHERE id NOT IN (SELECT idCliente FROM SucursalCliente WHERE esCM=1) AND id>0");

        for (int i = 0; i < clientes.rowCount(); i++) {
            int id = clientes.getInt(i, 0);

            // Concatenating with "" turns a null column into the text "null".
            String direccion = "" + clientes.getValue(i, 1);
            int idComuna = clientes.getInt(i, 2);
            String fono1 = "" + clientes.getValue(i, 3);
            String fono2 = "" + clientes.getValue(i, 4);
            String fax = "" + clientes.getValue(i, 5);
            BranchInfo sc = new BranchInfo();
            sc.idCliente = id;
            sc.direccion = direccion;
            sc.idComuna = idComuna;
            sc.fono1 = fono1;
            sc.fono2 = fono2;
            sc.fax = fax;
            sc.esCM = 1;
            // The updates below read sc.id after this call, so they use whatever id
            // insertarSucursal leaves in sc.
            ClienteServicio.insertarSucursal(sesion, sc);

            // Actualizar los documentos con la nueva sucursal como CM
            DbHelper.execute(sesion, "UPDATE GuiaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            // Only documents with no branch yet are pointed at the new head branch. Existing
            // assignments are kept.
            DbHelper.execute(sesion, "UPDATE FacturaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            DbHelper.execute(sesion, "UPDATE NotaDV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            DbHelper.execute(sesion, "UPDATE BoletaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
        }
    }
}
