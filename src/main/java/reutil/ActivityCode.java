/*
 * Plain serializable holder of a numeric code and its name.
 */
package reutil;

import java.io.Serializable;

/** An economic activity code of the company (table CodigoActEco). */
public class ActivityCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public int code;
    public String name;
}
