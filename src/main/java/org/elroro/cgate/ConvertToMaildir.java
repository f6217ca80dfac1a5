/*
 * Converts the named mailboxes of one account to Maildir storage by moving each box's contents
 * into a newly created box. convert() first sets the account's DefaultMailboxType setting to the
 * Maildir type. For each existing box it renames the box to a temporary name, creates a box under
 * the old name, copies the messages over IMAP in groups of 250, and deletes the temporary box. The
 * original default type is restored in a finally block, and execute() wraps the whole run between
 * setup() and logout().
 */
package org.elroro.cgate;

import com.stalker.CGPro.CGProException;

import java.util.Hashtable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.tools.ant.BuildException;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * Converts a set of mailboxes to Maildir.
 */
public class ConvertToMaildir extends CommunigateCLIBase
{
    private static final String DEFAULT_TYPE_KEY = "DefaultMailboxType";
    private static final String MAILDIR_TYPE = "MailDirMailBox";
    private static final String PASSWORD_KEY = "Password";

    // Configuration.

    private String mailBoxes;

    // Configuration accessors.

    public void setMailBoxes(String mailBoxes)
    {
        this.mailBoxes = mailBoxes;
    }

    public void convert() throws CGProException
    {
        // Returns without changing anything when setup() has not run, no account is set, or no
        // mailbox list is given.
        if (getCli() == null || StringUtil.isEmpty(getAccount()) || StringUtil.isEmpty(mailBoxes))
        {
            return;
        }
        String origType = setMaildirDefault();
        // mailBoxes is a comma-separated list; split does not trim, so spaces around commas become
        // part of the box names.
        String[] boxes = mailBoxes.split(",");
        try
        {
            for (String box : boxes) 
            {
                // Check that the mailbox exists.

                Hashtable bInfo = getCli().getMailboxInfo(getAccount(), box, null);
                // An empty info table means the box does not exist; it is skipped and the loop
                // moves on to the next box.
                if (bInfo.size() == 0)
                {
                    Log.console("ConvertToMaildir.convert() : mailbox [" + box
                        + "] does not exist");
                    continue;
                }

                // Convert.

                convertMailBox(box);
            }
        }
        finally
        {
            // Also when the CLI fails, so the account default never stays Maildir.
            resetType(origType);
        }
    }

    // Ant execution.

    public void execute() throws BuildException
    {
        try
        {
            setup();
            convert();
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

    // Utility methods.

    private void convertMailBox(String box)
    {
        Log.console("ConvertToMaildir.convertMailBox() : box [" + box + "]");

        // The temporary name is the box name followed by the current millisecond count, which
        // keeps it distinct from the original name.
        String tName = box + System.currentTimeMillis();
        Log.console("ConvertToMaildir.convertMailBox() : temp [" + tName + "]");

        try
        {
            // Rename old mailbox.

            getCli().renameMailbox(getAccount(), box, tName, null);

            // Make sure we have a maildir mailbox to fill.

            Hashtable bInfo = getCli().getMailboxInfo(getAccount(), box, null);
            // The box under the old name is created only if the rename left nothing there, and it
            // is created while the account's default type holds the Maildir value.
            if (bInfo.size() == 0)
            {
                getCli().createMailbox(getAccount(), box, null);
            }

            // Copy.

            copyMessages(tName, box);

            // Delete original.

            getCli().deleteMailbox(getAccount(), tName, null);

        }
        catch (Exception ex)
        {
            // Any failure is logged and convert() continues with the next box; if the copy fails,
            // the temporary box is not deleted and still holds the messages.
            Log.exception("Unable to convert mailbox", ex);
        }
    }

    private void copyMessages(String sourceBox, String targetBox)
        throws MessagingException, CGProException
    {
        // The IMAP login uses the account's stored password from its CLI settings, not the admin
        // password.
        Object pass = getCli().getAccountSettings(getAccount()).get(PASSWORD_KEY);
        if (pass == null)
        {
            throw new MessagingException("No password for account [" + getAccount() + "]");
        }
        Store store = getImapConnection(pass.toString());

        try
        {
            // Open source mailbox.

            Folder source = store.getFolder(sourceBox);
            // The source is opened read-only, and both folders are later closed with false, so no
            // messages are expunged.
            source.open(Folder.READ_ONLY);

            // Open target mailbox.

            Folder target = store.getFolder(targetBox);
            target.open(Folder.READ_WRITE);

            // Get messages.

            Message[] msgs = source.getMessages();
            Log.console("ConvertToMaildir.copyMessages() : copying " + msgs.length + " messages");

            // Copy in smaller groups.

            for (int i = 0; i < msgs.length; i += 250)
            {
                source.copyMessages(nextGroup(msgs, i, 250), target);
            }

            // Close mailboxes.

            source.close(false);
            target.close(false);
        }
        finally
        {
            store.close();
        }
    }

    private String setMaildirDefault() throws CGProException
    {
        Hashtable account = getCli().getAccountSettings(getAccount());
        Object origType = account.get(DEFAULT_TYPE_KEY);
        account.put(DEFAULT_TYPE_KEY, MAILDIR_TYPE);
        getCli().setAccountSettings(getAccount(), account);
        // Returns null when the account had no explicit default type, which resetType() then
        // handles by removing the key.
        return origType != null ? origType.toString() : null;
    }

    private void resetType(String origType) throws CGProException
    {
        Hashtable account = getCli().getAccountSettings(getAccount());
        // A null or empty original type removes the setting instead of writing back an empty
        // value.
        if (StringUtil.isEmpty(origType))
        {
            account.remove(DEFAULT_TYPE_KEY);
        }
        else
        {
            account.put(DEFAULT_TYPE_KEY, origType);
        }
        getCli().setAccountSettings(getAccount(), account);
    }

    private Message[] nextGroup(Message[] messages, int offset, int maxSize)
    {
        // Get size.

        int numElements = messages.length - offset;
        // groupSize is the smaller of maxSize and the number of messages left after offset, so the
        // copy never reads past the end of the array.
        int groupSize = numElements < maxSize ? numElements : maxSize;

        // Copy.

        Message[] group = new Message[groupSize];
        System.arraycopy(messages, offset, group, 0, groupSize);

        // Log.

        if (offset > 0)
        {
            // After the first group, each call logs how many messages were copied before it;
            // nothing is logged for offset 0.
            Log.console("ConvertToMaildir.nextGroup() : completed " + offset);
        }

        return group;
    }

}
