/*
 * Stores cost corrections as a header in CorreccionCosto, detail lines in DetalleCC keyed by nDoc
 * equal to the header's numero, and a matching ValeStock row identified by idDoc. The public
 * methods each open a read or write unit with DbHelper, check Permisos, do their work through the
 * static helpers and finish with commit or endRead; any exception is passed to DbHelper.wrap and
 * rethrown, so the static helpers assume they already run inside such a unit. Inserting assigns
 * the number and idDoc, writes header and details, and sets each product's cost through
 * ValeStockManager. Updating touches only date, title and comment, and revisions are added through
 * CorreccionCostoDao2.
 */
package facturacion.servidor;

import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.CorreccionCosto;
import facturacion.ent.DetalleCorreccion;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;

public class CorreccionCostoDao {

	/**
	 * True when any header already uses the given number; renumber relies on it to refuse a target
	 * number that is taken.
	 */
	static boolean existsNumero( DbSession session, int Numero ) throws SQLException {
		return DbHelper.exists( session, "SELECT Numero FROM CorreccionCosto WHERE Numero="+Numero );
	}

	/**
	 * Returns null when no correction has that number, since loadByNumber does.
	 */
	public ActualizacionPrecio findByNumber(DbSession session,  int numero ) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session,0);

                ActualizacionPrecio priceUpdate = loadByNumber(session, numero);

                DbHelper.endRead(session);
                return priceUpdate;
        } catch ( Exception e ) {
            throw DbHelper.wrap( session, e );
        }
    }

    /**
     * Returns null without reading details when the header row is missing. Otherwise the header
     * and all DetalleCC lines whose nDoc equals the header number are loaded, in nItem order, into
     * priceUpdate.items.
     */
    static ActualizacionPrecio loadByNumber( DbSession session, long numero ) throws SQLException {
        Statement stmt = DbHelper.createStatement( session );
        ResultSet rs = stmt.executeQuery( "SELECT * FROM CorreccionCosto WHERE numero="+numero );
        ActualizacionPrecio priceUpdate;
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        priceUpdate = new ActualizacionPrecio();
        priceUpdate.numero = rs.getInt("numero");
        priceUpdate.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
        priceUpdate.idDoc = rs.getInt("idDoc");
        priceUpdate.anulada = rs.getInt("anulada");
        priceUpdate.titulo = rs.getString("titulo");
        priceUpdate.comentario = rs.getString("comentario");
        priceUpdate.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        priceUpdate.fhRegistro = Timestamp.fromResultSet(rs, "fhRegistro");
        priceUpdate.fhUltRev = Timestamp.fromResultSet(rs, "fhUltRev");
        priceUpdate.nRevisiones = rs.getInt("nRevisiones");
        // leer detalle
        Statement stmtDetalle = DbHelper.createStatement( session );
        ResultSet rsDetalle = stmtDetalle.executeQuery( "SELECT * FROM DetalleCC WHERE nDoc="+priceUpdate.numero+" ORDER BY nItem" );
        while (rsDetalle.next()) {
            DetalleCorreccion detalle = new DetalleCorreccion();
            detalle.nDoc = rsDetalle.getInt("nDoc");
            detalle.nItem = rsDetalle.getInt("nItem");
            detalle.idProducto = rsDetalle.getInt("idProducto");
            detalle.costoNEX = rsDetalle.getBigDecimal("costoNEX");
            detalle.costoBruto = rsDetalle.getBigDecimal("costoBruto");
            detalle.quienManda = rsDetalle.getInt("quienManda");
            priceUpdate.items.add(detalle);
        }
        stmtDetalle.close();
        stmt.close();
        return priceUpdate;
    }

    /**
     * If several headers share the idDoc, the first row the query returns decides which correction
     * is loaded.
     */
    static ActualizacionPrecio loadByIdDoc( DbSession session, int idDoc ) throws SQLException {

        DataTable tabla = DbHelper.query( session, "SELECT numero FROM CorreccionCosto WHERE idDoc="+idDoc );
        if (tabla.rowCount()==0)
            return null;
        return loadByNumber( session, tabla.getInt(0, 0) );

    }

	/**
	 * Returns a two-element Vector holding the new numero and the idDoc actually used, which can
	 * differ from the idDoc the caller passed (see saveRecord).
	 */
	public Vector insert( DbSession session, ActualizacionPrecio priceUpdate ) throws AppException {
        try {
            DbHelper.beginWrite( session );
            Permisos.check( session, 0 );
            priceUpdate.validate();
            // Right 730 allows any emission date. Without it, right 731 allows only today's date
            // (compareTo equal to a fresh DateValue), and with neither the insert is refused. The
            // check runs after validation and before anything is written.
            if ( ! Permisos.hasRight( 730 ) ) {
                if ( Permisos.hasRight( 731 ) ) {
                    if ( priceUpdate.fechaEmision.compareTo( new DateValue() ) != 0 )
                        throw new AppException("No tiene permiso para registrar correcciones de costo que no sean de hoy.");
                }
                else
                    throw new AppException("No tiene permiso para registrar correcciones de costo.");
            }
            saveRecord( session, priceUpdate );

            Vector insertado = new Vector();
            insertado.add(priceUpdate.numero);
            insertado.add(priceUpdate.idDoc);

            DbHelper.commit( session );
            return insertado;
        } catch ( Exception e ) {
            throw DbHelper.wrap( session, e );
        }
	}

    /**
     * Must run inside an open write unit. The header number always comes from DbHelper.nextId, and
     * the recording user and both timestamps are taken from the session and the current time,
     * whatever the caller had set.
     */
    static void saveRecord( DbSession session, ActualizacionPrecio priceUpdate ) throws SQLException, AppException {
        int idDoc;
        priceUpdate.numero = DbHelper.nextId( session, "CorreccionCosto", "Numero" );
        priceUpdate.idUsuarioAgregador = session.user;
        priceUpdate.fhRegistro = priceUpdate.fhUltRev = new Timestamp();
        // idDoc resolution has three cases: zero or negative takes the next ValeStock id; an id
        // already in use is freed by shifting later ids; an unused id is kept only when higher ids
        // exist.
        if (priceUpdate.idDoc<=0)
            // idDoc autogenerado
            priceUpdate.idDoc = DbHelper.nextId( session, "ValeStock", "Id" );
        else {
            if (DbHelper.exists( session, "SELECT id FROM ValeStock WHERE id="+priceUpdate.idDoc )) {
                // se corren en uno los ids desde idDoc para dejarlo libre
                DataTable tblDocumentos = DbHelper.query( session, "SELECT id FROM ValeStock WHERE id>="+priceUpdate.idDoc+" ORDER BY id DESC" );
                for (int i=0; i<tblDocumentos.rowCount(); i++) {
                    idDoc = (Integer) tblDocumentos.getValue( i, 0 );
                    DbHelper.execute( session, "UPDATE ValeStock SET Id="+(idDoc+1)+" WHERE Id="+idDoc );
                }
            }
            else { // el idDoc no existe
                // An unused idDoc with no higher ValeStock id is replaced by a newly generated
                // one. One that falls into a gap below existing ids is kept as given.
                if (!DbHelper.exists( session, "SELECT id FROM ValeStock WHERE id>"+priceUpdate.idDoc ))
                    // no hay ids mayores; generamos uno nuevo
                    priceUpdate.idDoc = DbHelper.nextId( session, "ValeStock", "Id" );
                }
            }

        // normalize runs only once numero and idDoc are final, and the ValeStock row is inserted
        // before the header that refers to it.
        priceUpdate.normalize();
        // IMPORTANTE: agregar nDoc en ValeStock
        DbHelper.execute( session, "INSERT INTO ValeStock (id) VALUES ("+priceUpdate.idDoc+")" );

        // Title, comment and user go in as bound parameters, in that order, matching the three
        // question marks; numbers, the date and the timestamps are concatenated into the SQL.
        executeWithText( session,
                "INSERT INTO CorreccionCosto (numero, fechaEmision, idDoc, titulo, comentario, idUsuarioAgregador, fhRegistro, fhUltRev) "+
                        "VALUES ("+priceUpdate.numero+", "+SqlFormat.formatDate(priceUpdate.fechaEmision)+", "+priceUpdate.idDoc+", ?, ?, ?,"+priceUpdate.fhRegistro.toSql()+","+priceUpdate.fhUltRev.toSql()+")",
                priceUpdate.titulo, priceUpdate.comentario, priceUpdate.idUsuarioAgregador );

        // Each detail line is written with its own nDoc, so by this point the items must carry the
        // header's numero for loadByNumber to find them again.
        insertDetails( session, priceUpdate );
        // detalle en stock
        for ( int i = 0; i<priceUpdate.items.size(); i++) {
            DetalleCorreccion detalle = priceUpdate.items.get(i);
            // After the details are stored, each product's cost is set to the line's costoNEX for
            // this idDoc through ValeStockManager.
            ValeStockManager.setCostAndRebuildLayers( session, detalle.idProducto, priceUpdate.idDoc, detalle.costoNEX );
        }
    }

    /**
     * Decimal costs are concatenated with their Java string form; a null costoNEX or costoBruto
     * becomes the word null in the statement.
     */
    static void insertDetails( DbSession session, ActualizacionPrecio priceUpdate ) throws SQLException {
        for ( int i = 0; i<priceUpdate.items.size(); i++) {
            DetalleCorreccion detalle = priceUpdate.items.get(i);
            DbHelper.execute( session, "INSERT INTO DetalleCC (nDoc, nItem, idProducto, costoNEX, costoBruto, quienManda) "+
                    "VALUES ("+detalle.nDoc+", "+detalle.nItem+", "+detalle.idProducto+", "+detalle.costoNEX+", "+detalle.costoBruto+", "+detalle.quienManda+")"
            );
        }
    }

    /**
     * Only fechaEmision, titulo and comentario change; detail lines, idDoc and stock costs are
     * left as they are. The stored record is loaded first so its old date can be checked.
     */
    public void update(DbSession session, ActualizacionPrecio priceUpdate) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session,0);

            priceUpdate.validate();
            priceUpdate.normalize();
            ActualizacionPrecio loaded = loadByNumber(session, priceUpdate.numero);
            if (loaded==null)
                throw new AppException("YA NO EXISTE la Correcci\u00f3n de Costo referenciada");

            // With only right 731, both the new date and the stored date must be today. A
            // correction stored yesterday cannot be moved to today, and one of today cannot be
            // moved to another day.
            if ( ! Permisos.hasRight( 730 ) ) {
                if ( Permisos.hasRight( 731 ) ) {
                    if ( priceUpdate.fechaEmision.compareTo( new DateValue() ) != 0 ||
                            loaded.fechaEmision.compareTo( new DateValue() ) != 0 )
                        throw new AppException("No tiene permiso para modificar correcciones de costo que no sean de hoy.");
                }
                else
                    throw new AppException("No tiene permiso para modificar correcciones de costo.");
            }

            // detalle inmodificable
            executeWithText( session, "UPDATE CorreccionCosto SET fechaEmision="+SqlFormat.formatDate(priceUpdate.fechaEmision)+
                    ", "+"titulo=?, comentario=? "+
                    "WHERE numero="+priceUpdate.numero,
                    priceUpdate.titulo, priceUpdate.comentario );

            DbHelper.commit(session);
        } catch ( Exception e ) {
            throw DbHelper.wrap( session, e );
        }
    }

        /**
         * The three refusals are checked in order: a missing correction, one without detail lines,
         * and one marked anulada with value 1; only then is a revision added.
         */
        public void createRevision( DbSession session, int numero ) throws AppException {
        try {
            DbHelper.beginWrite( session );
            Permisos.check( session, 0 );
            ActualizacionPrecio priceUpdate = loadByNumber( session, numero );
            if (priceUpdate==null)
                throw new AppException("YA NO EXISTE la Correcci\u00f3n de Costo referenciada");
            else if (priceUpdate.items.size()==0)
                throw new AppException("La correcci\u00f3n de costos NO TIENE DETALLES. No es necesario crear nueva revisi\u00f3n.");
            else if (priceUpdate.anulada==1)
                throw new AppException("La Correcci\u00f3n de Costo YA ESTABA ANULADA");

            addRevision( session, numero );
            DbHelper.commit( session );
        } catch ( Exception e ) {
            throw DbHelper.wrap( session, e );
        }
    }

    /**
     * Assumes the correction was already loaded and checked by the caller. The revision gets
     * today's date and the correction's number as nDoc, and is stored by
     * CorreccionCostoDao2.insertRevision.
     */
    static void addRevision( DbSession session, long numero ) throws AppException, SQLException {

        // precondicion - se cargo OK la correccion
        CorreccionCosto ultimaRevision = new CorreccionCosto();
        ultimaRevision.fecha = new DateValue();
        ultimaRevision.nDoc = numero;
        CorreccionCostoDao2.insertRevision(session, ultimaRevision);
    }

    /**
     * The header's number changes, its DetalleCC lines follow it by the schema's ON UPDATE CASCADE,
     * and its revisions move with it. An oldNumero with no row updates nothing and still commits.
     */
    public void renumber( DbSession session, int oldNumero, int newNumero ) throws AppException {
        try {
            DbHelper.beginWrite( session );
            Permisos.check( session, 0 );

            // The target number is checked before any update, so a taken number leaves every table
            // unchanged.
            if (existsNumero( session, newNumero ))
                throw new AppException("YA EXISTE una Correcci\u00f3n de Costo registrada con el N\u00daMERO "+newNumero);
            DbHelper.execute( session, "UPDATE CorreccionCosto SET Numero="+newNumero+" WHERE Numero="+oldNumero );
            // RevisionCC and DetalleRCC rows are moved explicitly; for example, renumbering 12 to
            // 15 rewrites every row with nDoc 12 in both tables to 15.
            DbHelper.execute( session, "UPDATE RevisionCC SET nDoc="+newNumero+" WHERE nDoc="+oldNumero );
            DbHelper.execute( session, "UPDATE DetalleRCC SET nDoc="+newNumero+" WHERE nDoc="+oldNumero );

            DbHelper.commit( session );
        } catch ( Exception e ) {
            throw DbHelper.wrap( session, e );
        }
    }

    // ejecuta la sentencia enlazando los textos a sus parametros, en orden
    private static void executeWithText( DbSession session, String sql, String... textos ) throws SQLException {
        Statement stmt = DbHelper.createStatement( session );
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement( sql );
            try {
                for ( int i = 0; i < textos.length; i++ )
                    ps.setString( i + 1, textos[i] );
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

}
