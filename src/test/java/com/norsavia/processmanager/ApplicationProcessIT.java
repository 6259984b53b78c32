/*
 * Integration tests that drive applications through the client library and then check the real
 * child processes through ProcessHandle, /proc and the server log. Each test runs against the
 * fresh home and server process that the base class sets up, and registers an application by
 * writing a file into the applications folder and fetching it with getApplication before starting
 * it. Waits are mostly polls with a deadline; the fixed sleeps give an unwanted effect, such as a
 * second process or a wrong restart, time to show up before the check.
 */
package com.norsavia.processmanager;

import com.norsavia.processmanager.client.ProcessManagerCalls;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Applications run as child processes of the server, through the wrapper and stubs/bin/javaw.
 */
class ApplicationProcessIT extends ServerProcessTestBase
{
    /**
     * Yields false for a pid the OS no longer knows as well as for one that has ended, so checks
     * after the child was reaped still pass.
     */
    private static boolean alive(long pid)
    {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Scans every process on the machine and matches those whose full command line ends in a space
     * plus the application path; a process whose command line the OS does not reveal counts as a
     * non-match.
     */
    private static long processesRunning(File file)
    {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith(" " + file.getPath())).count();
    }

    private static void awaitGone(long pid) throws InterruptedException
    {
        // At most 100 polls of 100 ms, so about 10 s before the assertion fails.
        for (int i = 0; i < 100 && alive(pid); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(alive(pid), "process " + pid + " still runs");
    }

    /**
     * Fetches the server's current record and sends the whole object back, so every field other
     * than these three keeps the value the server had.
     */
    private static void update(File file, int restartAttempts, int priority, boolean autoStart) throws Exception
    {
        ApplicationInfo info = ProcessManagerInterface.getApplication(GROUP, file);
        info.setNumRestartAttemptsOnCrash(restartAttempts);
        info.setPriority(priority);
        info.setAutoStartOnBoot(autoStart);
        ProcessManagerInterface.updateApplicationInfo(info);
    }

    private ApplicationInfo start(String name) throws Exception
    {
        File file = appFile(name);
        // The lookup registers the file with the server, which the start call needs.
        assertNotNull(ProcessManagerInterface.getApplication(GROUP, file));
        ProcessManagerInterface.startApplication(GROUP, file);
        return awaitRunning(file);
    }

    @Test
    void startRunsOneChildAndLogsItsOutput() throws Exception
    {
        ApplicationInfo info = start("runner.gapp");
        File file = new File(info.getAppPath());
        // A second start of a running application must not launch another child; the 2 s pause
        // gives a duplicate time to appear before the pid and process count are checked.
        ProcessManagerInterface.startApplication(GROUP, file);
        Thread.sleep(2000);
        assertEquals(info.getCurrentProcessId(), awaitRunning(file).getCurrentProcessId());
        assertEquals(1, processesRunning(file));
        // The child's standard output is expected in the server log, prefixed by its path and
        // "Out:".
        assertTrue(log().contains(file.getPath() + " Out:GAppEngine runs " + file.getPath()), log());
    }

    @Test
    void shutdownEndsTheChildAndDropsItsData() throws Exception
    {
        ApplicationInfo info = start("stopper.gapp");
        File file = new File(info.getAppPath());
        ProcessManagerCalls.setApplicationData(GROUP, file.getPath(), new byte[] { 1, 2, 3 });
        long started = System.currentTimeMillis();
        ProcessManagerInterface.shutdownApplication(GROUP, file);
        // The shutdown call must return within 5 s and only after the child is already gone.
        assertTrue(System.currentTimeMillis() - started < 5000);
        assertFalse(alive(info.getCurrentProcessId()));
        assertEquals(ProcessManagerInterface.STATUS_STOPPED, ProcessManagerInterface.getApplication(GROUP, file).getStatus());
        ProcessManagerInterface.startApplication(GROUP, file);
        awaitRunning(file);
        // Data stored for the application does not survive the stop, even though the same
        // application runs again.
        assertNull(ProcessManagerInterface.getApplicationData(GROUP, file));
    }

    @Test
    void aKilledChildIsRestartedWithinItsRestartAttempts() throws Exception
    {
        File once = appFile("once.gapp");
        // One restart attempt for "once"; "never" keeps the default settings, and the assertion
        // below shows it is not restarted.
        update(once, 1, ProcessManagerInterface.PRIORITY_NORMAL, false);
        ProcessManagerInterface.startApplication(GROUP, once);
        ApplicationInfo never = start("never.gapp");
        long first = awaitRunning(once).getCurrentProcessId();

        ProcessHandle.of(first).get().destroyForcibly();
        ProcessHandle.of(never.getCurrentProcessId()).get().destroyForcibly();
        // Waits for a new pid, since the record may still show the killed one for a while.
        long second = awaitApplication(once, info -> info.getCurrentProcessId() > 0 && info.getCurrentProcessId() != first).getCurrentProcessId();
        assertTrue(alive(second));
        assertEquals(ProcessManagerInterface.STATUS_STOPPED, ProcessManagerInterface.getApplication(GROUP, new File(never.getAppPath())).getStatus());

        // The second kill exceeds the single attempt, so the application must end stopped; the 3 s
        // pause leaves time for a wrong restart to appear.
        ProcessHandle.of(second).get().destroyForcibly();
        awaitStopped(once);
        Thread.sleep(3000);
        assertEquals(ProcessManagerInterface.STATUS_STOPPED, ProcessManagerInterface.getApplication(GROUP, once).getStatus());
        assertEquals(0, processesRunning(once));
    }

    @Test
    void deletingARunningApplicationStopsItsChildAndDropsItsSettings() throws Exception
    {
        ApplicationInfo info = start("deleted.gapp");
        File file = new File(info.getAppPath());
        // Auto start puts the file's path into cfg/autostart.xml, which the deletion must take out
        // again.
        update(file, 0, ProcessManagerInterface.PRIORITY_NORMAL, true);
        ProcessManagerInterface.deleteApplication(GROUP, file);
        awaitGone(info.getCurrentProcessId());
        assertFalse(Files.readString(home.resolve("cfg/autostart.xml")).contains(file.getPath()));
    }

    @Test
    void aNewPriorityChangesTheNiceValueOfTheChild() throws Exception
    {
        ApplicationInfo info = start("nice.gapp");
        update(new File(info.getAppPath()), 0, ProcessManagerInterface.PRIORITY_LOW, false);
        // Reads the Linux per-process stat file, so this test depends on /proc.
        Path stat = Path.of("/proc", String.valueOf(info.getCurrentProcessId()), "stat");
        String nice = "";
        // PRIORITY_LOW is expected to become nice 19; polled up to 50 times at 100 ms since the
        // change reaches the child after the update returns.
        for (int i = 0; i < 50 && !nice.equals("19"); i++)
        {
            Thread.sleep(100);
            // The fields after the command name's closing parenthesis start with the state; nice is the 17th.
            String fields = Files.readString(stat);
            nice = fields.substring(fields.lastIndexOf(')') + 2).split(" ")[16];
        }
        assertEquals("19", nice);
    }

    @Test
    void dataIsKeptWhileTheApplicationRuns() throws Exception
    {
        ApplicationInfo info = start("data.gapp");
        byte[] data = new byte[20000];
        // A fixed seed gives the same 20000-byte payload on every run.
        new Random(7).nextBytes(data);
        ProcessManagerCalls.setApplicationData(GROUP, info.getAppPath(), data);
        assertArrayEquals(data, ProcessManagerCalls.getApplicationData(GROUP, info.getAppPath()));
        ProcessManagerInterface.shutdownApplication(GROUP, new File(info.getAppPath()));
        // Stopping the application drops its data at once.
        assertNull(ProcessManagerCalls.getApplicationData(GROUP, info.getAppPath()));
    }

    @Test
    void anAutoStartApplicationStartsWithTheServer() throws Exception
    {
        File file = appFile("boot.gapp");
        update(file, 0, ProcessManagerInterface.PRIORITY_NORMAL, true);
        restartServer();
        assertTrue(alive(awaitRunning(file).getCurrentProcessId()));
    }

    @Test
    void aDebuggedChildWaitsForADebuggerOnPort8889() throws Exception
    {
        File file = appFile("debugged.gapp");
        assertNotNull(ProcessManagerInterface.getApplication(GROUP, file));
        // DEBUG_APPLICATION is a static client flag read when the start is sent; it is reset in
        // finally so later tests in this JVM start children normally.
        ProcessManagerInterface.DEBUG_APPLICATION = true;
        try
        {
            ProcessManagerInterface.startApplication(GROUP, file);
        }
        finally
        {
            ProcessManagerInterface.DEBUG_APPLICATION = false;
        }
        // A JDWP agent answers these 14 ASCII bytes with the same 14 bytes, which proves a
        // debugger agent listens on the port.
        byte[] handshake = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; ; i++)
        {
            try (Socket debugger = new Socket("127.0.0.1", 8889))
            {
                // No application output may be logged before a debugger attaches, showing the
                // child is suspended while it waits.
                assertFalse(log().contains("Out:GAppEngine"));
                debugger.getOutputStream().write(handshake);
                assertArrayEquals(handshake, debugger.getInputStream().readNBytes(handshake.length));
                break;
            }
            catch (ConnectException notYet)
            {
                // Up to 100 connection attempts 100 ms apart while the child starts its agent.
                assertTrue(i < 100, "no debugger port");
                Thread.sleep(100);
            }
        }
    }

    @Test
    void stoppingTheServerStopsItsChildren() throws Exception
    {
        ApplicationInfo info = start("child.gapp");
        // SIGTERM to the server must end its children before the server process exits.
        stopServer();
        assertFalse(alive(info.getCurrentProcessId()));
        assertTrue(log().contains("service manager stopped"));
    }

    @Test
    void aRemovedFileStopsItsChildAfterTheGraceUnlessItIsBack() throws Exception
    {
        ApplicationInfo removed = start("removed.gapp");
        ApplicationInfo restored = start("restored.gapp");
        // Both files vanish, but only restored.gapp is written again 3 s later; 10 s after the
        // deletion the removed child must still run, then end within a further 10 s.
        Files.delete(Path.of(removed.getAppPath()));
        Files.delete(Path.of(restored.getAppPath()));
        Thread.sleep(3000);
        appFile("restored.gapp");
        Thread.sleep(7000);
        assertTrue(alive(removed.getCurrentProcessId()));
        awaitGone(removed.getCurrentProcessId());
        assertTrue(log().contains("Stopping " + removed.getAppPath() + " since file was deleted."));
        // The restored application keeps the same child, so a file that comes back within the
        // grace stops nothing.
        assertEquals(restored.getCurrentProcessId(), awaitRunning(new File(restored.getAppPath())).getCurrentProcessId());
    }

    @Test
    void theExampleStartsListsAndStopsAnApplication() throws Exception
    {
        File file = appFile("example_app.gapp");
        // Starting through the example prints the list, which already holds the application's
        // display name.
        assertTrue(runExample("start", file.getPath()).contains("example app\t"));
        long pid = awaitRunning(file).getCurrentProcessId();
        assertTrue(runExample().contains("example app\tRunning\tpid " + pid + "\t" + file.getPath()));
        assertTrue(runExample("stop", file.getPath()).contains("example app\tStopped"));
    }

    private static String runExample(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/lib/*", "examples/ManageApplications.java", GROUP));
        command.addAll(List.of(args));
        Process example = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills its pipe cannot block; standard
        // error is merged into it.
        String output = new String(example.getInputStream().readAllBytes());
        // A nonzero exit fails with the example's output as the message.
        assertEquals(0, example.waitFor(), output);
        return output;
    }
}
