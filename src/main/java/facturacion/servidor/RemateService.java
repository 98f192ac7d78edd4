/*
 * Reads and maintains auction records in Remate, including their stage flags and the default
 * products linked through CEPorDefectoF. Public methods open a read or write transaction on the
 * session, check permission 0, run the queries and commit, passing any exception to
 * DbHelper.wrapError, whose result is thrown. List methods return Auction objects with only id,
 * codigo, fecha and comentario filled, while loadRemate fills every column plus the product list.
 * Writes enforce a unique codigo, and setting PorDefecto on one auction first clears it on every
 * row.
 */
package facturacion.servidor;

import java.util.Vector;

public class RemateService {

    public Vector listRemates(reutil.DbSession session,int tipo,boolean primerElemento) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session, 0);
            Vector vb=queryRemates(session, tipo, primerElemento);
            reutil.DbHelper.commit(session);
            return vb;
        }catch(Exception ex){ throw reutil.DbHelper.wrapError(session, ex);}
    }

    /**
     * Inactivo>=0 excludes negative Inactivo values and lets each optional filter start with AND.
     * tipo adds Inactivo=0 or Inactivo=1, and any other value keeps both. primerElemento=false
     * drops the row with Id 1. For example, ACTIVAS with primerElemento false gives WHERE
     * Inactivo>=0 AND Inactivo=0 AND Id<>1 ORDER BY codigo.
     */
    static Vector queryRemates(reutil.DbSession session, int tipo, boolean primerElemento) throws java.sql.SQLException {
        java.sql.Statement st=reutil.DbHelper.connection(session).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        String sql="SELECT * FROM Remate WHERE Inactivo>=0 ";
        if(tipo==facturacion.ent.DocumentType.ACTIVAS) sql+="AND Inactivo=0 ";
        else if(tipo==facturacion.ent.DocumentType.INACTIVAS) sql+="AND Inactivo=1 ";
        if(!primerElemento) sql+="AND Id<>1 ";

        java.sql.ResultSet rs=st.executeQuery(sql+"ORDER BY codigo");
        Vector vr=new Vector();
        while(rs.next()){
            facturacion.ent.Auction rem = new facturacion.ent.Auction();
            rem.id = rs.getInt("Id");
            rem.codigo=rs.getString("codigo");
            rem.fecha = reutil.DateValue.fromResultSet(rs, "Fecha");
            rem.comentario=rs.getString("Comentario");
            vr.add(rem);
        }
        st.close();
        return vr;
    }

    public String getCodigo(reutil.DbSession session, int id) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session, 0);
            String cod=loadCodigo(session, id);
            reutil.DbHelper.commit(session);
            return cod;
        }catch(Exception ex){ throw reutil.DbHelper.wrapError(session, ex);}
    }

    /**
     * Returns null for an unknown id; otherwise it returns the codigo text.
     */
    static String loadCodigo(reutil.DbSession session, int id) throws java.sql.SQLException {
        java.sql.Statement st=reutil.DbHelper.statement(session);
        java.sql.ResultSet rs=st.executeQuery("SELECT codigo FROM Remate WHERE id="+id);
        if(rs.next()==false){
            st.close();
            return null;
        }

        String cod=rs.getString("codigo");
        st.close();
        return cod;
    }

    public facturacion.ent.Auction getRemate(reutil.DbSession session, int id) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session, 0);
            facturacion.ent.Auction rem=loadRemate(session, id);
            reutil.DbHelper.commit(session);
            return rem;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session, ex);}
    }

    /**
     * Returns null when no row matches. Otherwise it copies every Remate column, then resolves
     * each IdProducto in CEPorDefectoF through ProductoRepository.consultarProducto with the same
     * session. Both loaded flags are set here, unlike in the list methods.
     */
    static facturacion.ent.Auction loadRemate(reutil.DbSession session, int id) throws java.sql.SQLException {
        java.sql.Statement st = reutil.DbHelper.connection(session).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs = st.executeQuery("SELECT * FROM Remate WHERE Id='"+id+"'");
        if(rs.next()==false){
            st.close();
            return null;
        }
        facturacion.ent.Auction rem=new facturacion.ent.Auction();
        rem.id=id;
        rem.codigo=rs.getString("codigo");
        rem.fecha=reutil.DateValue.fromResultSet(rs,"Fecha");
        rem.tituloActa=rs.getString("TituloActa");
        rem.comentario=rs.getString("Comentario");
        rem.porcGarantias=rs.getBigDecimal("PorcGarantias");
        rem.enIngreso=rs.getInt("EnIngreso");
        rem.enLoteo=rs.getInt("EnLoteo");
        rem.enAdjudicaciones=rs.getInt("EnAdjudicaciones");
        rem.enFacturacion=rs.getInt("EnFacturacion");
        rem.enLiquidacion=rs.getInt("EnLiquidacion");
        rem.porDefecto=rs.getInt("PorDefecto");
        rem.inactivo=rs.getInt("Inactivo");
        rs.close();
        rs=st.executeQuery("SELECT IdProducto FROM CEPorDefectoF WHERE IdRemate="+id);
        while(rs.next()){
            facturacion.ent.Product prd= ProductoRepository.consultarProducto(session,rs.getInt("IdProducto"));
            rem.productos.add(prd);
        }
        st.close();
        rem.detallesCargados=true;
        rem.productosCargados=true;
        return rem;
    }

    /**
     * Returns true when AdjLote or AdjSubLote has a row for the auction. TOP 1 limits each query
     * to one row, and the sub-lot query runs only when the lot query finds none.
     */
    static boolean hasAdjudications(reutil.DbSession session, int id) throws java.sql.SQLException {
        return reutil.DbHelper.queryList(session,"SELECT TOP 1 NLote FROM AdjLote WHERE IdRemate="+id).size()!=0
            || reutil.DbHelper.queryList(session,"SELECT TOP 1 NLote FROM AdjSubLote WHERE IdRemate="+id).size()!=0;
    }

    /**
     * etapa is read as a bit mask from the highest bit down: 16 EnLiquidacion, 8 EnFacturacion, 4
     * EnAdjudicaciones, 2 EnLoteo, 1 EnIngreso, joined with OR. For example, 10 builds OR
     * EnFacturacion=1 OR EnLoteo=1. Values above 31 are not reduced bit by bit: 32 turns on all
     * five flags.
     */
    public Vector listRematesByStage(reutil.DbSession session, int etapa, boolean primerElemento) throws reutil.AppException {
        try{
            reutil.DbHelper.begin(session);
            reutil.Permisos.check(session,0);

            String condicion="";
            if(etapa>=16){
                condicion+="OR EnLiquidacion=1 ";
                etapa-=16;
            }
            if(etapa>=8){
                condicion+="OR EnFacturacion=1 ";
                etapa-=8;
            }
            if(etapa>=4){
                condicion+="OR EnAdjudicaciones=1 ";
                etapa-=4;
            }
            if(etapa>=2){
                condicion+="OR EnLoteo=1 ";
                etapa-=2;
            }
            if(etapa>=1){
                condicion+="OR EnIngreso=1 ";
                etapa-=1;
            }

            // substring(3, length-1) drops the leading OR and the trailing space, so 10 becomes
            // (EnFacturacion=1 OR EnLoteo=1). With etapa 0 or below nothing was appended, so
            // substring throws and the exception goes to wrapError. primerElemento adds Id 1
            // whatever its stage flags.
            condicion="("+condicion.substring(3, condicion.length()-1)+")";
            if(primerElemento) condicion+="OR Id=1 ";

            java.sql.Statement st = reutil.DbHelper.connection(session).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            java.sql.ResultSet rs=st.executeQuery("SELECT * FROM Remate WHERE "+condicion+"ORDER BY codigo");
            Vector vr=new Vector();
            while(rs.next()){
                facturacion.ent.Auction rem = new facturacion.ent.Auction();
                rem.id=rs.getInt("id");
                rem.codigo=rs.getString("codigo");
                rem.fecha = reutil.DateValue.fromResultSet(rs, "Fecha");
                rem.comentario=rs.getString("Comentario");
                vr.add(rem);
            }
            st.close();
            reutil.DbHelper.commit(session);
            return vr;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session, ex);}
    }

    /**
     * The codigo must be unique among the other Ids. Moving the auction into the EnIngreso or
     * EnLoteo stage is refused once adjudications exist or sub-lots record transferred unawarded
     * quantities.
     */
    public void updateRemate(reutil.DbSession session, facturacion.ent.Auction rem) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);
            if(existsWith(session,"SELECT * FROM Remate WHERE codigo=? AND Id<>"+rem.id,rem.codigo)) throw new reutil.AppException("Ya existe otro Remate con ese Código. No se puede modificar.");
            if((rem.enIngreso+rem.enLoteo)!=0){
                if(hasAdjudications(session,rem.id)) throw new reutil.AppException("El Remate ya tiene ADJUDICACIONES, no puede ponerlo en etapa de SELECCIÓN ni LOTEO.");
                if(reutil.DbHelper.exists(session,"SELECT NLote FROM DetalleSubLote WHERE IdRemate="+rem.id+" AND CantidadNoAdjudicadaTrasladada>0")) throw new reutil.AppException("El Remate registra ESPECIES NO ADJUDICADAS que han sido TRASLADADAS(sacadas) del Remate.\nNo puede trabajar en etapa de selección ni loteo con el remate.\nLos lotes ya no son modificables y quedan sólo para registro histórico.");
            }
            // Clearing PorDefecto on every row must come before the UPDATE below; in the other
            // order this auction's own flag would be wiped as well. With porDefecto 0, the other
            // rows keep their flags.
            if(rem.porDefecto==1) reutil.DbHelper.execute(session,"UPDATE Remate SET PorDefecto=0");

            // codigo, TituloActa and Comentario are bound as parameters. The date goes through
            // DateValue.toSqlLiteral, and the numeric fields are concatenated as literals.
            executeWith(session,
                "UPDATE Remate SET "+
                "codigo=?"+
                ",Fecha="+reutil.DateValue.toSqlLiteral(rem.fecha)+
                ", TituloActa=?"+
                ", Comentario=?"+
                ", PorcGarantias="+rem.porcGarantias+
                ", EnIngreso="+rem.enIngreso+
                ", EnLoteo="+rem.enLoteo+
                ", EnAdjudicaciones="+rem.enAdjudicaciones+
                ", EnFacturacion="+rem.enFacturacion+
                ", EnLiquidacion="+rem.enLiquidacion+
                ", PorDefecto="+rem.porDefecto+
                ", Inactivo="+rem.inactivo+
                " WHERE Id="+rem.id,
                rem.codigo, rem.tituloActa, rem.comentario
            );
            // Default products are replaced as a whole: the old links are deleted and one row is
            // inserted per entry in rem.productos, so the list must be complete.
            reutil.DbHelper.execute(session,"DELETE FROM CEPorDefectoF WHERE IdRemate="+rem.id);
            for(int j=0;j<rem.productos.size();j++){
                facturacion.ent.Product prd=(facturacion.ent.Product)rem.productos.get(j);
                reutil.DbHelper.execute(session,"INSERT INTO CEPorDefectoF (IdProducto, IdRemate) VALUES ("+prd.id+", "+rem.id+")");
            }
            reutil.DbHelper.commitWrite(session);
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }

    /**
     * Unlike updateRemate, the codigo check covers every row and runs before nextId allocates the
     * id, and no stage checks run.
     */
    public int addRemate(reutil.DbSession session, facturacion.ent.Auction rem) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);
            if(existsWith(session,"SELECT * FROM Remate WHERE codigo=?",rem.codigo)) throw new reutil.AppException("Ya existe otro Remate con ese Código. No se puede agregar.");

            rem.id=reutil.DbHelper.nextId(session,"Remate");

            // Uses the same PorDefecto clearing as updateRemate; the new row is inserted
            // afterwards, so it alone ends up flagged.
            if(rem.porDefecto==1) reutil.DbHelper.execute(session,"UPDATE Remate SET PorDefecto=0");

            executeWith(session,
                "INSERT INTO Remate (Id, codigo, Fecha, TituloActa, Comentario, PorcGarantias, EnIngreso, EnLoteo, EnAdjudicaciones, EnFacturacion, EnLiquidacion, PorDefecto, Inactivo) VALUES ("+
                rem.id+",?,"+reutil.DateValue.toSqlLiteral(rem.fecha)+",?,"+
                "?,"+
                rem.porcGarantias+","+
                rem.enIngreso+","+rem.enLoteo+","+
                rem.enAdjudicaciones+","+rem.enFacturacion+","+rem.enLiquidacion+","+rem.porDefecto+","+rem.inactivo+")",
                rem.codigo, rem.tituloActa, rem.comentario
            );
            // Product links are inserted after the Remate row inside the same write transaction,
            // and the new id is also left in rem.id.
            for(int j=0;j<rem.productos.size();j++){
                facturacion.ent.Product prd=(facturacion.ent.Product)rem.productos.get(j);
                reutil.DbHelper.execute(session,"INSERT INTO CEPorDefectoF (IdProducto, IdRemate) VALUES ("+prd.id+", "+rem.id+")");
            }
            reutil.DbHelper.commitWrite(session);
            return rem.id;
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }

    /**
     * Deletion is refused when any Lote, FacturaV or LiqFactura row references the auction.
     * Otherwise the product links are removed before the Remate row itself.
     */
    public void deleteRemate(reutil.DbSession session,int id) throws reutil.AppException {
        try{
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.check(session, 0);
            if(reutil.DbHelper.exists(session,"SELECT Numero FROM Lote WHERE IdRemate="+id))
                throw new reutil.AppException("Hay lotes en el remate. No se puede eliminar.");
            if(reutil.DbHelper.exists(session,"SELECT IdRemate FROM FacturaV WHERE IdRemate="+id))
                throw new reutil.AppException("Hay facturas asociadas al remate. No se puede eliminar.");
            if(reutil.DbHelper.exists(session,"SELECT IdRemate FROM LiqFactura WHERE IdRemate="+id))
                throw new reutil.AppException("Hay liquidaciones-factura asociadas al remate. No se puede eliminar.");

            reutil.DbHelper.execute(session,"DELETE FROM CEPorDefectoF WHERE IdRemate="+id);
            reutil.DbHelper.execute(session,"DELETE FROM Remate WHERE Id="+id);
            reutil.DbHelper.commitWrite(session);
        }catch(Exception ex){throw reutil.DbHelper.wrapError(session,ex);}
    }

    /**
     * Returns whether the parameterized query yields any row. The statement is closed in finally,
     * even if the query fails.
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
     * Binds the arguments to placeholders 1..n in order and runs the update; the statement is
     * closed in finally.
     */
    private static void executeWith(reutil.DbSession session,String sql,Object... params) throws java.sql.SQLException {
        java.sql.PreparedStatement ps=reutil.DbHelper.connection(session).prepareStatement(sql);
        try{
            for(int i=0;i<params.length;i++) ps.setObject(i+1,params[i]);
            ps.executeUpdate();
        }finally{ ps.close(); }
    }





}
