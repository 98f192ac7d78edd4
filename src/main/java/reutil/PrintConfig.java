/*
 * Holds one row of ConfigImpCB as public fields with no logic. Texts start as empty strings and
 * the BigDecimal measures start at zero, so a newly built layout has no null fields, and the int
 * fields start at 0. The code, the description and each of the three extra texts has its own
 * porteLetra and enNegrita field.
 */
package reutil;

import java.io.Serializable;
import java.math.BigDecimal;

/** Layout of a sheet of bar-code labels (table ConfigImpCB). */
public class PrintConfig implements Serializable
{
    public int id;
    public int porDefecto;
    public String nombre = "";
    public int porteX;
    public int porteY;
    public BigDecimal primeraX = BigDecimal.ZERO;
    public BigDecimal primeraY = BigDecimal.ZERO;
    public BigDecimal porteEtiqX = BigDecimal.ZERO;
    public BigDecimal porteEtiqY = BigDecimal.ZERO;
    public BigDecimal espacioX = BigDecimal.ZERO;
    public BigDecimal espacioY = BigDecimal.ZERO;
    public int nFilas;
    public int nCols;
    public int imprimirBarras;
    public int nFilasDescripcion;
    public String textoAdic1 = "";
    public String textoAdic2 = "";
    public String textoAdic3 = "";
    public int porteLetraCodigo;
    public int porteLetraDescripcion;
    public int porteLetraAdic1;
    public int porteLetraAdic2;
    public int porteLetraAdic3;
    public int enNegritaCodigo;
    public int enNegritaDescripcion;
    public int enNegritaAdic1;
    public int enNegritaAdic2;
    public int enNegritaAdic3;
    public int dpi;
    public int margenIzq;
    public int margenDer;
}
