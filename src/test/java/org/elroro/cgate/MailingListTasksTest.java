package org.elroro.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

/**
 * The mailing-list tasks against the stand-in server.
 */
public class MailingListTasksTest extends StandInServerCase
{
    @Test
    public void addToMailingList() throws Exception
    {
        subscribe("carol@example.com", false);
        subscribe("dave@example.com", true);
        assertEquals(List.of("carol@example.com", "dave@example.com"),
            cli.listSubscribers("news@example.com", null, 0));
        assertEquals("subscribe", cli.getSubscriberInfo("news@example.com", "carol@example.com").get("mode"));
        // confirm false gives mode subscribe; confirm true leaves the subscriber pending.
        assertEquals("pending", cli.getSubscriberInfo("news@example.com", "dave@example.com").get("mode"));
    }

    @Test
    public void delFromMailingList() throws Exception
    {
        cli.list("news@example.com", "subscribe", "erin@example.com", true, false);
        DelFromMailingList task = task(new DelFromMailingList(), null);
        task.setList("news@example.com");
        task.setAddress("erin@example.com");
        task.execute();
        assertFalse(cli.listSubscribers("news@example.com", null, 0).contains("erin@example.com"));
    }

    @Test
    public void copyMailingList() throws Exception
    {
        cli.list("staff@example.com", "subscribe", "frank@example.com", true, false);
        cli.list("staff@example.com", "subscribe", "grace@example.com", true, false);
        Hashtable settings = new Hashtable();
        settings.put("Subject", "[staff]");
        cli.updateList("staff@example.com", settings);

        CopyMailingList task = task(new CopyMailingList(), null);
        task.setList("staff@example.com");
        task.setTo("bob@copies.example");
        task.execute();

        Hashtable lists = cli.getDomainLists("copies.example");
        assertEquals(1, lists.size());
        // getDomainLists keys are list names without the domain, so the domain is added back; the
        // size check above means this key is the one copy.
        String copy = lists.keySet().iterator().next() + "@copies.example";
        // The copy is named after the source's local part, followed by thirteen digits.
        assertTrue(copy.matches("staff\\d{13}@copies.example"));
        assertEquals(cli.listSubscribers("staff@example.com", null, 0), cli.listSubscribers(copy, null, 0));
        // The copy must carry the same settings table, including the Subject set above.
        assertEquals(cli.getList("staff@example.com"), cli.getList(copy));
    }

    @Test
    public void listMailingListSubscribers() throws Exception
    {
        cli.createList("zoo@lists.example", "bob");
        cli.createList("art@lists.example", "bob");
        cli.list("zoo@lists.example", "subscribe", "hal@example.com", true, false);
        cli.list("zoo@lists.example", "subscribe", "ivy@example.com", true, true);
        List<String> lines = output(task(new ListMailingListSubscribers(), "lists.example"));
        assertEquals(List.of("ListMailingListSubscribers.list() : box [art]",
            "ListMailingListSubscribers.list() : box [zoo]", "Subscriber [hal@example.com]",
            "Key mode, Valuesubscribe", "Subscriber [ivy@example.com]", "Key mode, Valuepending"),
            lines.subList(4, lines.size()));
    }

    @Test
    public void invalidAddresses()
    {
        assertEquals("invalid list address", rejection(() -> new AddToMailingList().setList("news")));
        assertEquals("invalid list address", rejection(() -> new CopyMailingList().setList("staff")));
        assertEquals("invalid to address", rejection(() -> new CopyMailingList().setTo("bob")));
    }

    private static void subscribe(String address, boolean confirm)
    {
        AddToMailingList task = task(new AddToMailingList(), null);
        task.setList("news@example.com");
        task.setAddress(address);
        task.setNotify(false);
        task.setConfirm(confirm);
        task.execute();
    }

    private static String rejection(Runnable set)
    {
        try
        {
            set.run();
        }
        catch (BuildException ex)
        {
            return ex.getMessage();
        }
        // Null when no BuildException was thrown, so an accepted address fails the assertion.
        return null;
    }
}
