/*
 * Builds a group over a temporary folder, which starts its monitor thread. The test waits until
 * that thread blocks, then checks that close ends it within ten seconds.
 */
package com.norsavia.processmanager.server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The folder monitor of a group, as the server starts and closes it.
 */
class ProcessGroupTest
{
    @TempDir
    Path folder;

    @Test
    void closingTheGroupEndsItsMonitorWhileItWaitsForFolderEvents() throws Exception
    {
        ProcessGroup group = new ProcessGroup("Group", folder.toFile(), ".gapp", "Main");
        // Polling until WAITING makes close reach the thread while it is blocked on folder events,
        // not before it starts waiting.
        while (group.monitorThread.getState() != Thread.State.WAITING)
        {
            Thread.sleep(10);
        }
        group.close();
        group.monitorThread.join(10000);
        assertFalse(group.monitorThread.isAlive());
    }
}
