/*
 * Supervises one application as a child process: run() launches it through createProcess, starts
 * two reader threads that log its stdout and stderr, waits for its exit, and relaunches it after a
 * restart request or a crash until the crash limit is reached or a stop is requested. stopApp(),
 * called from another thread, shares the instance lock with the launch step, asks the child to
 * quit by writing EXIT to its stdin, and kills it after about five seconds. Each status change is
 * pushed to the owning ProcessGroup, and the child's first stdout line sets the pid that
 * updatePriority uses.
 */
package com.norsavia.processmanager.server;

import com.norsavia.common.PlatformSettings;
import com.norsavia.processmanager.client.ProcessManagerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/*
** Runtime Process
**   For a given application, this class can start, stop, restart etc. the application.
 */
public class RuntimeProcess extends Thread
{
    /**
     * Folder holding the external priority tool; the path is relative, so getAbsolutePath in
     * updatePriority resolves it against the server's working directory.
     */
    private static final String BIN_FOLDER_NAME = "bin";
    private static final String SET_PRIORITY_PROGRAM_NAME = "SetPriority";
    
    public static final int RESTART_EXIT_CODE = 10; //Exit code of an application that requests a restart
    
    private final ApplicationInfo info;
    private final ProcessGroup group;
    
    /**
     * The running child, set under the instance lock in run() and set to null by stopApp(); it is
     * null before the first launch.
     */
    Process process;
    OutputStreamHandler outHandler;
    ErrorStreamHandler errHandler;
    
    /**
     * One of the STATUS_ bytes of ProcessManagerInterface, which the wire and the clients use.
     */
    volatile byte status;
    /**
     * Pid read from the child's first stdout line, or -1 when none could be parsed; written by the
     * OutputStreamHandler thread and read by updatePriority.
     */
    int currentProcessId = -1;
    
    public RuntimeProcess(ProcessGroup group, ApplicationInfo info)
    {
        this.group = group;
        this.info = info;
        this.status = ProcessManagerInterface.STATUS_STOPPED;
    }
    
    /**
     * Affects only the next launch: createProcess passes the flag to the group's argument builder,
     * and run() clears it right after each launch.
     */
    void enableDebug(boolean enableDebug)
    {
        this.enableDebug = enableDebug;
    }
    
    /**
     * Thread.start may be called only once per Thread object, so a second call on the same
     * instance throws IllegalThreadStateException.
     */
    public synchronized void startApp()
    {
        this.start();
    }
    
    public synchronized boolean isRunning()
    {
        return status == ProcessManagerInterface.STATUS_RUNNING;
    }
    
    protected transient boolean enableDebug = false;
    
    void setEnableDebug(boolean value)
    {
        enableDebug = value;
    }
    
    /**
     * The field is written before the group is notified, so a callback that reads getStatus() sees
     * the new value.
     */
    private void setStatus(byte status)
    {
        this.status = status;
        this.group.applicationStatusChanged(info);
    }
    
    public byte getStatus()
    {
        return this.status;
    }
    
    // Monitor thread that runs the application.
    // this thread returns when the application is stopped or terminates normally or exceptionally.
    @Override
    public void run()
    {
        // The crash count is reset once per start, not per relaunch, so the limit below spans the
        // whole life of this thread.
        info.setNumCrashes(0);
        setStatus(ProcessManagerInterface.STATUS_STARTING);
        
        try
        {
            // A negative restart limit means unlimited restarts; with a limit of 2 the loop goes
            // on while crashes are below 3, giving the first launch plus two relaunches after
            // crashes. Exits with the restart code do not count as crashes.
            while (!stopRequested
                    && (info.getNumRestartAttemptsOnCrash() < 0 || info.getNumCrashes() < info.getNumRestartAttemptsOnCrash() + 1)
                    && !Thread.interrupted())
            {
                int exitStatus = 0;
                if (info.getNumCrashes() > 0)
                {
                    Server.logger.info("Restarting applicaion {}", info.getAppPath());
                }
                
                try
                {
                    synchronized (this)
                    {
                        // stopApp() holds the same lock, so it either comes first and no child is
                        // launched, or it finds the launched child and ends it.
                        if (stopRequested)
                        {
                            return;
                        }
                        process = createProcess();
                    }
                    setStatus(ProcessManagerInterface.STATUS_RUNNING);
                    
                    // Debug therefore applies to one launch only; relaunches after a crash or a
                    // restart request run without it.
                    enableDebug = false;
                    
                    // Both streams are drained on their own threads, so the child cannot block on
                    // a full pipe while this thread sits in waitFor.
                    outHandler = new OutputStreamHandler(process);
                    outHandler.start();
                    
                    errHandler = new ErrorStreamHandler(process);
                    errHandler.start();
                    exitStatus = process.waitFor();
                    
                    // Exit 0 ends supervision and the outer finally reports STOPPED; the restart
                    // code loops again without counting a crash; any other code counts as a crash
                    // before the next pass.
                    switch (exitStatus)
                    {
                        case 0: // NORMAL EXIT
                            return;
                        case RESTART_EXIT_CODE: // EXIT VIA RESTART CODE
                            Server.logger.error("Application {} requested restart", info.getAppPath());
                            break;
                        default: // EXIT VIA ERROR ( Crash, Exception etc. )
                            Server.logger.error("Application {} stopped abnormally with exit code {}", info.getAppPath(), exitStatus);
                            info.setNumCrashes(info.getNumCrashes() + 1);
                            break;
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt, such as the one stopApp() sends, ends supervision; the outer
                    // finally still reports STOPPED.
                    return;
                }
                catch (IOException ex)
                {
                    // A child that cannot be started counts as a crash, so a failing launch is
                    // retried only up to the crash limit.
                    info.setNumCrashes(info.getNumCrashes() + 1);
                    Server.logger.error("Application {} failed.", info.getAppPath(), ex);
                }
                finally
                {
                    // Readers still alive are interrupted and the fields cleared, so the next pass
                    // creates fresh handlers for the new child.
                    if (outHandler != null && outHandler.isAlive())
                    {
                        outHandler.interrupt();
                    }
                    if (errHandler != null && errHandler.isAlive())
                    {
                        errHandler.interrupt();
                    }
                    outHandler = null;
                    errHandler = null;
                }
                try
                {
                    // Two-second pause before a relaunch; an interrupt here is swallowed, which
                    // clears the flag, so the loop then stops on stopRequested.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        finally
        {
            setStatus(ProcessManagerInterface.STATUS_STOPPED);
        }
    }
    
    private Process createProcess() throws IOException
    {
        // The group builds the command line; the child runs in the platform home directory, with
        // the group's variables added to the environment ProcessBuilder copies from this process.
        String[] cmdArgs = group.getExecArguments(info.getAppPath(), enableDebug);
        
        ProcessBuilder procBuilder = new ProcessBuilder(cmdArgs);
        procBuilder.directory(PlatformSettings.GetHomeDirectory());
        
        Map<String, String> envVars = group.getEnvironmentVars();
        
        envVars.keySet().stream().forEach((key) ->
        {
            procBuilder.environment().put(key, envVars.get(key));
        });
        
        return procBuilder.start();
    }
    
    private boolean stopRequested = false;
    
    /**
     * Blocks the caller for up to about five seconds: 50 polls of 100 ms give the child time to
     * act on EXIT before destroy().
     */
    public synchronized void stopApp()
    {
        stopRequested = true;
        setStatus(ProcessManagerInterface.STATUS_STOPPING);
        if (process != null)
        {
            // Send command to application to request shut down.
            try
            {
                // An IOException here, such as from a child that has already closed its stdin,
                // skips the wait and falls through to the alive check.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                writer.write("EXIT");
                writer.newLine();
                writer.flush();
                
                // Wait 5 seconds for application to shut down.
                for (int i = 0; i < 50; ++i)
                {
                    Thread.sleep(100);
                    if (!process.isAlive())
                    {
                        break;
                    }
                }
            }
            catch (IOException | InterruptedException ex)
            {
            }
            // Kill the application if still active.
            if (process.isAlive())
            {
                process.destroy();
            }
        }
        // Wakes the monitor thread out of waitFor or its pause, so it reaches the stopRequested
        // check without waiting out the sleep.
        interrupt();
        process = null;
    }
    
    // Set the priority of the process.
    void updatePriority()
    {
        try
        {
            // No priority change until a pid has been parsed from the child's output.
            if (currentProcessId <= 0)
            {
                return;
            }
            File setPrioPrg = new File(BIN_FOLDER_NAME, SET_PRIORITY_PROGRAM_NAME);
            String[] execArgs = new String[3];
            execArgs[0] = setPrioPrg.getAbsolutePath();
            // Arguments are the priority and then the pid; for example, priority 5 and pid 4242
            // run the tool as "SetPriority 5 4242" from the bin folder.
            execArgs[1] = "" + info.getPriority();
            execArgs[2] = "" + currentProcessId;
            Process setPriority = Runtime.getRuntime().exec(execArgs, null, setPrioPrg.getParentFile());
            // The tool prints too little to fill a pipe, so its end is awaited before its streams
            // are closed.
            setPriority.getOutputStream().close();
            setPriority.waitFor();
            setPriority.getInputStream().close();
            setPriority.getErrorStream().close();
        }
        catch (Exception ex)
        {
            Server.logger.error("Error setting priority for {}", info.getAppPath(), ex);
        }
    }
    
    /**
     * Reads one byte at a time until CR or LF and returns the text without the terminator, so CRLF
     * yields an extra empty line that callers skip; each byte becomes one char. End of stream
     * throws instead of returning null, and that is how the reader loops end.
     */
    private String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        while (true)
        {
            int readChar = in.read();
            if (readChar == '\r' || readChar == '\n')
            {
                return line.toString();
            }
            if (readChar == -1)
            {
                throw new IOException("End of stream reached");
            }
            
            line.append((char) readChar);
        }
    }
    
    /**
     * Reads the child's stdout: the first line is taken as the pid, and later non-blank lines are
     * logged at error level.
     */
    class OutputStreamHandler extends Thread
    {
        InputStream in;
        
        public OutputStreamHandler(Process proc)
        {
            this.in = proc.getInputStream();
        }
        
        @Override
        public void run()
        {
            try
            {
                // The first line written by the process is its process id.
                String pidStr = readLine(in);
                
                try
                {
                    currentProcessId = Integer.parseInt(pidStr);
                }
                catch (Exception ignore)
                {
                    // Not a pid, so the one of an earlier launch is dropped.
                    currentProcessId = -1;
                }
                if (currentProcessId > 0)
                {
                    updatePriority();
                }
                
                // Notifies the group a second time once the pid step is done, without changing the
                // status.
                group.applicationStatusChanged(info);
                
                String line;
                // readLine never returns null, so this loop ends only when it throws at end of
                // stream; the exception is caught below.
                while ((line = readLine(in)) != null)
                {
                    if (!line.trim().equals(""))
                    {
                        Server.logger.error(info.appPath + " Out:" + line);
                    }
                }
            }
            catch (IOException ignore)
            {
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
    /**
     * Same reading as OutputStreamHandler, but for stderr and without the pid step.
     */
    class ErrorStreamHandler extends Thread
    {
        InputStream in;
        
        public ErrorStreamHandler(Process proc)
        {
            this.in = proc.getErrorStream();
        }
        
        @Override
        public void run()
        {
            try
            {
                String line;
                while ((line = readLine(in)) != null)
                {
                    if (!line.trim().equals(""))
                    {
                        Server.logger.error(info.appPath + " Error:" + line);
                    }
                }
            }
            catch (IOException ignore)
            {
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
}
