package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Permisos;

public class MessageReport {

	/**
	 * Lists messages from two branches: user-sent messages joined to both users, and messages with
	 * a null idUsuarioOrig shown as "Sistema".
	 */
	public static DataTable buildMessageList(
            DbSession session,
			int tipoOrden, // 0=fecha
			DateRange perFecha, // nulo=todos
            // si son nulos no se filtra
			String idUsuarioOrigFiltro,
            // Si el usuario actual no tiene 728 (Leer todos los mensajes)
            //  se atrapan los msg que contienen el ID del usuario actual
            // como Orig o Dest
			String idUsuarioDestFiltro) throws Exception
	{
        DataTable summary = new DataTable("LISTADO DE MENSAJES");
        String sRest = "";
        if (perFecha != null) {
            sRest += "AND a.fecha>='"+DateFormatter.toSql(perFecha.start)+"' ";
            sRest += "AND a.fecha<='"+DateFormatter.toSql(perFecha.end)+"' ";
            summary.addParam("Per\u00edodo", ""+perFecha);
        }
        // A sender filter leaves the "Sistema" branch empty, since that branch requires
        // idUsuarioOrig IS NULL.
        if (idUsuarioOrigFiltro != null) {
            sRest += "AND a.idUsuarioOrig='"+sqlText(idUsuarioOrigFiltro)+"' ";
            summary.addParam("Remitente",
                UserRemoteService.loadUserName(session, sqlText(idUsuarioOrigFiltro)));
        }
        if (idUsuarioDestFiltro != null) {
            sRest += "AND a.idUsuarioDest='"+sqlText(idUsuarioDestFiltro)+"' ";
            summary.addParam("Destinatario",
                UserRemoteService.loadUserName(session, sqlText(idUsuarioDestFiltro)));
        }
        // Without permission 728, the listing is limited to messages the current user sent or
        // received, unless a filter already names that user. equals on a null filter returns
        // false.
        if (!Permisos.hasPermission(session, 728)) {
            if (
                !session.user.equals(idUsuarioOrigFiltro) &&
                !session.user.equals(idUsuarioDestFiltro)
                 )
            {
                // no tiene permisos, hacer que el mensaje contenga
                //  su ID como Orig o Dest
                sRest += "AND (a.idUsuarioOrig='"+sqlText(session.user)+"' OR a.idUsuarioDest='"+sqlText(session.user)+"') ";
                summary.addParam("Remitente o Destinatario", UserRemoteService.loadUserName(session, sqlText(session.user)));
            }
        }

        // sRest goes into both branches, so every filter applies to both. System messages pass the
        // user restriction only through idUsuarioDest.
        String sql = "SELECT a.id, a.fecha, a.hora, b.nombre, c.nombre, a.mensaje "+
            "FROM Mensaje a, Usuario b, Usuario c "+
            "WHERE a.idUsuarioOrig=b.nick AND a.idUsuarioDest=c.nick "+
            sRest+" "+
            "UNION ALL "+
            "SELECT a.id, a.fecha, a.hora, 'Sistema', c.nombre, a.mensaje "+
            "FROM Mensaje a, Usuario c "+
            "WHERE a.idUsuarioDest=c.nick AND a.idUsuarioOrig IS NULL "+
            sRest+" ";

        if (tipoOrden == 0)
            sql += "ORDER BY fecha, hora, id ";

        summary.load(session, sql);
        summary.moveToHidden(0, "id");
        summary.setHeaders(new String[] {
            "Fecha", "Hora", "Remitente", "Destinatario", "Mensaje" });
        return summary;
	}

    // Duplica las comillas simples para usar el valor dentro de un literal SQL
    private static String sqlText(String value) {
        // Example: "d'a" becomes "d''a". The value must not be null.
        return value.replace("'", "''");
    }

}
