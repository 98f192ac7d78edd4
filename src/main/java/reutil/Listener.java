/*
 * Single callback interface: implementers receive every event of a job through onEvent alone.
 */
package reutil;

/** Told of an event of a running job: its source, a code and optional data. */
public interface Listener
{
    void onEvent(Object source, int code, Object data);
}
