package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class BlockException implements Serializable {
    public int id;
    public DateValue fechaDesde;
    public DateValue fechaHasta;
    public int todoUsuario;
    public int todaSucursal;
    public Vector<Integer> tiposDoc = new Vector<>();
    public Vector<String> usuarios = new Vector<>();
    public Vector<Integer> sucursales = new Vector<>();

    public void validate() throws AppException {
        if (fechaDesde == null || fechaHasta == null) throw new AppException("Debe indicar el rango de FECHAS.");
        // Equal dates pass, so a single-day range is allowed.
        if (fechaDesde.compareTo(fechaHasta) > 0) throw new AppException("La fecha DESDE no puede ser posterior a la fecha HASTA.");
        // Document types are always required; users and branches are required only when their
        // all-flag is 0.
        if (tiposDoc.size() == 0) throw new AppException("Debe indicar al menos un TIPO de documento.");
        if (todoUsuario == 0 && usuarios.size() == 0) throw new AppException("Debe indicar al menos un USUARIO.");
        if (todaSucursal == 0 && sucursales.size() == 0) throw new AppException("Debe indicar al menos una SUCURSAL.");
    }
}
