/*
 * A plain serializable pair of public fields with no checks.
 */
package reutil;

import java.io.Serializable;

/**
 * An id with a time of day (a branch and its hour).
 */
public class IdHora implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int id;
    public SqlTime hora;
}
