/*
 * Ant task that deletes one named mailbox from the configured account through the CLI. It runs
 * setup() first and logout() in a finally block, and turns CLI errors into a BuildException.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import org.apache.tools.ant.BuildException;

/**
 * Deletes a mailbox.
 */
public class DeleteMailbox extends CommunigateCLIBase
{
    private String mailbox;

    public void setMailbox(String mailbox)
    {
        this.mailbox = mailbox;
    }

    // Body.

    public void delete() throws CGProException
    {
        // Delete mailbox.

        getCli().deleteMailbox(getAccount(), mailbox, null);
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            delete();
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
