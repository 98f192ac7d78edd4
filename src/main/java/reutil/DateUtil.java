package reutil;

/**
 * DateFormatter under the name DateUtil.
 */
public class DateUtil extends DateFormatter
{
}
