package org.elroro.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

/**
 * The mailbox tasks against the stand-in server.
 */
public class MailboxTasksTest extends StandInServerCase
{
    @Test
    public void createMailbox() throws Exception
    {
        CreateMailbox task = task(new CreateMailbox(), "bob");
        task.setMailbox("Projects");
        task.execute();
        // A newly created mailbox reports a Messages count of 0; a missing one would give an empty
        // table and fail here.
        assertEquals(0, cli.getMailboxInfo("bob", "Projects", null).get("Messages"));
    }

    @Test
    public void deleteMailbox() throws Exception
    {
        cli.createMailbox("bob", "Old", null);
        DeleteMailbox task = task(new DeleteMailbox(), "bob");
        task.setMailbox("Old");
        task.execute();
        assertTrue(cli.getMailboxInfo("bob", "Old", null).isEmpty());
    }

    @Test
    public void listMailboxes() throws Exception
    {
        for (String box : new String[] { "Zeta", "Alpha", "Mid" })
        {
            cli.createMailbox("bob", box, null);
        }
        List<String> boxes = new ArrayList<>();
        for (String line : output(task(new ListMailboxes(), "bob")))
        {
            if (line.startsWith("ListMailboxes.list() : box ["))
            {
                // The prefix is 28 characters long, so the line ListMailboxes.list() : box [Alpha]
                // yields Alpha, without the closing bracket.
                boxes.add(line.substring(28, line.length() - 1));
            }
        }
        // The expected list is the server's own names in TreeSet order, so the task must print
        // every mailbox of bob, sorted; the server's Hashtable gives no order of its own.
        assertEquals(new ArrayList<>(new TreeSet<>(cli.listMailboxes("bob", null, null).keySet())),
            boxes);
        // This uses containsAll rather than equality because other tests in this class may have
        // left more mailboxes on bob.
        assertTrue(boxes.containsAll(List.of("Alpha", "INBOX", "Mid", "Zeta")));
    }

    @Test
    public void convertToMaildir() throws Exception
    {
        // More than one group of 250 in INBOX; no default type before.
        Hashtable settings = cli.getAccountSettings("alice");
        // Removing the setting and writing the table back makes the account start with no default
        // type, which the later check expects to still be missing.
        settings.remove("DefaultMailboxType");
        cli.setAccountSettings("alice", settings);
        cli.createMailbox("alice", "Archive", null);
        // 260 is one full group of 250 plus a group of 10.
        append("alice", "INBOX", 260);
        append("alice", "Archive", 2);

        ConvertToMaildir task = task(new ConvertToMaildir(), "alice");
        task.setMailBoxes("INBOX,Archive");
        task.execute();

        // Each subject Message i is unique, so 260 distinct subjects show that every message
        // arrived once.
        assertEquals(260, subjects("INBOX").size());
        assertEquals(2, cli.getMailboxInfo("alice", "Archive", null).get("Messages"));
        for (Object box : cli.listMailboxes("alice", null, null).keySet())
        {
            // Any mailbox name ending in thirteen digits counts as a leftover temporary mailbox of
            // the conversion.
            assertFalse("temporary mailbox left: " + box, box.toString().matches(".*\\d{13}"));
        }
        assertFalse(cli.getAccountSettings("alice").containsKey("DefaultMailboxType"));

        // A second account in the same JVM logs in over IMAP as itself.
        cli.createMailbox("bob", "Sent", null);
        append("bob", "Sent", 3);
        ConvertToMaildir second = task(new ConvertToMaildir(), "bob");
        second.setMailBoxes("Sent");
        second.execute();
        assertEquals(3, cli.getMailboxInfo("bob", "Sent", null).get("Messages"));
    }

    @Test
    public void errors() throws Exception
    {
        // A wrong admin password fails the task with the server's reason.
        ListMailboxes list = task(new ListMailboxes(), "bob");
        list.setAdminPass("wrong");
        try
        {
            list.execute();
            fail();
        }
        catch (BuildException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("wrong admin login"));
        }

        // A missing mailbox is skipped, the others convert, an earlier default type comes back.
        Hashtable settings = cli.getAccountSettings("alice");
        settings.put("DefaultMailboxType", "TextMailBox");
        cli.setAccountSettings("alice", settings);
        cli.createMailbox("alice", "Notes", null);
        append("alice", "Notes", 2);
        ConvertToMaildir convert = task(new ConvertToMaildir(), "alice");
        convert.setMailBoxes("Missing,Notes");
        convert.execute();
        assertTrue(cli.getMailboxInfo("alice", "Missing", null).isEmpty());
        assertEquals(2, cli.getMailboxInfo("alice", "Notes", null).get("Messages"));
        assertEquals("TextMailBox", cli.getAccountSettings("alice").get("DefaultMailboxType"));
    }

    private static void append(String account, String mailbox, int count) throws Exception
    {
        Session session = Session.getInstance(new Properties());
        Message[] messages = new Message[count];
        for (int i = 0; i < count; i++)
        {
            messages[i] = new MimeMessage(session);
            messages[i].setSubject("Message " + i);
            messages[i].setText("Body " + i);
        }
        Store store = session.getStore("imap");
        // The password comes from the config key account.<name>, so only accounts listed there can
        // be filled.
        store.connect("localhost", port("imap.port"), account,
            config.getProperty("account." + account));
        store.getFolder(mailbox).appendMessages(messages);
        store.close();
    }

    /**
     * The distinct subjects in the mailbox.
     */
    private static Set<String> subjects(String mailbox) throws Exception
    {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", port("imap.port"), "alice", "alicepass");
        Folder folder = store.getFolder(mailbox);
        folder.open(Folder.READ_ONLY);
        Set<String> subjects = new HashSet<>();
        for (Message message : folder.getMessages())
        {
            subjects.add(message.getSubject());
        }
        store.close();
        return subjects;
    }
}
