/*
 * Reads, creates and deletes user messages stored in the Mensaje table through a DbSession. Each
 * public method opens a read or write scope with DbHelper, does its work, closes that scope, and
 * passes any exception through DbHelper.wrapException so callers get an AppException. Rows are
 * mapped into MensajeAviso objects. fetchUnread also stamps unseen rows with the current date and
 * time, so countUnread stops counting them. Single-message reads and deletes go through queryById
 * and then checkReader, and create delegates the row write to insert.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MensajeAviso;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;

/**
 * Maneja mensajes para los usuarios, persistidos en la BD.
 */
public class MessageService {


    /**
     * Cuenta los mensajes del usuario que no han sido vistos: fechaVisto IS NULL.
     */
    public int countUnread(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            // Counts by fetching every matching id and taking the list size, so a user with no
            // unseen messages gets 0.
            int wk = 
                DbHelper.queryColumn(s, 
                        "SELECT id FROM Mensaje WHERE idUsuarioDest='"+s.user+"' AND fechaVisto IS NULL")
                    .size();
            DbHelper.endRead(s);
            return wk;
        } catch (Exception ex) {
            throw DbHelper.wrapException(s, ex);
        }
    }
    
    public Vector fetchUnread(DbSession s) throws AppException {
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            // Today's date lets the query also return messages already marked seen today, so
            // opening the list again the same day still shows them.
            DateValue today = new DateValue();
            
            Vector r = new Vector();
            Statement stmt;
            ResultSet rs;
            MensajeAviso msg;
            stmt = DbHelper.createStatement(s);
            rs = stmt.executeQuery("SELECT * FROM Mensaje" +
                    " WHERE idUsuarioDest='"+s.user+"' AND (fechaVisto IS NULL OR fechaVisto="+today.toSql()+")" +
                    " ORDER BY Fecha, Hora, id");
            while (rs.next()) {
                msg = new MensajeAviso();
                msg.id = rs.getInt("id");
                msg.fecha = DateValue.fromResultSet(rs, "fecha");
                msg.hora = SqlTime.fromResultSet(rs, "hora");
                msg.mensaje = rs.getString("mensaje");
                msg.idUsuarioOrig = rs.getString("idUsuarioOrig");
                // Taken from the session user because the WHERE clause only matches rows addressed
                // to that user. idTema and horaVisto are not filled in this loop.
                msg.idUsuarioDest = s.user;
                msg.codigo = rs.getInt("codigo");
                msg.param1 = rs.getLong("param1");
                msg.param2 = rs.getInt("param2");
                msg.param3 = rs.getInt("param3");
                msg.fechaVisto = DateValue.fromResultSet(rs, "fechaVisto");
                r.add(msg);
            }
            // The update below runs after the rows are read, so messages returned here as unseen
            // keep fechaVisto null in their objects and are marked only in the table. Its
            // fechaVisto IS NULL condition keeps the first seen time of rows marked earlier.
            stmt.close();
            
            // marca como vistos los mensajes recuperados
            DbHelper.execute(s,
                    "UPDATE Mensaje SET fechaVisto="+new DateValue().toSql()+
                    ", horaVisto="+new SqlTime().toSql()+
                    " WHERE fechaVisto IS NULL AND idUsuarioDest='"+s.user+"'");
            DbHelper.endRead(s);
            return r;
        } catch (Exception ex) {
            throw DbHelper.wrapException(s, ex);
        }
    }
    
	public MensajeAviso get(DbSession s, int Id) throws AppException {
        try {
        	DbHelper.beginRead(s);
            Permisos.check(s, 0);

            // queryById returns null when no row has this id, and checkReader accepts null, so the
            // caller gets null instead of an error.
            MensajeAviso e = queryById(s, Id);
            checkReader(s, e);

        	DbHelper.endRead(s);
        	return e;
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	/**
	 * Sin el permiso 728 (Leer todos los mensajes) el usuario sólo accede a los mensajes que
	 * contienen su ID como Orig o Dest, como en el listado de mensajes.
	 */
	private static void checkReader(DbSession s, MensajeAviso msg) throws java.sql.SQLException, AppException {
		// Sender and recipient are compared without regard to case, so session user "ana" matches
		// a message whose recipient is "ANA".
		if (msg != null && !Permisos.hasPermission(s, 728)
				&& !s.user.equalsIgnoreCase(msg.idUsuarioOrig) && !s.user.equalsIgnoreCase(msg.idUsuarioDest))
			throw new AppException("No tiene permiso para realizar esta operación.");
	}

	static MensajeAviso queryById(DbSession s, int Id) throws java.sql.SQLException {
		Statement stmt;
		ResultSet rs;
		MensajeAviso msg;
		
		stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
        // Only the first row of the result is read.
        rs = stmt.executeQuery("SELECT * FROM Mensaje WHERE id="+Id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
        msg = new MensajeAviso();
        msg.id = Id;
        msg.fecha = DateValue.fromResultSet(rs, "fecha");
        msg.hora = SqlTime.fromResultSet(rs, "hora");
        msg.mensaje = rs.getString("mensaje");
        msg.idUsuarioOrig = rs.getString("idUsuarioOrig");
        msg.idUsuarioDest = rs.getString("idUsuarioDest");
        msg.idTema = rs.getInt("idTema");
        msg.codigo = rs.getInt("codigo");
        msg.param1 = rs.getLong("param1");
        msg.param2 = rs.getInt("param2");
        msg.param3 = rs.getInt("param3");
        msg.fechaVisto = DateValue.fromResultSet(rs, "fechaVisto");
        msg.horaVisto = SqlTime.fromResultSet(rs, "horaVisto");
        stmt.close();
		
		return msg;
	}
	    
    /**
     * Writes a new message from the session user and returns the id chosen by insert.
     */
    public int create(DbSession s, MensajeAviso msg) throws AppException {
        try {
        	DbHelper.beginWrite(s);
            Permisos.check(s, 0);

            // Any sender the caller set is replaced before validation.
            msg.idUsuarioOrig = s.user; // enfatizar idusuarioOrig.
            msg.validate();

            int id = insert(s, msg);

        	DbHelper.commitWrite(s);
            return id;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
    }
    
    /**
     * Inserta el mensaje y retorna el nuevo id.
     */
    static int insert(DbSession s, MensajeAviso msg) throws java.sql.SQLException {
        // The id is obtained before the INSERT and stored in msg, so the caller's object also
        // carries the new id and any defaulted date and time.
        msg.id = DbHelper.nextId(s, "Mensaje");
        // Date and time default together only when fecha is missing. A message that already has a
        // fecha keeps whatever hora the caller set.
        if (msg.fecha == null) {
            msg.fecha = new DateValue();
            msg.hora = new SqlTime();
        }
        
        // Only the message text is bound as a parameter (the single ?). The other values are
        // written into the SQL text through SqlFormat.
        String q = "INSERT INTO Mensaje (id, fecha, hora, mensaje, idUsuarioOrig, idUsuarioDest, " +
                "idTema, codigo, param1, param2, param3) " +
                "VALUES ("+msg.id+", "+msg.fecha.toSql()+", "+msg.hora.toSql()+", ?";
        q += ", "+SqlFormat.quote(msg.idUsuarioOrig)+
                ", "+SqlFormat.quote(msg.idUsuarioDest)+
                ", "+SqlFormat.quoteNumber(msg.idTema)+
                ", "+msg.codigo+
                ", "+SqlFormat.quoteNumber(msg.param1)+
                ", "+SqlFormat.quoteNumber(msg.param2)+
                ", "+SqlFormat.quoteNumber(msg.param3)+
                             ")";
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(q);
        // The finally block closes the statement even when executeUpdate throws.
        try {
            ps.setString(1, msg.mensaje);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        return msg.id;
    }

	public void delete(DbSession s, int Id) throws AppException {
        try {
        	DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // The check runs before the DELETE, so a user without access gets the error and
            // nothing is removed. An id with no row passes the check and deletes zero rows.
            checkReader(s, queryById(s, Id));
        	DbHelper.execute(s, 
        	"DELETE FROM Mensaje WHERE id="+Id);

        	DbHelper.commitWrite(s);
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	public void deleteAll(DbSession s, Vector ids) throws AppException {
        try {
        	DbHelper.beginWrite(s);
            Permisos.check(s, 0);

            // All ids are processed in one write scope that commits once at the end, and an empty
            // vector commits without deleting anything. Each element must be an Integer; otherwise
            // the cast throws, and wrapException converts that exception.
            for (int i = 0; i < ids.size(); i++) {
                int id = ((Integer)ids.get(i)).intValue();
                checkReader(s, queryById(s, id));
                DbHelper.execute(s, 
        	                     "DELETE FROM Mensaje WHERE id="+id);
            }
        	DbHelper.commitWrite(s);
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

}
