package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Area;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Métodos para administrar las Áreas
 */
public class AreaService {

   /**
    * Obtiene una lista con todas las Areas existentes. 
    *
    * @param dbs Sesión de la BD 
    * @param statusFlag filtro de estado (DocumentType.ACTIVE_ONLY, DocumentType.INACTIVE_ONLY u otro valor para todas)
    * @return Vector con objetos Area
    */
   public Vector listAreas(DbSession dbs, int statusFlag) throws AppException {
      // Reads are opened with beginRead and closed with finish. Any exception, including a failed
      // access check, goes through handleError.
      try {
         DbHelper.beginRead(dbs);
         Permisos.checkAccess(dbs, 0);

         Vector areas = queryAreas(dbs, statusFlag);
         
         DbHelper.finish(dbs);
         return areas;
         
      } catch(Exception e) {
         throw DbHelper.handleError(dbs, e);
      }
   }
   
   /**
    * Consulta la lista de Areas existentes. 
    *
    * @param dbs Sesión de la BD 
    * @param statusFlag filtro de estado (DocumentType.ACTIVE_ONLY, DocumentType.INACTIVE_ONLY u otro valor para todas)
    * @return Vector con objetos Area
    */
   static Vector queryAreas(DbSession dbs, int statusFlag) throws SQLException {

      // The caller must already have opened the session, because this neither begins nor finishes
      // it.
      Statement st = DbHelper.getConnection(dbs).createStatement(
         ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      
      String sql = "SELECT * FROM Area ";
      // Any statusFlag other than these two constants adds no WHERE, so every area is listed.
      if(statusFlag==DocumentType.ACTIVE_ONLY) sql += "WHERE Inactiva=0 ";
      else if(statusFlag==DocumentType.INACTIVE_ONLY) sql += "WHERE Inactiva=1 ";
      // ORDER BY must be appended after the optional WHERE.
      sql += "ORDER BY Nombre";
      ResultSet rs = st.executeQuery(sql);
      Area area;
      Vector areas = new Vector();
      while (rs.next()) {
         area = new Area();
         area.id = rs.getInt("Id");
         area.name = rs.getString("Nombre");
         // inactive is kept as an int, using the same 0/1 values the filter tests.
         area.inactive = rs.getInt("Inactiva");
         areas.add(area);
      }
      st.close();
      return areas;
   }

   /**
    * Obtiene los datos básicos de un Area. Sólo obtiene el Id, Nombre
    * y Status del Area.
    * 
    * @param dbs Sesión de la BD 
    * @param id Identificación del Area
    * @return Area objeto con los datos básicos (Id, Nombre y Status) 
    */
   public Area getArea(DbSession dbs, int id) throws AppException {
      try {
         DbHelper.beginRead(dbs);
         Permisos.checkAccess(dbs, 0);

         // Returns null, not an error, when no area has this id.
         Area area = queryArea(dbs, id);
         DbHelper.finish(dbs);
         return area;
         
      } catch(Exception e) {
         throw DbHelper.handleError(dbs, e);
      }
   }
   
   
   /**
    * Consulta los datos básicos de un Area. Sólo obtiene el Id, Nombre
    * y Status del Area.
    * 
    * @param dbs Sesión de la BD 
    * @param id Identificación del Area
    * @return Area objeto con los datos básicos (Id, Nombre y Status), o null si no existe
    */
   static Area queryArea(DbSession dbs, int id) throws SQLException {

      Statement st = DbHelper.getConnection(dbs).createStatement(
         ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      ResultSet rs = st.executeQuery(
         "SELECT * FROM Area WHERE Id="+id);
      
      // With no row, the statement is closed and null is returned.
      if (!rs.next()) {
         st.close();
         return null;
      }
      
      Area area = new Area();
      // The id comes from the parameter, not the row.
      area.id = id;
      area.name = rs.getString("Nombre");
      area.inactive = rs.getInt("Inactiva");
      st.close();
      return area;
   }

   
   /**
    * Actualiza los datos de un Area.
    * 
    * @param dbs Sesión de la BD 
    * @param area objeto con los datos del Area a actualizar
    */
   public void updateArea(DbSession dbs, Area area) 
      throws AppException 
   {
      try {
         DbHelper.beginWrite(dbs);
         Permisos.checkAccess(dbs, 0);

         // Validation runs before the name check, so invalid data fails with its own message.
         // Renaming an area to its current name is allowed, because the area itself is excluded
         // from the check.
         area.validate();

         /* verifica unicidad */
         if(existsAreaName(dbs, area.name, area.id)) throw new AppException(
            "Ya existe otra Área registrada con "+
            "ese Nombre. No se puede modificar.");
         
         /* actualiza Area */
         PreparedStatement ps = DbHelper.getConnection(dbs).prepareStatement(
            "UPDATE Area SET Nombre=?, Inactiva=? WHERE Id=?");
         // The statement is closed even if the update fails. An id with no row updates nothing and
         // raises no error here.
         try {
            ps.setString(1, area.name);
            ps.setInt(2, area.inactive);
            ps.setInt(3, area.id);
            ps.executeUpdate();
         } finally {
            ps.close();
         }
         DbHelper.finish(dbs);
         
         
      } catch (Exception e) {
         throw DbHelper.handleError(dbs, e);
      }
   }

   
   /**
    * Agrega una nueva Area. El Id se genera automáticamente.
    * 
    * @param dbs Sesión de la BD 
    * @param area objeto con los datos del Area a agregar
    * @return retorna el Id asignado
    */
   public int addArea(DbSession dbs, Area area) throws AppException {
      try {
         // A transaction is used so the name check, the id allocation and the insert are committed
         // together, or rolled back through handleError.
         DbHelper.beginTransaction(dbs);
         Permisos.checkAccess(dbs, 0);

         area.validate();
         
         /* verifica unicidad */
         if(existsAreaName(dbs, area.name, null)) throw new AppException(
            "Ya existe un Área con ese Nombre. "+
            "No se puede agregar.");
         
         // This writes the new id into the caller's object. If the insert then fails, area.id
         // keeps the allocated value.
         area.id = DbHelper.nextId(dbs, "Area");      
         insertArea(dbs, area);
         DbHelper.commitTransaction(dbs);
         return area.id;
         
      } catch (Exception e) {
         throw DbHelper.handleError(dbs, e); 
      }
   }
   
   /**
    * Inserta el Area en la BD.
    * 
    * @param dbs Sesión de la BD 
    * @param area objeto con los datos del Area a insertar
    * @return retorna el Id del Area
    */
   static int insertArea(DbSession dbs, Area area) throws SQLException {
      
      /* insertando Area */
      String sql1 = "INSERT INTO Area (id, nombre, inactiva) "+
         "VALUES (?, ?, ?)";
      // area.id must already be set, because no id is generated here.
      PreparedStatement ps = DbHelper.getConnection(dbs).prepareStatement(sql1);
      try {
         ps.setInt(1, area.id);
         ps.setString(2, area.name);
         ps.setInt(3, area.inactive);
         ps.executeUpdate();
      } finally {
         ps.close();
      }
      return area.id;
   }

   /**
    * With excludedId null, every area is checked (adding). Otherwise that id is ignored, so an
    * area does not collide with itself (updating).
    */
   private static boolean existsAreaName(DbSession dbs, String name, Integer excludedId) throws SQLException {
      String sql = "SELECT Id FROM Area WHERE Nombre=?";
      if(excludedId!=null) sql += " AND Id<>?";
      PreparedStatement ps = DbHelper.getConnection(dbs).prepareStatement(sql);
      try {
         ps.setString(1, name);
         if(excludedId!=null) ps.setInt(2, excludedId.intValue());
         ResultSet rs = ps.executeQuery();
         // True as soon as one matching row exists.
         return rs.next();
      } finally {
         ps.close();
      }
   }
   
   
   /**
    * Elimina los datos de un Area
    * 
    * @param dbs Sesión de la BD 
    * @param id Id del Area a eliminar 
    */
   public void deleteArea(DbSession dbs, int id) 
      throws AppException 
   {
      try {
         DbHelper.beginWrite(dbs);
         Permisos.checkAccess(dbs, 0);

         /* verifica referencias a Area */
         Vector rows = DbHelper.queryRows(dbs, 
            "SELECT * FROM OrdenTrabajo WHERE IdArea="+id);
         // Deletion is refused if any work order still refers to the area. An id with no row
         // deletes nothing and raises no error.
         if(rows.size()>0) throw new AppException(
            "Hay órdenes de trabajo asociadas al área. "+
            "No se puede eliminar.");
         
         /* borra registro */
         DbHelper.executeUpdate(dbs,"DELETE FROM Area WHERE Id="+id);
         DbHelper.finish(dbs);
         
      } catch (Exception e) {
         throw DbHelper.handleError(dbs, e);
      }
   }
}
