package reutil;

/**
 * Stand-in: the program once kept a handle to a native library (a DLL) of its own here. That
 * library cannot be had, and nothing in the code calls it: the server's only reference is a field
 * that stays null. This class has no members.
 */
public class NativeBridge
{
}
