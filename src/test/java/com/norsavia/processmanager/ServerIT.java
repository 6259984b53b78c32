/*
 * Tests of the server's jobs through the client library: defaults and folders on first start,
 * listing and registering application files, settings saved across restarts, deletion, pushes to
 * change listeners, conversion of an old pm.ser and client connection handling. Listener pushes
 * are collected into a queue on the listener's thread, and tests wait for the first push that
 * meets a predicate, dropping the ones before it.
 */
package com.norsavia.processmanager;

import com.norsavia.processmanager.client.ApplicationListenerClient;
import com.norsavia.processmanager.client.DataInterface;
import com.norsavia.processmanager.client.PingTestRequest;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.Server;

import java.io.File;
import java.io.FileReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server's jobs as a client library user sees them, over loopback.
 */
class ServerIT extends ServerProcessTestBase
{
    /** What an ApplicationListenerClient hands on: the changed applications and deleted paths. */
    record Change(List<String> changed, List<String> deleted)
    {
    }

    /**
     * Filled by the listener callback's thread and drained by the test thread, hence a blocking
     * queue.
     */
    private final LinkedBlockingQueue<Change> changes = new LinkedBlockingQueue<>();

    private ApplicationListenerClient listen()
    {
        ApplicationListenerClient client = new ApplicationListenerClient(GROUP, (changed, deleted) ->
        {
            // A null deleted array stays null, which marks a push that lists applications rather
            // than deletions.
            changes.add(new Change(Arrays.stream(changed).map(ApplicationInfo::getAppPath).toList(), deleted == null ? null : List.of(deleted)));
            return true;
        });
        client.start();
        return client;
    }

    private Change awaitChange(Predicate<Change> condition) throws InterruptedException
    {
        // One 15 s deadline covers all polls; each poll waits only for the time left, and a null
        // from a timed-out poll fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        Change change;
        do
        {
            change = changes.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(change, "no such change was pushed");
        }
        while (!condition.test(change));
        return change;
    }

    @Test
    void startWritesDefaultSettingsCreatesTheGroupFoldersAndLogs() throws Exception
    {
        Properties cfg = new Properties();
        try (FileReader reader = new FileReader(home.resolve("cfg/processmanager.cfg").toFile()))
        {
            cfg.load(reader);
        }
        assertEquals("true", cfg.getProperty(Server.ENABLE_MEMORY_LIMITS_PROPERTY));
        // Both values come from the settings file the server writes on its first start in a fresh
        // home.
        assertEquals("32M", cfg.getProperty(Server.INIT_MEMORY_PROPERTY));
        for (String folder : List.of("applications", "datalinks", "genetictrainers"))
        {
            assertTrue(Files.isDirectory(home.resolve(folder)), folder);
        }
        assertTrue(log().contains("service manager started"));
        assertEquals(0, ProcessManagerInterface.getApplications(GROUP).length);
    }

    @Test
    void filesOfTheFolderAreListedByNameAsStopped() throws Exception
    {
        File alpha = appFile("alpha.gapp");
        // An underscore in the file name becomes a space in the listed name, and a .gappj file is
        // listed under the matching .gapp path.
        File beta = appFile("Beta_app.gappj");
        // Neither a non-application file nor a file in the datalinks folder may be listed.
        appFile("notes.txt");
        appFile("datalinks", "link.link");
        ApplicationInfo[] apps;
        long deadline = System.currentTimeMillis() + 10000;
        // The server picks up new files on its own schedule, so the list is polled for up to 10 s
        // until both appear.
        while ((apps = ProcessManagerInterface.getApplications(GROUP)).length < 2 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        assertEquals(List.of("alpha", "Beta app"), Arrays.stream(apps).map(ApplicationInfo::getName).toList());
        assertEquals(List.of(alpha.getPath(), beta.getPath().replace(".gappj", ".gapp")), Arrays.stream(apps).map(ApplicationInfo::getAppPath).toList());
        assertEquals(ProcessManagerInterface.STATUS_STOPPED, apps[1].getStatus());
        // An unknown group yields an empty array.
        assertEquals(0, ProcessManagerInterface.getApplications("No such group").length);
    }

    @Test
    void getApplicationRegistersAFileOfTheFolderOnly() throws Exception
    {
        File file = appFile("fresh.gappj");
        ApplicationInfo info = ProcessManagerInterface.getApplication(GROUP, file);
        assertEquals(file.getPath().replace(".gappj", ".gapp"), info.getAppPath());
        assertEquals(GROUP, info.getGroup());
        // A file outside the applications folder is not registered and yields null.
        assertNull(ProcessManagerInterface.getApplication(GROUP, appFile("datalinks", "other.gapp")));
    }

    @Test
    void updatedSettingsAreSavedAndBackAfterARestart() throws Exception
    {
        File file = appFile("kept.gapp");
        ApplicationInfo info = ProcessManagerInterface.getApplication(GROUP, file);
        info.setPriority(ProcessManagerInterface.PRIORITY_ABOVE_NORMAL);
        info.setNumRestartAttemptsOnCrash(3);
        info.setAutoStartOnBoot(true);
        ProcessManagerInterface.updateApplicationInfo(info);
        // The update writes cfg/autostart.xml at once, not only at shutdown.
        assertTrue(Files.exists(home.resolve("cfg/autostart.xml")));

        restartServer();
        info = ProcessManagerInterface.getApplication(GROUP, file);
        assertTrue(info.isAutoStartOnBoot());
        assertEquals(ProcessManagerInterface.PRIORITY_ABOVE_NORMAL, info.getPriority());
        assertEquals(3, info.getNumRestartAttemptsOnCrash());
    }

    @Test
    void deleteApplicationRemovesBothFilesAndTellsListeners() throws Exception
    {
        File primary = appFile("gone.gapp");
        File alternate = appFile("gone.gappj");
        assertNotNull(ProcessManagerInterface.getApplication(GROUP, primary));
        ApplicationListenerClient client = listen();
        try
        {
            // Waiting for the first push, which carries no deletions, ensures the listener is in
            // place before the delete is sent.
            awaitChange(change -> change.deleted() == null);
            // Deleting through the .gappj name removes both files and is pushed under the .gapp
            // path.
            ProcessManagerInterface.deleteApplication(GROUP, alternate);
            awaitChange(change -> change.deleted().contains(primary.getPath()));
        }
        finally
        {
            client.close();
        }
        assertFalse(primary.exists());
        assertFalse(alternate.exists());
        assertNull(ProcessManagerInterface.getApplication(GROUP, primary));
    }

    @Test
    void listenersGetTheListThenEachFileAddedChangedOrDeleted() throws Exception
    {
        File first = appFile("first.gapp");
        assertNotNull(ProcessManagerInterface.getApplication(GROUP, first));
        ApplicationListenerClient client = listen();
        try
        {
            // The first push is exactly the current list, with no deleted paths.
            assertEquals(new Change(List.of(first.getPath()), null), awaitChange(change -> true));
            File added = appFile("added.gapp");
            awaitChange(change -> change.changed().contains(added.getPath()));
            // The pause and the clear keep pushes from the addition from satisfying the wait for
            // the modification.
            Thread.sleep(1500);
            changes.clear();
            Files.writeString(added.toPath(), "changed");
            awaitChange(change -> change.changed().contains(added.getPath()));
            Files.delete(added.toPath());
            awaitChange(change -> change.deleted().contains(added.getPath()));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    void anOldPmSerIsConvertedAndLoaded() throws Exception
    {
        File file = appFile("legacy.gapp");
        Files.createDirectories(home.resolve("runtime"));
        // An XMLDecoder file naming ApplicationInfo under the old package, written before the
        // restart so the server finds it on start.
        Files.writeString(home.resolve("runtime/pm.ser"), String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">",
                " <array class=\"processmanager.server.ApplicationInfo\" length=\"1\">",
                "  <void index=\"0\">",
                "   <object class=\"processmanager.server.ApplicationInfo\">",
                "    <void property=\"appPath\"><string>" + file.getPath() + "</string></void>",
                "    <void property=\"group\"><string>" + GROUP + "</string></void>",
                "    <void property=\"numRestartAttemptsOnCrash\"><int>5</int></void>",
                "    <void property=\"priority\"><int>1</int></void>",
                "   </object>",
                "  </void>",
                " </array>",
                "</java>"));

        restartServer();
        // After the restart the settings are saved into cfg/autostart.xml under the class's
        // current name.
        assertTrue(Files.readString(home.resolve("cfg/autostart.xml")).contains("\"com.norsavia.processmanager.server.ApplicationInfo\""));
        ApplicationInfo info = ProcessManagerInterface.getApplication(GROUP, file);
        assertEquals(5, info.getNumRestartAttemptsOnCrash());
        // The stored priority 1 must load as PRIORITY_BELOW_NORMAL.
        assertEquals(ProcessManagerInterface.PRIORITY_BELOW_NORMAL, info.getPriority());
    }

    @Test
    void aClientThatDisconnectsLeavesNoError() throws Exception
    {
        // A raw connection on the server port that pings once and then closes; the server must not
        // log an error for the client going away.
        try (DataInterface connection = new DataInterface(new Socket("127.0.0.1", Server.PORT_NUMBER)))
        {
            connection.writeRequest(new PingTestRequest());
            assertTrue(connection.readResponse().isSuccess());
        }
        Thread.sleep(500);
        assertFalse(log().contains("ERROR"), log());
    }

    @Test
    void aStaleConnectionIsReplacedAfterTheServerRestarted() throws Exception
    {
        ProcessManagerInterface.getApplications(GROUP);
        // The server restarts without forgetConnections, so the pool still holds the connection
        // opened by the first call, now dead.
        stopServer();
        startServer();
        // 31 s exceeds the pool's 30 s idle limit, so the pool tests the stale connection and
        // replaces it before the call.
        Thread.sleep(31000);
        assertEquals(0, ProcessManagerInterface.getApplications(GROUP).length);
    }
}
