package org.elroro.util;

/**
 * Writes log lines to the console; under Ant they show as the task's output.
 */
public class Log
{
    public static void console(String line)
    {
        System.out.println(line);
    }

    /**
     * Prints the message, then the stack trace, both to standard error.
     */
    public static void exception(String message, Exception ex)
    {
        System.err.println(message);
        ex.printStackTrace();
    }
}
