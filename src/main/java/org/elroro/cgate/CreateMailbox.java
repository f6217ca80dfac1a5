/*
 * Ant task that creates one named mailbox in the configured account through the CLI. It runs
 * setup() first and logout() in a finally block, and turns CLI errors into a BuildException.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import org.apache.tools.ant.BuildException;

/**
 * Creates a mailbox.
 */
public class CreateMailbox extends CommunigateCLIBase
{
    private String mailbox;

    public void setMailbox(String mailbox)
    {
        this.mailbox = mailbox;
    }

    // Body.

    public void create() throws CGProException
    {
        // Create mailbox.

        getCli().createMailbox(getAccount(), mailbox, null);
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            create();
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
