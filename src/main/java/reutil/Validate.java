package reutil;

/**
 * CodeValidator under the name Validate.
 */
public class Validate extends CodeValidator
{
}
