package reutil;

/**
 * DateFormatter under the name Fechas.
 */
public class Fechas extends DateFormatter
{
}
