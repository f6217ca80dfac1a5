package org.elroro.cgate;

import com.stalker.CGPro.CGProCLI;
import com.stalker.CGPro.CGProException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in server of stubs/ on free ports and sets up the tasks as Ant does. The server
 * runs in a JVM of its own, as it does for Ant.
 */
public abstract class StandInServerCase
{
    static Properties config;
    static Process server;
    static CGProCLI cli;

    @BeforeClass
    public static void startServer() throws Exception
    {
        config = new Properties();
        try (FileReader reader = new FileReader("stubs/standin.properties"))
        {
            config.load(reader);
        }
        config.setProperty("cli.port", freePort());
        config.setProperty("imap.port", freePort());
        File file = File.createTempFile("standin", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file))
        {
            config.store(writer, null);
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "org.elroro.standin.StandInServer", file.getPath())
            .inheritIO().start();

        // Wait until it takes CLI calls.

        for (int tries = 1; cli == null; tries++)
        {
            try
            {
                cli = new CGProCLI("localhost", port("cli.port"), config.getProperty("admin.user"),
                    config.getProperty("admin.password"));
            }
            catch (CGProException ex)
            {
                // At 100 ms a try, the server gets about 30 seconds before the last refusal is
                // thrown.
                if (tries == 300)
                {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        cli.logout();
        // Clearing cli makes the next test class's startServer loop connect again instead of
        // reusing a closed connection.
        cli = null;
        server.destroy();
    }

    static int port(String key)
    {
        return Integer.parseInt(config.getProperty(key));
    }

    static <T extends CommunigateCLIBase> T task(T task, String account)
    {
        task.setProject(new Project());
        task.setServer("localhost");
        task.setPort(port("cli.port"));
        task.setImapPort(port("imap.port"));
        task.setAdminUser(config.getProperty("admin.user"));
        task.setAdminPass(config.getProperty("admin.password"));
        task.setAccount(account);
        return task;
    }

    /**
     * Runs the task and returns the lines it printed.
     */
    static List<String> output(CommunigateCLIBase task)
    {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Anything the task writes through System.out, as Log.console does, goes to the buffer;
        // the finally restores the console even when the task fails.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            task.execute();
        }
        finally
        {
            System.setOut(console);
        }
        // \R splits on any line break, so Windows and Unix endings give the same lines.
        return Arrays.asList(buffer.toString().split("\\R"));
    }

    private static String freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return Integer.toString(socket.getLocalPort());
        }
    }
}
