/*
 * Base for Ant tasks that administer a mail server through a CGProCLI session and, for some tasks,
 * read mailboxes over IMAP with JavaMail. Ant calls the setters from task attributes. setup() then
 * opens the CLI connection that getCli() hands to subclasses, and each subclass's execute() calls
 * logout() in a finally block. getCli() returns null until setup() or reconnect() has run.
 * getImapConnection() logs into the configured account with a password supplied by the caller, not
 * with the admin credentials.
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProCLI;
import com.stalker.CGPro.CGProException;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.tools.ant.Task;
import org.elroro.util.Log;

public abstract class CommunigateCLIBase extends Task
{
    // Available via Ant.

    private String server = "mailhost.example";
    /**
     * Port of the CLI connection, exposed to Ant as the port attribute through setPort and
     * getPort.
     */
    private int pwdPort = 106;
    private int imapPort = 143;
    private String adminUser;
    private String adminPass;
    private String account;

    // Implementation.

    private CGProCLI cli;

    // Ant variable accessors.

    public void setServer(String server)
    {
        this.server = server;
    }

    public String getServer()
    {
        return this.server;
    }

    public void setPort(int port)
    {
        pwdPort = port;
    }

    public int getPort()
    {
        return pwdPort;
    }

    public void setImapPort(int port)
    {
        imapPort = port;
    }

    public void setAdminUser(String user)
    {
        adminUser = user;
    }

    public void setAdminPass(String pass)
    {
        adminPass = pass;
    }

    public CGProCLI getCli()
    {
        return cli;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public String getAccount()
    {
        return account;
    }

    // CLI setup.

    public void setup() throws CGProException
    {
        Log.console("CommunigateCLIBase.setup() : server [" + server + ":" + pwdPort + "]");
        Log.console("CommunigateCLIBase.setup() : login [" + adminUser + "]");
        Log.console("CommunigateCLIBase.setup() : password [****]");

        // reconnect() logs out any earlier connection first, so calling setup() twice does not
        // leave a second session open.
        reconnect();

        Log.console("CommunigateCLIBase.setup() : connected");
    }

    public void logout()
    {
        // Errors during logout are swallowed, so it can run in finally blocks without hiding the
        // exception that is already propagating.
        try
        {
            if (cli != null)
            {
                cli.logout();
            }
        }
        catch (Exception ignore) { }
    }

    public void reconnect() throws CGProException
    {
        logout();
        cli = new CGProCLI(server, pwdPort, adminUser, adminPass);
    }

    // Connect via IMAP.

    public Store getImapConnection(String password) throws MessagingException
    {
        // Build properties, create session.

        Properties props = new Properties();
        // The user property and the authenticator both take account, so the IMAP login name is
        // whatever was given to setAccount.
        props.put("mail.imap.host", server);
        props.put("mail.imap.port", Integer.toString(imapPort));
        props.put("mail.imap.user", account);

        // Create session.

        Authenticator auth = new CommunigateAuth(password);
        Session session = Session.getInstance(props, auth);
        Store store = session.getStore("imap");
        // connect() is given no credentials here; JavaMail obtains them from CommunigateAuth. The
        // caller owns the returned store and must close it.
        store.connect();

        return store;
    }

    private class CommunigateAuth extends Authenticator
    {
        private PasswordAuthentication passwordAuth;

        private CommunigateAuth(String password)
        {
            passwordAuth = new PasswordAuthentication(account, password);
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return passwordAuth;
        }
    }

}
