package reutil;

/**
 * DateFormatter under the name DateUtils.
 */
public class DateUtils extends DateFormatter
{
}
