/*
 * Ant task that walks the mailing lists returned for the value set as account. For each list, in
 * sorted order, it logs the subscribers and prints every key and value of each subscriber's info
 * table. The account value serves as the domain, and the helpers form list addresses as
 * name@account.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.elroro.util.Log;

/**
 * List the Mailing Lists and their Subscribers.
 */
public class ListMailingListSubscribers extends CommunigateCLIBase
{
    public Hashtable<?, ?> getLists() throws CGProException
    {
        return getCli().getDomainLists(getAccount());
    }

    public Hashtable<?, ?> getInfo(String list, String subscriber)
        throws CGProException
    {
        list = list + "@" + getAccount();
        return getCli().getSubscriberInfo(list, subscriber);
    }

    public Vector<?> getSubscribers(String list)
        throws CGProException
    {
        list = list + "@" + getAccount();
        return getCli().listSubscribers(list, null, 0);
    }

    public void list() throws CGProException
    {
        // Get list of Mailing Lists.

        Hashtable map = getLists();
        TreeSet names = new TreeSet();
        names.addAll(map.keySet());

        // List.

        for (Object name : names)
        {
            Log.console("ListMailingListSubscribers.list() : box [" + name + "]");
            Vector subscribers = getSubscribers(name.toString());
            for (Object subscriber : subscribers)
            {
                Log.console("Subscriber [" + subscriber + "]");
                // Each subscriber costs one more CLI call, and its fields are printed to standard
                // output rather than to the console log.
                Hashtable subscriberInfo = getInfo(name.toString(), subscriber.toString());
                for (Object key : subscriberInfo.keySet())
                {
                    System.out.println("Key " + key + ", Value" + subscriberInfo.get(key));
                }
            }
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
