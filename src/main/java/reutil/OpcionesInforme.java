/*
 * Plain serializable holder of int report settings with no behavior; every field starts at 0 and
 * any value is accepted as set.
 */
package reutil;

import java.io.Serializable;

/** How reports are printed (table OpcionesInf). */
public class OpcionesInforme implements Serializable {
    private static final long serialVersionUID = 1L;

    public int porteLetra;
    public int usarLogo;
    public int nDecMinVistosCant;
    public int nDecMinVistosPrec;
    public int intercalarTonalidades;
    public int alinearCeldasADerecha;
    public int cabecerasBlancas;
}
