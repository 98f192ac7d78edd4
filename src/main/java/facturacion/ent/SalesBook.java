/*
 * Serializable book header with a yyyymm period in anomes, a state, revision counts and notes. Its
 * period is turned into text by periodoTexto, which every describe and name alias reaches through
 * getPeriodo, and into a reutil.MonthPeriod by periodo(). States become names through the ESTADOS
 * table. fillDefaults, reached from initDefaults, prepare and prepareXml, turns a null codAutRec
 * or obs into a trimmed empty string.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateFormatter;
import reutil.DateValue;

public class SalesBook implements Serializable {

    public int anomes;
    public char bookType;
    public String codAutRec;
    public int estado;
    public BigDecimal factorIvaUsoComun;
    public DateValue fechaEmision;
    public long folioNotif;
    public int id;
    public int idPC;
    public int nRevision;
    public int nRevisiones;
    public String obs;
    public int tipo;
    public int tipoLibro;







    public void fillDefaults() {
        codAutRec = codAutRec == null ? "" : codAutRec.trim();
        obs = obs == null ? "" : obs.trim();
    }







    public void initDefaults() {
        fillDefaults();
    }





    public void prepare() {
        fillDefaults();
    }

    /**
     * Indexed by state number; slot 0 holds empty text, so state 0, like any value out of range,
     * is named "".
     */
    private static final String[] ESTADOS = {"", "En ingreso", "Enviado", "Cerrado", "En rectificaci\u00f3n", "Anulado", "Declarado"};

    /** A period yyyymm as month name and year, e.g. "Agosto 2014"; other text stays as it is. */
    public static String periodoTexto(String periodo) {
        if (periodo == null) {
            return "";
        }
        String p = periodo.trim();
        // Only exactly six digits take this path, and only a month of 01..12 is looked up;
        // "201413" and "2014-08" come back trimmed but otherwise unchanged.
        if (p.matches("\\d{6}")) {
            int mes = Integer.parseInt(p.substring(4));
            if (mes >= 1 && mes <= 12) {
                return DateFormatter.MONTH_NAMES[mes] + " " + p.substring(0, 4);
            }
        }
        return p;
    }

    /** Texts trimmed before the book's XML is built. */
    public void prepareXml() {
        prepare();
    }

    public static String describePeriod(String periodo) {
        return periodoTexto(periodo);
    }

    public static String describePeriodo(String periodo) {
        return periodoTexto(periodo);
    }

    public static String nombrePeriodo(String periodo) {
        return periodoTexto(periodo);
    }

    /** The book's month, e.g. "Agosto 2014". */
    public String getPeriodo() {
        // An unset anomes of 0 becomes "0", which is not six digits long, so the text returned is
        // "0".
        return periodoTexto(String.valueOf(anomes));
    }

    public String describir() {
        return getPeriodo();
    }

    public String descripcion() {
        return getPeriodo();
    }

    public String getDescripcion() {
        return getPeriodo();
    }

    public String getDescription() {
        return getPeriodo();
    }

    public String getName() {
        return getPeriodo();
    }

    public String getNombre() {
        return getPeriodo();
    }

    public String getNombrePeriodo() {
        return getPeriodo();
    }

    /** The book's month. */
    public reutil.MonthPeriod periodo() {
        // 201408 splits into month 201408 % 100 = 8 and year 201408 / 100 = 2014.
        return new reutil.MonthPeriod(anomes % 100, anomes / 100);
    }

    /** The name of a book state: 1 in entry, 2 sent, 3 closed, 4 in rectification, 5 cancelled, 6 declared. */
    public static String nombreEstado(int estado) {
        // The bounds test turns negative or too-large states into "" instead of an
        // ArrayIndexOutOfBoundsException.
        return estado >= 0 && estado < ESTADOS.length ? ESTADOS[estado] : "";
    }

    public static String estadoName(int estado) {
        return nombreEstado(estado);
    }

    public static String estadoNombre(int estado) {
        return nombreEstado(estado);
    }

    public static String stateName(int estado) {
        return nombreEstado(estado);
    }

    public static String statusName(int estado) {
        return nombreEstado(estado);
    }
}
