package reutil;

/**
 * CodeValidator under the name Validators.
 */
public class Validators extends CodeValidator
{
}
