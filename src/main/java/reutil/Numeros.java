package reutil;

/**
 * CodeValidator under the name Numeros.
 */
public class Numeros extends CodeValidator
{
}
