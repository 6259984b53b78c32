package com.norsavia.processmanager.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Main class of every application process. It prints its process id as its first line, runs the
 * group's main class with the application path, and ends with exit code 0 when the manager sends
 * an "EXIT" line or closes its standard input. An exception out of the application ends it with
 * exit code 1.
 */
public class ProcessWrapper
{
    public static void main(String[] args)
    {
        // The manager reads the first line as the pid, so nothing may print before it. The flush
        // sends it at once even when stdout is a pipe.
        System.out.println(ProcessHandle.current().pid());
        System.out.flush();

        // End of input counts like EXIT, so a manager that closes the pipe or dies ends the child
        // too. A read error also exits with 0.
        Thread exitListener = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
            {
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("EXIT"))
                {
                }
            }
            catch (Exception ex)
            {
            }
            System.exit(0);
        }, "Exit listener");
        // As a daemon it never keeps the JVM alive alone, so the process also ends when the
        // application's own threads finish.
        exitListener.setDaemon(true);
        exitListener.start();

        try
        {
            // args[0] is the main class and args[1] the application path. The cast passes the
            // array as one argument instead of spreading it as varargs.
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[] { args[1] });
        }
        catch (Throwable ex)
        {
            // Throwable also covers a missing class or main method and errors, all ending with
            // exit code 1.
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
