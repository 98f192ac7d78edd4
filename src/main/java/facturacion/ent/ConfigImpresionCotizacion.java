/*
 * Holds print layout settings: integer switches and sizes, free texts and the itemsPie vector.
 * prepareForSave replaces eleven text fields with what Util.escapeSql returns for them, and
 * codigoISO and codigoIso are among them as separate fields. toPoints is a static unit conversion
 * that needs no instance.
 */
package facturacion.ent;

import reutil.Util;
import java.io.Serializable;
import java.util.Vector;

public class ConfigImpresionCotizacion implements Serializable {
    public int mostrarKilos;
    public int mostrarFirmaVendedor;
    public String cargoFirmaVendedor;
    public int detalleExtendidoAlFinal;
    public String codigoISO;
    public int mostrarAno;
    public String tipoLetra;
    public int porteLetraEsquina;
    public int detallesSoloMayusculas;
    public String textoEsquina;
    public int interlineadoTextoEsquina;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public int textoEsquinaConTitulo;
    public int textoEsquinaCentrado;
    public int conLogo;
    public int logoALaDerecha;
    public int anchoMaxLogo;
    public int altoMaxLogo;
    public String textoArribaDet;
    public String textoAbajoDet;
    public String textoComentario;
    public int comentarioConTitulo;
    public String textoAbajoAceptacionCliente;
    public int porteLetraDetalles;
    public int conDireccion;
    public int conComuna;
    public int conCiudad;
    public int conFono;
    public int conFax;
    public int conColNItem;
    public int conColCodigo;
    public int conColUnidad;
    public int usarCodsBarra;
    public int usarCodsCli;
    public String textoAlPie;
    public int unaSolaLineaAlPie;
    public int usarDiasValidez;
    public int vendedorAbajo;
    public int vendedorAbajoIzq;
    public int conAceptacionCliente;
    public int orientacionH;
    public int centrarLogosAbajo;
    public int topeImpY;
    public int ahorrarLineas;
    public int imgsAbajoDesc;
    public String prefNumeroPD;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;
    public Vector itemsPie = new Vector();
    /**
     * This is a separate field from codigoISO despite the near-identical name. prepareForSave
     * escapes each of them on its own and never copies one into the other.
     */
    public String codigoIso;

    /** The texts go between quotes into the statement: never null, quotes doubled. */
    public void prepareForSave() {
        // Only String fields pass through here. Every int field and the itemsPie vector are left
        // untouched.
        cargoFirmaVendedor = Util.escapeSql(cargoFirmaVendedor);
        codigoISO = Util.escapeSql(codigoISO);
        tipoLetra = Util.escapeSql(tipoLetra);
        textoEsquina = Util.escapeSql(textoEsquina);
        textoArribaDet = Util.escapeSql(textoArribaDet);
        textoAbajoDet = Util.escapeSql(textoAbajoDet);
        textoComentario = Util.escapeSql(textoComentario);
        textoAbajoAceptacionCliente = Util.escapeSql(textoAbajoAceptacionCliente);
        textoAlPie = Util.escapeSql(textoAlPie);
        prefNumeroPD = Util.escapeSql(prefNumeroPD);
        codigoIso = Util.escapeSql(codigoIso);
    }

    /** Millimetres to PDF points (1/72 inch), rounded. */
    public static int toPoints(int mm) {
        // mm * 72 is computed as integer math and then divided by 25.4 as a double. A width of 210
        // gives 15120 / 25.4 = 595.28, which rounds to 595. A height of 297 gives 841.89, which
        // rounds to 842.
        return (int) Math.round(mm * 72 / 25.4);
    }
}
