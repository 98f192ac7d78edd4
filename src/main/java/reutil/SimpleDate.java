/*
 * Adds no members to DateValue and only fixes the serialVersionUID.
 */
package reutil;

/**
 * A date: DateValue under the name SimpleDate.
 */
public class SimpleDate extends DateValue
{
    private static final long serialVersionUID = 1L;
}
