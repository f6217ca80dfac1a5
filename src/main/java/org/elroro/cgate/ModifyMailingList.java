/*
 * Shared base for the subscribe and unsubscribe tasks. It holds the list address, the member
 * address and the flags set from Ant attributes, and execute() runs setup(), the subclass's
 * operate() and logout() in that order.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import org.apache.tools.ant.BuildException;

/**
 * Modifies a subscription to a Mailing List.
 */
public abstract class ModifyMailingList extends CommunigateCLIBase
{
    String address;
    boolean confirm = false;
    String list;
    String name;
    /**
     * By default no confirmation is requested and no notification is sent; setNotify(true) clears
     * silence.
     */
    boolean silence = true;

    public abstract void operate() throws CGProException;

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setConfirm(boolean confirm)
    {
        this.confirm = confirm;
    }

    public void setList(String address) throws BuildException
    {
        String[] bits = address.split("@");
        // An address with no non-empty part after '@' throws a BuildException; for example,
        // "news@" splits into a single part.
        if (bits.length < 2)
        {
            throw new BuildException("invalid list address");
        }
        list = address;
        name = bits[0];
    }

    public void setNotify(boolean notify)
    {
        this.silence = !notify;
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            operate();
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
