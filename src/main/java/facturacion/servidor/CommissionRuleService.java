/*
 * Reads and maintains commission rules in ReglaComisionM, together with their margin ranges in
 * RangoComisionM. Each public method opens a read or write transaction on the session, checks
 * permission 0, does the work through a static helper or inline SQL, and commits. Any exception
 * goes to DbHelper.wrapError, and its result is thrown. Rule names are kept unique by a
 * parameterized lookup before each insert or update. Ranges are never edited one by one: updating
 * a rule deletes all its ranges and inserts the current list.
 */
package facturacion.servidor;

import java.util.Vector;

public class CommissionRuleService {

    public Vector listRules(reutil.DbSession session,int tipo) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            // The permission check sits inside the try, so a refusal reaches wrapError like any
            // other failure.
            reutil.Permisos.check(session,0);
            Vector vb=queryRules(session,tipo);
            reutil.DbHelper.commit(session);
            return vb;
        }catch(Exception ex){ throw reutil.DbHelper.wrapError(session,ex);}    
        
    }

    /**
     * tipo selects active rules (inactiva=0) or inactive rules (inactiva=1); any other value
     * returns all rules, sorted by Nombre. Name and obs are built by string concatenation, so a
     * null from getValue becomes the text null.
     */
    static Vector queryRules(reutil.DbSession session,int tipo) throws java.sql.SQLException {
        Vector vb=new Vector();
        String sql=
                "SELECT Id, Nombre, obs FROM ReglaComisionM ";
        if(tipo==facturacion.ent.DocumentType.ACTIVAS) sql+="WHERE inactiva=0 ";
        else if(tipo==facturacion.ent.DocumentType.INACTIVAS) sql+="WHERE inactiva=1 ";
        reutil.DataTable dtb=reutil.DbHelper.table( session, sql+"ORDER BY Nombre");        
        for(int i=0;i<dtb.rowCount();i++){
            facturacion.ent.CommissionRule2 rcom=new facturacion.ent.CommissionRule2();
            rcom.id=dtb.getInt(i,0);
            rcom.nombre=""+dtb.getValue(i,1);
            rcom.obs=""+dtb.getValue(i,2);
            vb.add(rcom);
        }            
        return vb;
    }    
    
    public facturacion.ent.CommissionRule2 getRule(reutil.DbSession session, int idRegla) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session,0);
            facturacion.ent.CommissionRule2 rc=loadRule(session, idRegla);
            reutil.DbHelper.commit(session);
            return rc;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }

    /**
     * Returns null when no ReglaComisionM row has the id. Otherwise it fills the header fields and
     * then the ranges in ascending porcMargenDesde order. One statement serves both queries, and
     * closing it at the end also releases the open result set.
     */
    static facturacion.ent.CommissionRule2 loadRule(reutil.DbSession session, int idRegla) throws java.sql.SQLException {
        java.sql.Statement st=reutil.DbHelper.connection(session).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs=st.executeQuery("SELECT * FROM ReglaComisionM WHERE Id="+idRegla);
        if(rs.next()==false){
            st.close();
            return null;
        }
        facturacion.ent.CommissionRule2 rc=new facturacion.ent.CommissionRule2();
        rc.id=rs.getInt("Id");
        rc.nombre=rs.getString("Nombre");
        rc.obs=rs.getString("obs");
        rc.inactiva=rs.getInt("inactiva");
        rs.close();
        rs=st.executeQuery("SELECT * FROM RangoComisionM WHERE idRC="+idRegla+" ORDER BY porcMargenDesde");
        while(rs.next()){
            facturacion.ent.CommissionRange2 rango=new facturacion.ent.CommissionRange2();
            rango.idRC=rs.getInt("idRC");
            rango.porcMargenDesde=rs.getBigDecimal("porcMargenDesde");
            rango.porcComision=rs.getBigDecimal("porcComision");
            rc.rangos.add(rango);
        }
        st.close();
        return rc;
    }
    
    
    public String getRuleName(reutil.DbSession session,int idRegla) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session,0);
            String nombre=loadRuleName(session, idRegla);
            reutil.DbHelper.commit(session);
            return nombre;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }

    /**
     * Returns null for an unknown id, so callers of getRuleName must handle a null name.
     */
    static String loadRuleName(reutil.DbSession session, int idRegla) throws java.sql.SQLException {
        java.sql.Statement st=reutil.DbHelper.statement(session);
        java.sql.ResultSet rs=st.executeQuery("SELECT Nombre FROM ReglaComisionM WHERE Id="+idRegla);
        if(rs.next()==false){
            st.close();
            return null;
        }
        String nombre=rs.getString("Nombre");
        st.close();
        return nombre;
    }

    
    /**
     * normalize runs before the duplicate-name check, so the comparison uses the normalized name.
     * The id is taken from nextId before that check. The header row is inserted before its ranges,
     * and commitWrite is reached only if every insert succeeds.
     */
    public int addRule(reutil.DbSession session,facturacion.ent.CommissionRule2 rc) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session,0);
            rc.normalize();
            rc.id=reutil.DbHelper.nextId(session,"ReglaComisionM");
            if(existsWith(session,"SELECT * FROM ReglaComisionM WHERE Nombre=?",rc.nombre))
                throw new reutil.AppException("YA EXISTE una regla de comisión con ese NOMBRE. No se puede agregar.");
            String sql=
                    "INSERT INTO ReglaComisionM ("+
                    "id, nombre, obs, inactiva"+
                    ") VALUES ("+
                    rc.id+
                    ",?"+
                    ",?"+
                    ","+rc.inactiva+
                    ")";
            executeWith(session, sql, rc.nombre, rc.obs);

            // Range percentages are written into the SQL as BigDecimal text literals. An empty
            // range list stores a rule with no ranges.
            for(facturacion.ent.CommissionRange2 rango : rc.rangos){
                sql="INSERT INTO RangoComisionM (IdRC, porcMargenDesde, porcComision) "+
                    "VALUES ("+rc.id+", "+rango.porcMargenDesde+", "+rango.porcComision+")";
                reutil.DbHelper.execute(session, sql);
            }
            reutil.DbHelper.commitWrite(session);
            return rc.id;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
       
    }

    
    
    /**
     * The duplicate check excludes the rule's own Id, so saving a rule under its unchanged name
     * passes.
     */
    public void updateRule(reutil.DbSession session,facturacion.ent.CommissionRule2 rc) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session,0);
            rc.normalize();
            if(existsWith(session,"SELECT * FROM ReglaComisionM WHERE nombre=? AND Id<>"+rc.id,rc.nombre))
                throw new reutil.AppException("YA EXISTE otra regla de comisión con ese NOMBRE. No se puede modificar.");
            String sql=
                    "UPDATE ReglaComisionM SET "+
                    "Nombre=?"+
                    ", obs=?"+
                    ", inactiva="+rc.inactiva+                   
                    " WHERE Id="+rc.id;        
            executeWith(session, sql, rc.nombre, rc.obs);
            
            // All existing ranges are deleted and the current list is inserted again, so rc.rangos
            // must hold the complete set, not only the changed entries.
            reutil.DbHelper.execute(session,"DELETE FROM RangoComisionM WHERE IdRC="+rc.id);

            for(facturacion.ent.CommissionRange2 rango : rc.rangos){
                sql=
                    "INSERT INTO RangoComisionM (IdRC, porcMargenDesde, porcComision) "+
                    "VALUES ("+rc.id+", "+rango.porcMargenDesde+", "+rango.porcComision+")";
                reutil.DbHelper.execute(session, sql);
            }
            reutil.DbHelper.commitWrite(session);
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }    
    
    /**
     * Deletion is refused while ListaComisionesSP or DetalleListaCom references the rule; both
     * checks raise the same message.
     */
    public void deleteRule(reutil.DbSession session,int id) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session,0);
            if(reutil.DbHelper.exists(session,"SELECT * FROM ListaComisionesSP WHERE idReglaComisionMPD="+id))
                throw new reutil.AppException("La regla se referencia en una lista de comisiones por producto. No se puede eliminar.");
            if(reutil.DbHelper.exists(session,"SELECT * FROM DetalleListaCom WHERE idReglaComisionM="+id))
                throw new reutil.AppException("La regla se referencia en una lista de comisiones por producto. No se puede eliminar.");
            
            // Child ranges are deleted first, then the rule row itself, inside the same write
            // transaction.
            reutil.DbHelper.execute(session,"DELETE FROM RangoComisionM WHERE idRC="+id);
            reutil.DbHelper.execute(session,"DELETE FROM ReglaComisionM WHERE Id="+id);
            reutil.DbHelper.commitWrite(session);
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }        

    /**
     * Returns true when the parameterized query returns at least one row. Only the first row is
     * fetched, and closing the statement in finally also closes its result set.
     */
    private static boolean existsWith(reutil.DbSession session,String sql,Object... params) throws java.sql.SQLException {
        java.sql.PreparedStatement ps=reutil.DbHelper.connection(session).prepareStatement(sql);
        try{
            for(int i=0;i<params.length;i++) ps.setObject(i+1,params[i]);
            java.sql.ResultSet rs=ps.executeQuery();
            return rs.next();
        }finally{ ps.close(); }
    }

    /**
     * Uses the same positional binding as existsWith, but runs an update and discards the row
     * count.
     */
    private static void executeWith(reutil.DbSession session,String sql,Object... params) throws java.sql.SQLException {
        java.sql.PreparedStatement ps=reutil.DbHelper.connection(session).prepareStatement(sql);
        try{
            for(int i=0;i<params.length;i++) ps.setObject(i+1,params[i]);
            ps.executeUpdate();
        }finally{ ps.close(); }
    }
    
    
}
