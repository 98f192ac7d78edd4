package reutil;

/**
 * DateFormatter under the name SqlDate.
 */
public class SqlDate extends DateFormatter
{
}
