/*
 * Two public texts; the no-argument constructor leaves both null.
 */
package reutil;

import java.io.Serializable;

/** A label and its content printed at the foot of a document, or a signature's name and post. */
public class FooterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String label;
    public String value;

    public FooterItem() {
    }

    public FooterItem(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
