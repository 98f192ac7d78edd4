/*
 * A serializable holder of two DateValue fields, both null until set.
 */
package reutil;

import java.io.Serializable;

/** A received e-mail's record: when it arrived and when it was processed. */
public class ReceivedEmail implements Serializable
{
    public DateValue receivedDate;
    public DateValue processedDate;
}
