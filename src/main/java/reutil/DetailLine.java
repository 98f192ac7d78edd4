/*
 * A plain serializable holder with no behaviour: the line's text and its print settings as public
 * fields that callers read and set directly.
 */
package reutil;

import java.io.Serializable;

/** One line of the detail of a printed letter layout: its text and how it is printed. */
public class DetailLine implements Serializable {
    private static final long serialVersionUID = 1L;

    public String texto;
    public int porteLetra;
    public String tipoLetra;
    public int negrita;
    public int italic;
    public int subrayado;
    public int sp;
    public int interlineado;
    public int align;
    public String comando;
}
