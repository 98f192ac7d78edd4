/*
 * A plain serializable pair of public fields; nothing here checks that dia stays within 1 to 7.
 */
package reutil;

import java.io.Serializable;

/**
 * A weekday (1 Monday to 7 Sunday) with a time of day: a weekly schedule entry.
 */
public class DiaHora implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int dia;
    public SqlTime hora;
}
