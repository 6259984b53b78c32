/*
 * Gives each test a new temporary home with the jars of target/lib in its lib folder, starts the
 * server as a separate JVM there and returns once its port accepts connections. After each test
 * the pooled client connections are closed while the server still runs, then the server is stopped
 * with SIGTERM. Helpers write application files, read the server log and poll an application's
 * state with a deadline, failing with the full log.
 */
package com.norsavia.processmanager;

import com.norsavia.processmanager.client.ConnectionPool;
import com.norsavia.processmanager.client.DataInterface;
import com.norsavia.processmanager.client.ProcessManagerCalls;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.Server;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the server the way stubs/start does: as its own process on a fresh home whose lib folder
 * holds the jars of target/lib, working in stubs/ with stubs/bin first on PATH.
 */
public abstract class ServerProcessTestBase
{
    /**
     * The same group name the client library uses by default.
     */
    protected static final String GROUP = ProcessManagerInterface.APPLICATION_GROUP_NAME;

    @TempDir
    protected Path home;

    protected Process server;

    @BeforeEach
    void startFreshServer() throws Exception
    {
        Path lib = Files.createDirectories(home.resolve("lib"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("target", "lib"), "*.jar"))
        {
            for (Path jar : jars)
            {
                Files.copy(jar, lib.resolve(jar.getFileName()));
            }
        }
        startServer();
    }

    @AfterEach
    void stopLastServer() throws Exception
    {
        // Connections are closed first, while the server can still take them down cleanly.
        forgetConnections();
        stopServer();
    }

    protected void startServer() throws Exception
    {
        // processmanager.home points the server's folders at the temporary home.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dprocessmanager.home=" + home, "-cp", home.resolve("lib") + File.separator + "*", Server.class.getName());
        builder.directory(new File("stubs"));
        // stubs/bin first on PATH lets the server find the stub javaw there when it launches
        // children.
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // Output is appended, so server.out keeps the output of every start within one test.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("server.out").toFile()));
        server = builder.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (true)
        {
            try (Socket probe = new Socket("127.0.0.1", Server.PORT_NUMBER))
            {
                return;
            }
            catch (IOException notYet)
            {
                // Gives up early when the server process has already exited, and otherwise after
                // 20 s, rethrowing the last connect failure.
                if (!server.isAlive() || System.currentTimeMillis() > deadline)
                {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Ends the server with SIGTERM, as a service stop does. */
    protected void stopServer() throws Exception
    {
        // destroy sends SIGTERM; only if the server has not ended within 30 s is it killed.
        server.destroy();
        if (!server.waitFor(30, TimeUnit.SECONDS))
        {
            server.destroyForcibly().waitFor();
        }
    }

    protected void restartServer() throws Exception
    {
        forgetConnections();
        stopServer();
        startServer();
    }

    /**
     * Closes the pooled client connections while their server still runs, as a client that knows
     * of a restart would; the pool only tests a connection that was idle for over 30 s.
     */
    protected static void forgetConnections()
    {
        ConnectionPool pool = ProcessManagerCalls.getConnectionPool();
        List<DataInterface> connections = new ArrayList<>();
        try
        {
            // Takes up to 10 connections from the pool; the cap bounds the loop, and an
            // IOException ends it when no connection can be made.
            while (connections.size() < 10)
            {
                connections.add(pool.getConnection());
            }
        }
        catch (IOException serverDown)
        {
        }
        for (DataInterface connection : connections)
        {
            // Each connection is detached from the pool before it is closed, so it is not handed
            // back into the pool.
            connection.setConnectionPool(null);
            try
            {
                connection.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    protected File appFile(String folder, String name) throws IOException
    {
        // Rewrites any existing content, so calling it again for a deleted file brings the file
        // back.
        return Files.writeString(home.resolve(folder).resolve(name), "application " + name).toFile();
    }

    protected File appFile(String name) throws IOException
    {
        return appFile("applications", name);
    }

    protected String log() throws IOException
    {
        // The log the server writes to home/logs under the name servicemanager.
        return Files.readString(home.resolve("logs").resolve("servicemanager.log"));
    }

    /** Asks the server for the application until it meets the condition, for at most 20 s. */
    protected ApplicationInfo awaitApplication(File file, Predicate<ApplicationInfo> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 20000;
        ApplicationInfo info;
        // The state is asked for anew on each poll, 100 ms apart; on timeout the failure shows the
        // last status and the whole server log.
        while (!condition.test(info = ProcessManagerInterface.getApplication(GROUP, file)))
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("Application " + file + " did not reach the expected state; status " + (info == null ? "none" : info.getStatus()) + "\n" + log());
            }
            Thread.sleep(100);
        }
        return info;
    }

    protected ApplicationInfo awaitRunning(File file) throws Exception
    {
        // Needs a known pid as well as the running status, since the tests then use the pid.
        return awaitApplication(file, info -> info.getStatus() == ProcessManagerInterface.STATUS_RUNNING && info.getCurrentProcessId() > 0);
    }

    protected ApplicationInfo awaitStopped(File file) throws Exception
    {
        return awaitApplication(file, info -> info.getStatus() == ProcessManagerInterface.STATUS_STOPPED);
    }
}
