/*
 * A serializable holder of three public String fields, all null until set.
 */
package reutil;

import java.io.Serializable;

/** Three texts that go together. */
public class StringTriple implements Serializable {
    private static final long serialVersionUID = 1L;

    public String first;
    public String second;
    public String third;
}
