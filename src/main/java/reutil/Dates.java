package reutil;

/**
 * DateFormatter under the name Dates.
 */
public class Dates extends DateFormatter
{
}
