/*
 * Copies a mailing list into a new list with a generated name in a target domain. It creates the
 * list for the target owner, subscribes every subscriber of the source list, and then applies the
 * source list's settings to the new list. execute() runs setup(), copy() and logout() in that
 * order.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.elroro.util.Log;

/**
 * Copies a Mailing List.
 */
public class CopyMailingList extends CommunigateCLIBase
{
    private String account;
    private String domain;
    private String list;
    private String name;

    public void setList(String address) throws BuildException
    {
        String[] bits = address.split("@");
        if (bits.length < 2)
        {
            throw new BuildException("invalid list address");
        }
        list = address;
        name = bits[0];
    }

    public void setTo(String address) throws BuildException
    {
        String[] bits = address.split("@");
        if (bits.length < 2)
        {
            throw new BuildException("invalid to address");
        }
        account = bits[0];
        domain = bits[1];
    }

    // Body.

    public void copy() throws CGProException
    {
        // Create new list.

        String cAddress = name.toLowerCase() + System.currentTimeMillis();
        // The new name is the lowercased source name followed by the current millisecond count,
        // placed in the target domain.
        String newName = cAddress + '@' + domain;
        Log.console("CopyMailingList.copy() : new list [" + newName + "]");

        getCli().createList(newName, account);

        // Add list subscribers.

        Vector subscribers = getCli().listSubscribers(list, null, 0);
        for (Object subscriber : subscribers)
        {
            // Each subscriber is added with silence true and confirm false, in the same argument
            // order that ModifyMailingList uses.
            getCli().list(newName, "subscribe", subscriber.toString(), true, false);
            Log.console("CopyMailList.copy() : copied " + subscriber);
        }

        // Update the list with the settings of the
        // original list.

        Hashtable properties = getCli().getList(list);
        getCli().updateList(newName, properties);
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            copy();
        }
        catch (CGProException ex)
        {
            throw new BuildException(ex);
        }
        finally
        {
            logout();
        }
    }
}
