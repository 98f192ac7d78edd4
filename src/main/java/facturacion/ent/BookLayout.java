/*
 * Page layout settings for a printed book; validate requires a font name and positive page sizes.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class BookLayout implements Serializable {
    public int porteX;
    public int porteY;
    public int margenSup;
    public String tipoLetra;
    public int nPaginaX;
    public int nPaginaY;
    public int mostrarResumenIvas;
    public int mostrarControlRecargosIvaEnCero;
    public int nombreSolo1Linea;

    public void validate() throws AppException {
        // The font name is checked trimmed but stored as given.
        if (tipoLetra == null || tipoLetra.trim().length() == 0) throw new AppException("Debe indicar el TIPO DE LETRA.");
        if (porteX <= 0 || porteY <= 0) throw new AppException("El tamaño de la página debe ser mayor que cero.");
    }
}
