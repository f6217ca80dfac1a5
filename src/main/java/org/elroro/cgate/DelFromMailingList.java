package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

/**
 * Removes from a Mailing List.
 */
public class DelFromMailingList extends ModifyMailingList
{
    public void operate() throws CGProException
    {
        // Unsubscribes the address, using the same notify and confirm flags as the subscribe task.
        getCli().list(list, "unsubscribe", address, silence, confirm);
    }
}
