package reutil;

/**
 * DateFormatter under the name Formats.
 */
public class Formats extends DateFormatter
{
}
