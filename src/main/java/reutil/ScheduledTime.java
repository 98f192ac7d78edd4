/*
 * Adds no members to DiaHora and only fixes the serialVersionUID.
 */
package reutil;

/**
 * A weekly schedule entry: DiaHora under the name ScheduledTime.
 */
public class ScheduledTime extends DiaHora
{
    private static final long serialVersionUID = 1L;
}
