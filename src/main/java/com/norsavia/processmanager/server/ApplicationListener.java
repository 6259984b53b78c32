package com.norsavia.processmanager.server;

/**
 * Receives batched add, change and delete notifications from a ProcessGroup.
 */
public interface ApplicationListener
{

    /**
     *
     * @param changed     Applications that were added or changed.
     * @param deletedPath Paths of applications that were removed.
     * @return true if application listener is still alive and should continue to receive notifications.
     */
    boolean applicationChanges(ApplicationInfo[] changed, String[] deletedPath);

}
