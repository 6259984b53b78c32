/*
 * Runs ProcessWrapper in a separate JVM with an application class and a file name. The tests check
 * what it prints on standard output and its exit codes, both when the manager goes away and when
 * the application cannot start.
 */
package com.norsavia.processmanager.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The wrapper run as the server runs it, from the project's classes alone and the stand-ins.
 */
class ProcessWrapperTest
{
    private static Process launch(String mainClass) throws IOException
    {
        // The child uses this JVM's own java binary and a class path joined with the platform
        // separator. Its error stream is discarded so unread output cannot fill the pipe and stall
        // the child.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes" + File.pathSeparator + "target/stub-classes",
                ProcessWrapper.class.getName(), mainClass, "some.gapp").redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    void itPrintsItsPidFirstAndEndsCleanlyWhenTheManagerIsGone() throws Exception
    {
        Process wrapper = launch("com.norsavia.rtengine.GAppEngine");
        BufferedReader out = new BufferedReader(new InputStreamReader(wrapper.getInputStream()));
        // The first output line must be the child's own pid, matching the pid the parent sees
        // through Process.pid().
        assertEquals(String.valueOf(wrapper.pid()), out.readLine());
        assertEquals("GAppEngine runs some.gapp", out.readLine());
        // Closing the child's standard input signals that the manager is gone. The wrapper must
        // then exit with code 0, even though the application would otherwise sleep indefinitely.
        wrapper.getOutputStream().close();
        assertTrue(wrapper.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, wrapper.exitValue());
    }

    @Test
    void anApplicationThatFailsEndsItWithAnErrorCode() throws Exception
    {
        Process wrapper = launch("com.norsavia.NoSuchApplication");
        assertTrue(wrapper.waitFor(10, TimeUnit.SECONDS));
        assertNotEquals(0, wrapper.exitValue());
        // A failed start must exit with a code other than RESTART_EXIT_CODE, so a failure can be
        // told apart from a restart.
        assertNotEquals(RuntimeProcess.RESTART_EXIT_CODE, wrapper.exitValue());
    }
}
