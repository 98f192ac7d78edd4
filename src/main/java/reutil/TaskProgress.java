package reutil;

import java.io.Serializable;

/** How far a background job has come: items handled and whether it has ended. */
public class TaskProgress implements Serializable
{
    public int count;
    public boolean done;

    public TaskProgress(int count, boolean done)
    {
        this.count = count;
        this.done = done;
    }
}
