/*
 * Ant task that writes the names of all mailboxes of the configured account to the console log, in
 * sorted order.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import java.util.Hashtable;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.elroro.util.Log;

/**
 * Lists the mailboxes of an account.
 */
public class ListMailboxes extends CommunigateCLIBase
{
    private void list() throws CGProException
    {
        // Get list of mailboxes.

        Hashtable map = getCli().listMailboxes(getAccount(), null, null);
        // The names are the keys of the CLI's result table; the TreeSet puts them in natural
        // order, which iterating the Hashtable would not guarantee.
        TreeSet boxes = new TreeSet();
        boxes.addAll(map.keySet());

        // List.

        for (Object box : boxes)
        {
            Log.console("ListMailboxes.list() : box [" + box + "]");
        }
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            list();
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
