/*
 * Keeps accounts, mailing lists and subscribers in memory and mailboxes in GreenMail, so the CLI
 * port and the IMAP port see the same mailboxes. start loads the account. and list. entries from
 * the properties, then one thread accepts CLI connections and each connection gets a thread of its
 * own. perform is synchronized, so calls from different connections run one at a time against the
 * shared maps.
 */
package org.elroro.standin;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.stalker.CGPro.CGProException;

import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the mail server, to try and test the tasks: carries out the calls of the CGProCLI
 * stand-in on one port and serves IMAP for the same accounts on another, through GreenMail.
 */
public class StandInServer
{
    private final Properties config;
    private final GreenMail mail;
    private ServerSocket cliSocket;

    // State, by account and by list address.

    private final Map<String, Hashtable> accounts = new HashMap<>();
    private final Map<String, Hashtable> lists = new HashMap<>();
    private final Map<String, Map<String, Hashtable>> subscribers = new HashMap<>();

    public StandInServer(Properties config)
    {
        this.config = config;
        mail = new GreenMail(new ServerSetup(Integer.parseInt(config.getProperty("imap.port")),
            "localhost", ServerSetup.PROTOCOL_IMAP));
    }

    public static void main(String[] args) throws Exception
    {
        Properties config = new Properties();
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "stubs/standin.properties"))
        {
            config.load(reader);
        }
        new StandInServer(config).start();
        System.out.println("StandInServer.main() : CLI on port [" + config.getProperty("cli.port")
            + "], IMAP on port [" + config.getProperty("imap.port") + "]");
    }

    public void start() throws Exception
    {
        mail.start();
        for (String key : config.stringPropertyNames())
        {
            String name = key.substring(key.indexOf('.') + 1);
            String value = config.getProperty(key);
            if (key.startsWith("account."))
            {
                mail.setUser(name.contains("@") ? name : name + "@localhost", name, value);
                Hashtable settings = new Hashtable();
                settings.put("Password", value);
                accounts.put(name, settings);
            }
            else if (key.startsWith("list."))
            {
                perform(new Object[] { "createList", name, value });
            }
        }
        cliSocket = new ServerSocket(Integer.parseInt(config.getProperty("cli.port")), 50,
            InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    // Connections.

    private void accept()
    {
        while (true)
        {
            try
            {
                Socket socket = cliSocket.accept();
                new Thread(() -> serve(socket)).start();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void serve(Socket socket)
    {
        try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream()))
        {
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

            // The first call logs in as the admin user; a wrong login ends the session.

            Object[] login = (Object[]) in.readObject();
            boolean admin = config.getProperty("admin.user").equals(login[1])
                && config.getProperty("admin.password").equals(login[2]);
            Object answer = admin ? null : new CGProException("wrong admin login [" + login[1] + "]");
            while (true)
            {
                out.writeObject(answer);
                out.reset();
                out.flush();
                if (!admin)
                {
                    return;
                }
                Object[] call = (Object[]) in.readObject();
                try
                {
                    answer = perform(call);
                }
                catch (Exception ex)
                {
                    answer = ex instanceof CGProException ? ex : new CGProException(ex.getMessage());
                }
            }
        }
        catch (EOFException ex)
        {
            // The client logged out.
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Calls.

    private synchronized Object perform(Object[] call) throws Exception
    {
        ImapHostManager imap = mail.getManagers().getImapHostManager();
        switch ((String) call[0])
        {
            // Account settings.

            case "getAccountSettings":
                return settings(call[1]);
            case "setAccountSettings":
                settings(call[1]);
                accounts.put((String) call[1], (Hashtable) call[2]);
                user(call[1]).setPassword((String) ((Hashtable) call[2]).get("Password"));
                return null;

            // Mailboxes.

            case "createMailbox":
                imap.createMailbox(user(call[1]), (String) call[2]);
                return null;
            case "deleteMailbox":
                // Through the store: GreenMail's own delete also calls each IMAP session that once
                // selected the mailbox, and fails on one that logged out without closing it.
                MailFolder box = imap.getFolder(user(call[1]), (String) call[2], true);
                box.deleteAllMessages();
                imap.getStore().deleteMailbox(box);
                return null;
            case "renameMailbox":
                imap.renameMailbox(user(call[1]), (String) call[2], (String) call[3]);
                return null;
            case "listMailboxes":
                Hashtable boxes = new Hashtable();
                GreenMailUser user = user(call[1]);
                // Full names are the INBOX's prefix, then the mailbox name.
                String prefix = imap.getInbox(user).getFullName().replaceFirst("INBOX$", "");
                for (MailFolder folder : imap.listMailboxes(user, call[2] == null ? "*" : (String) call[2]))
                {
                    boxes.put(folder.getFullName().substring(prefix.length()), info(folder));
                }
                return boxes;
            case "getMailboxInfo":
                // An empty table when the mailbox doesn't exist.
                return info(imap.getFolder(user(call[1]), (String) call[2]));

            // Mailing lists.

            case "createList":
                Hashtable settings = new Hashtable();
                settings.put("Owner", call[2]);
                lists.put((String) call[1], settings);
                subscribers.put((String) call[1], new LinkedHashMap<>());
                return null;
            case "getList":
                return list(call[1]);
            case "updateList":
                list(call[1]).putAll((Hashtable) call[2]);
                return null;
            case "list":
                list(call[1]);
                if ("subscribe".equals(call[2]))
                {
                    Hashtable subscriber = new Hashtable();
                    // The silently flag in call[4] is never read, so no notice ever goes to the
                    // subscriber. The real server sends a welcome or goodbye message unless
                    // silently is set.
                    subscriber.put("mode", (Boolean) call[5] ? "pending" : "subscribe");
                    subscribers.get(call[1]).put((String) call[3], subscriber);
                }
                else if ("unsubscribe".equals(call[2]))
                {
                    subscribers.get(call[1]).remove(call[3]);
                }
                else
                {
                    throw new CGProException("unknown list operation [" + call[2] + "]");
                }
                return null;
            case "listSubscribers":
                list(call[1]);
                return new Vector(subscribers.get(call[1]).keySet());
            case "getSubscriberInfo":
                list(call[1]);
                Hashtable info = subscribers.get(call[1]).get(call[2]);
                if (info == null)
                {
                    throw new CGProException("unknown subscriber [" + call[2] + "]");
                }
                return info;
            case "getDomainLists":
                Hashtable names = new Hashtable();
                for (String address : lists.keySet())
                {
                    if (address.endsWith("@" + call[1]))
                    {
                        names.put(address.substring(0, address.lastIndexOf('@')),
                            subscribers.get(address).size());
                    }
                }
                return names;
            default:
                throw new CGProException("unknown command [" + call[0] + "]");
        }
    }

    // Lookups.

    private Hashtable settings(Object account) throws CGProException
    {
        Hashtable settings = accounts.get(account);
        if (settings == null)
        {
            throw new CGProException("unknown account [" + account + "]");
        }
        return settings;
    }

    private GreenMailUser user(Object account) throws CGProException
    {
        settings(account);
        return mail.getUserManager().getUser((String) account);
    }

    private Hashtable info(MailFolder folder)
    {
        Hashtable info = new Hashtable();
        if (folder != null)
        {
            info.put("Messages", folder.getMessageCount());
        }
        return info;
    }

    private Hashtable list(Object list) throws CGProException
    {
        Hashtable settings = lists.get(list);
        if (settings == null)
        {
            throw new CGProException("unknown list [" + list + "]");
        }
        return settings;
    }
}
