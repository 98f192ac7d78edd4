/*
 * Lists employees with their commune, contact data and branch, optionally limited by branch and
 * job, and hiding inactive ones unless asked. Employees with a branch and those without one come
 * from two UNION ALL branches that share the same filter.
 */
package facturacion.servidor;

import reutil.DataTable;

public class EmployeeReport {

    public static reutil.DataTable buildEmployeeReport(reutil.DbSession session, int orden, int idSucursal, int idCargo, boolean incluirInactivos) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE EMPLEADOS");
		String filtro="";
		if (idSucursal!=-1) {
			// The second branch requires a null idSucursal, so with this filter only first-branch
			// rows remain.
			filtro+="AND a.idSucursal="+idSucursal+" ";
			tabla.addFiltro("Sucursal",SucursalDao.loadNombreSucursal(session,idSucursal));
		}
		if (idCargo!=-1) {
			// Matches employees holding the job in EmpCar, whichever other jobs they also hold.
			filtro+="AND a.id IN (SELECT IdEmpleado FROM EmpCar WHERE IdCargo="+idCargo+") ";
			tabla.addFiltro("Cargo",CargoDao.findNombreById(session,idCargo));
		}
		if (!incluirInactivos) {
			filtro+="AND a.Inactivo=0 ";
			tabla.addFiltro("Filtro","No se incluyen inactivos");
		}
		// a.id>1 drops ids 0 and 1 in both branches; the inner join on Comuna omits employees
		// without a matching commune.
		String sql="SELECT a.id, a.rut AS A_RUT, a.nombre AS A_NOMBRE, b.Nombre, a.Fono1, a.Email, c.nombre "+
		"FROM Empleado a, Comuna b, Sucursal c "+
		"WHERE a.IdComuna=b.Id AND a.idSucursal=c.id AND a.id>1 "+filtro+
		"UNION ALL "+
		"SELECT a.id, a.rut AS A_RUT, a.nombre AS A_NOMBRE, b.Nombre, a.Fono1, a.Email, '' "+
		"FROM Empleado a, Comuna b "+
		"WHERE a.IdComuna=b.Id AND a.idSucursal IS NULL AND a.id>1 "+filtro;
		// Any orden other than 0 or 1 leaves rows unsorted.
		if (orden==0) {
			sql+="ORDER BY A_NOMBRE, A_RUT";
		} else if (orden==1) {
			sql+="ORDER BY A_RUT";
		}
        tabla.loadQuery(session,sql);
		tabla.setKeyColumn(0,"idEmpleado");
		tabla.addFiltro("Total de Empleados",tabla.rowCount());
		tabla.setHeaders(new String[]{"RUT","Nombre","Comuna","Fono","Email","Sucursal"});
        return tabla;
    }
	
}
