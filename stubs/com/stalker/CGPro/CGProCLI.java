package com.stalker.CGPro;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the mail server's admin CLI library: each call is sent over TCP, as Java objects,
 * to the stand-in server (org.elroro.standin.StandInServer), which carries it out and answers.
 */
public class CGProCLI
{
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    public CGProCLI(String host, int port, String login, String password) throws CGProException
    {
        try
        {
            socket = new Socket(host, port);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }
        catch (IOException ex)
        {
            throw new CGProException("cannot connect to [" + host + ":" + port + "] : " + ex);
        }
        call("login", login, password);
    }

    public void logout() throws IOException
    {
        socket.close();
    }

    // Account settings.

    public Hashtable getAccountSettings(String account) throws CGProException
    {
        return (Hashtable) call("getAccountSettings", account);
    }

    public void setAccountSettings(String account, Hashtable settings) throws CGProException
    {
        call("setAccountSettings", account, settings);
    }

    // Mailboxes.

    public void createMailbox(String account, String mailbox, String authAccount)
        throws CGProException
    {
        call("createMailbox", account, mailbox);
    }

    public void deleteMailbox(String account, String mailbox, String authAccount)
        throws CGProException
    {
        call("deleteMailbox", account, mailbox);
    }

    public void renameMailbox(String account, String mailbox, String newName, String authAccount)
        throws CGProException
    {
        call("renameMailbox", account, mailbox, newName);
    }

    public Hashtable listMailboxes(String account, String filter, String authAccount)
        throws CGProException
    {
        return (Hashtable) call("listMailboxes", account, filter);
    }

    public Hashtable getMailboxInfo(String account, String mailbox, String authAccount)
        throws CGProException
    {
        return (Hashtable) call("getMailboxInfo", account, mailbox);
    }

    // Mailing lists.

    public void createList(String list, String owner) throws CGProException
    {
        call("createList", list, owner);
    }

    public Hashtable getList(String list) throws CGProException
    {
        return (Hashtable) call("getList", list);
    }

    public void updateList(String list, Hashtable settings) throws CGProException
    {
        call("updateList", list, settings);
    }

    public void list(String list, String operation, String subscriber, boolean silently,
        boolean confirm) throws CGProException
    {
        call("list", list, operation, subscriber, silently, confirm);
    }

    public Vector listSubscribers(String list, String filter, int limit) throws CGProException
    {
        // filter and limit are never sent, so every subscriber comes back; in the real library
        // they narrow and cap the list.
        return (Vector) call("listSubscribers", list);
    }

    public Hashtable getSubscriberInfo(String list, String subscriber) throws CGProException
    {
        return (Hashtable) call("getSubscriberInfo", list, subscriber);
    }

    public Hashtable getDomainLists(String domain) throws CGProException
    {
        return (Hashtable) call("getDomainLists", domain);
    }

    // Protocol.

    private Object call(Object... request) throws CGProException
    {
        Object answer;
        try
        {
            // Reset so that a table sent again goes whole, not as a reference to its first copy.
            out.writeObject(request);
            out.reset();
            out.flush();
            answer = in.readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            throw new CGProException("connection failed : " + ex);
        }
        if (answer instanceof CGProException)
        {
            throw (CGProException) answer;
        }
        return answer;
    }
}
