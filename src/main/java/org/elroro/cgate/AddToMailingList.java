/*
 * Subscribes the configured address to the configured mailing list through the inherited CLI
 * connection.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

/**
 * Add to a Mailing List.
 */
public class AddToMailingList extends ModifyMailingList
{
    public void operate() throws CGProException
    {
        getCli().list(list, "subscribe", address, silence, confirm);
    }
}
