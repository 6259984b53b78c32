/*
 * Keeps the set of application files found directly in one folder, keyed by canonical path, with
 * files in an alternate extension registered under the primary extension's path. A monitor thread
 * started by the constructor watches the folder, adding entries for new files and sending
 * deletions through a full rescan. A removed entry is held as pending for a grace period, so a
 * file that comes back reuses its record and running process; otherwise the process is stopped
 * when the entry is purged. Listeners are told of changes on a background executor, and the group
 * also builds the command line that launches each application.
 */
package com.norsavia.processmanager.server;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.ScheduledTaskExecutor;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Class to represent a set of Java applications kept in a monitored folder. Files with the group's extension are registered automatically as they
 * appear or disappear. The administrator can then configure the settings to determine if the applications should start on boot or how often they may
 * be restarted in the event they crash.
 */
public class ProcessGroup
{
    private static final String LIB_FOLDER = "lib";
    private static final String JAVA_EXE = "javaw";
    private static final String WRAPPER_CLASS_NAME = "com.norsavia.processmanager.server.ProcessWrapper";
    private static final String PREFER_IPV4_STACK = "-Djava.net.preferIPv4Stack=true";
    private static final String WINDOWS_TRUST_STORE = "-Djavax.net.ssl.trustStore=NONE";
    private static final String WINDOWS_TRUST_STORE_TYPE = "-Djavax.net.ssl.trustStoreType=Windows-ROOT-LOCALMACHINE";
    private static final String WINDOWS_TRUST_STORE_PROVIDER = "-Djavax.net.ssl.trustStoreProvider=SunMSCAPI";

    /**
     * With a backslash separator, as on Windows, keys compare ignoring case, so "C:\Apps\A.x" and
     * "c:\apps\a.x" are the same entry; elsewhere the order is case-sensitive.
     */
    private static final Comparator<String> PATH_ORDER = File.separatorChar == '\\' ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder();

    /**
     * Registered applications keyed by canonical path; a concurrent map because the monitor
     * thread, executor tasks and client threads all read and change it.
     */
    private final ConcurrentSkipListMap<String, ApplicationInfo> applications = new ConcurrentSkipListMap<>(PATH_ORDER);

    private final String groupName;
    private final File appFolder;

    private final String appExtension;

    /**
     * Alternate extension also to be included in registration (still registered under the appExtension path).
     */
    private final String altExtension;

    private final String mainClass;

    public ProcessGroup(String groupName, File folder, String extension, String mainClass)
    {
        this(groupName, folder, extension, null, mainClass);
    }

    public ProcessGroup(String groupName, File folder, String extension, String altExtension, String mainClass)
    {
        this.groupName = groupName;
        this.appFolder = folder;
        this.appExtension = extension;
        this.altExtension = altExtension;
        this.mainClass = mainClass;
        // The folder is created if needed so that the watch registration in monitorAppFolder has a
        // directory to register.
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        // Every field the monitor reads is assigned above, so the thread may start from inside the
        // constructor.
        this.monitorThread = new Thread(() -> monitorAppFolder());
        startMonitor();
    }

    /** True if file name has primary or alternate extension. */
    private boolean matchesExtension(String name)
    {
        // Plain suffix tests with no dot handling, so an extension given without its dot also
        // matches names that merely end in those letters.
        if (name.endsWith(appExtension))
        {
            return true;
        }
        return altExtension != null && name.endsWith(altExtension);
    }

    /**
     * Canonical registered path: alternate-extension paths map to the primary extension
     * path (same stem, .appExtension). Primary paths, and any other path, are returned unchanged.
     */
    private String canonicalPath(String path)
    {
        if (altExtension != null && path.endsWith(altExtension))
        {
            // For example, with primary ".pa" and alternate ".pb", "/d/tool.pb" becomes
            // "/d/tool.pa"; both variants therefore share one map key and one record.
            return path.substring(0, path.length() - altExtension.length()) + appExtension;
        }
        return path;
    }

    /**
     * The alternate-extension variant for a given registered path, or null. Stem-based, so
     * still resolvable after either variant of the file has been deleted.
     */
    private String altPath(String canonicalPath)
    {
        if (altExtension != null && canonicalPath.endsWith(appExtension))
        {
            // The reverse of canonicalPath: "/d/tool.pa" gives "/d/tool.pb". It works on the text
            // alone, so it still answers after both files are gone.
            return canonicalPath.substring(0, canonicalPath.length() - appExtension.length()) + altExtension;
        }
        return null;
    }

    /**
     * True if the path names a file with the group's extension directly inside the application folder.
     */
    private boolean isInAppFolder(String path)
    {
        // Both sides are made absolute and normalized, so "dir/../dir/a.pa" counts as being in
        // "dir", while a file in a subfolder does not.
        Path filePath = new File(path).toPath().toAbsolutePath().normalize();
        Path parent = filePath.getParent();
        Path fileName = filePath.getFileName();
        return parent != null && fileName != null && parent.equals(appFolder.toPath().toAbsolutePath().normalize())
               && matchesExtension(fileName.toString());
    }

    /**
     * True if the file for the canonical path OR its alternate-extension variant still
     * exists on disk.
     */
    private boolean anyVariantExists(String canonicalPath)
    {
        if (new File(canonicalPath).exists())
        {
            return true;
        }
        String alt = altPath(canonicalPath);
        return alt != null && new File(alt).exists();
    }

    Thread monitorThread;

    private void startMonitor()
    {
        monitorThread.start();
    }

    /**
     * Holds a record removed from applications together with the time of removal, which
     * purgePendingDeleteApps compares against its cutoff.
     */
    class PendingDeleteAppInfo
    {
        public long deletedTime;
        public ApplicationInfo appInfo;

        public PendingDeleteAppInfo(ApplicationInfo app)
        {
            this.appInfo = app;
            this.deletedTime = System.currentTimeMillis();
        }
    }

    /**
     * Records removed by a rescan, kept with their running process for a grace period in case the
     * same path reappears.
     */
    private final ConcurrentSkipListMap<String, PendingDeleteAppInfo> pendingDeleteApps = new ConcurrentSkipListMap<>(PATH_ORDER);

    private void checkAllFilesAndNotify()
    {
        // Full reconcile: every key starts out in missing, each file found on disk is taken out,
        // and whatever is left has no file and is moved to pending delete.
        ArrayList<ApplicationInfo> updated = new ArrayList<>();
        ArrayList<String> deleted = new ArrayList<>();
        TreeSet<String> missing = new TreeSet<>(PATH_ORDER);
        missing.addAll(applications.keySet());

        for (File file : appFolder.listFiles((dir, name) -> { return matchesExtension(name); }))
        {
            String appPath = canonicalPath(file.getAbsolutePath());
            missing.remove(appPath);
            // Every file present is reported as updated, not only new ones, so listeners receive
            // the complete current set.
            updated.add(addApplication(appPath));
        }
        for (String missingPath : missing)
        {
            ApplicationInfo delAppInfo = applications.remove(missingPath);
            if (delAppInfo != null)
            {
                pendingDeleteApps.put(missingPath, new PendingDeleteAppInfo(delAppInfo));
                deleted.add(delAppInfo.getAppPath());
            }
        }

        // Listeners run on the background executor so that a slow listener does not stall the
        // folder monitor.
        BackgroundTaskExecutor.getInstance().submit(() -> notifyListeners(updated.toArray(new ApplicationInfo[0]), deleted.toArray(new String[0])));

        // Purge pending deleted apps once they are older than 10 seconds
        if (!pendingDeleteApps.isEmpty())
        {
            // The purge runs after 12 seconds, past its 10-second cutoff, so entries added in this
            // pass are old enough by the time it runs.
            ScheduledTaskExecutor.getInstance().schedule(() -> purgePendingDeleteApps(), 12, TimeUnit.SECONDS);
        }
    }

    private void purgePendingDeleteApps()
    {
        // Cutoff is ten seconds ago; for example, with now at 50000 ms an entry removed at 39000
        // is purged and one removed at 41000 waits for a later purge.
        long old = System.currentTimeMillis() - 10000;
        ArrayList<String> toPurge = new ArrayList<>();
        for (Map.Entry<String, PendingDeleteAppInfo> appEntry : pendingDeleteApps.entrySet())
        {
            if (appEntry.getValue().deletedTime < old)
            {
                // Keys are collected and removed after the loop, once the scan over the map is
                // finished.
                toPurge.add(appEntry.getKey());
                // Stop the app, since it was not added back:
                if (!applications.containsKey(appEntry.getKey()))
                {
                    ApplicationInfo appInfo = appEntry.getValue().appInfo;
                    RuntimeProcess appProcess = appInfo.getAppProcess();
                    GriffinLogger.error("Stopping " + appInfo.appPath + " since file was deleted.");
                    if (appProcess != null)
                    {
                        appProcess.stopApp();
                        appInfo.setAppProcess(null);
                        appInfo.setData(null);
                    }
                }
            }
        }
        for (String file : toPurge)
        {
            pendingDeleteApps.remove(file);
        }
    }

    /**
     * Registers an application file for management, reusing the entry of a recently
     * deleted application with the same path when one is still pending.
     */
    private ApplicationInfo addApplication(String appPath)
    {
        // An existing entry is returned unchanged, so repeated create or modify events for one
        // file do not replace its record.
        ApplicationInfo appInfo = applications.get(appPath);
        if (appInfo != null)
        {
            return appInfo;
        }
        // Reusing the pending record keeps its settings and any running process, so a file that is
        // replaced within the grace period stays running.
        PendingDeleteAppInfo pendingDel = pendingDeleteApps.remove(appPath);
        if (pendingDel != null && pendingDel.appInfo != null)
        {
            appInfo = pendingDel.appInfo;
        }
        else
        {
            appInfo = new ApplicationInfo(groupName, appPath);
        }
        applications.put(appPath, appInfo);
        return appInfo;
    }

    public ApplicationInfo getApplication(String appPath)
    {
        // The path is canonicalized first so that asking by either file variant finds the same
        // record.
        String canonical = canonicalPath(appPath);
        ApplicationInfo retval = applications.get(canonical);
        // Registration on demand is limited to files directly in this folder with a matching
        // extension whose file, or alternate file, exists, so arbitrary paths are not added.
        if (retval == null && isInAppFolder(canonical) && anyVariantExists(canonical))
        {
            // Register on demand if the file exists but the file monitor has not picked it up yet.
            retval = addApplication(canonical);
        }
        return retval;
    }

    public byte[] getApplicationData(String appPath)
    {
        ApplicationInfo app = applications.get(canonicalPath(appPath));
        if (app != null)
        {
            return app.getData();
        }
        else
        {
            return null;
        }
    }

    public void setApplicationData(String appPath, byte[] data)
    {
        ApplicationInfo app = applications.get(canonicalPath(appPath));
        if (app != null)
        {
            app.setData(data);
        }
    }

    public synchronized ApplicationInfo[] getApplications()
    {
        // The values are copied to an array and sorted by display name via
        // ApplicationInfo.compareTo.
        ApplicationInfo[] retval = applications.values().toArray(new ApplicationInfo[0]);
        Arrays.sort(retval);
        return retval;
    }

    /**
     * Update the List of Applications immediately with changes to information
     *
     * @param appInfo New values for settable parameters on the application.
     *
     * @return        True if this application exists and we were able to update. Otherwise, false.
     */
    public boolean updateApplication(ApplicationInfo appInfo)
    {
        // Only the settable values are copied onto the stored record; the incoming object is not
        // kept.
        ApplicationInfo curAppInfo = applications.get(appInfo.getAppPath());
        if (curAppInfo != null)
        {
            curAppInfo.updateSettings(appInfo);
            applicationStatusChanged(curAppInfo);
            return true;
        }
        return false;
    }

    public boolean containsApplication(String appPath)
    {
        return applications.containsKey(canonicalPath(appPath));
    }

    public void deleteApplication(String appPath)
    {
        // Stopping has to come before removal, because stopApplication finds the record through
        // the map.
        stopApplication(appPath);
        ApplicationInfo app = applications.remove(canonicalPath(appPath));
        if (app == null)
        {
            return;
        }
        // Remove the physical files too, including the alternate-extension variant.
        String registered = app.getAppPath();
        // Both file variants are deleted, and the entry is removed outright, bypassing the
        // pending-delete grace period. A running process was stopped above.
        new File(registered).delete();
        // The alternate file is worked out from the stem, so it is deleted whether or not it was
        // the variant that was registered.
        String alt = altPath(registered);
        if (alt != null)
        {
            new File(alt).delete();
        }
        BackgroundTaskExecutor.getInstance().submit(() -> notifyListeners(new ApplicationInfo[0], new String[] { registered }));
    }

    volatile boolean checkScheduled = false;

    /**
     * Coalesces rescan requests: while one is pending further calls do nothing, and the one-second
     * sleep lets a burst of file events settle first.
     */
    private void scheduleCheckAllFiles()
    {
        synchronized (this)
        {
            if (!checkScheduled)
            {
                checkScheduled = true;
                BackgroundTaskExecutor.getInstance().submit(() ->
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {}
                    // The flag is cleared before the scan, so events arriving during the scan can
                    // queue one more rescan.
                    checkScheduled = false;
                    checkAllFilesAndNotify();
                });
            }
        }
    }

    public void applicationStatusChanged(ApplicationInfo app)
    {
        BackgroundTaskExecutor.getInstance().submit(() -> notifyListeners(new ApplicationInfo[] { app }, new String[0]));
    }

    public void startApplication(String appPath, boolean debug)
    {
        ApplicationInfo appInfo = applications.get(canonicalPath(appPath));
        if (appInfo != null)
        {
            // For an app already running, starting only resets its crash count, so no second
            // process is launched.
            if (appInfo.isRunning())
            {
                appInfo.setNumCrashes(0);
            }
            else
            {
                // The process is started first and then attached, so isRunning and getStatus
                // reflect it from then on.
                RuntimeProcess appProcess = new RuntimeProcess(this, appInfo);
                appProcess.setEnableDebug(debug);
                appProcess.startApp();
                appInfo.setAppProcess(appProcess);
            }
        }
    }

    /**
     * Start all registered applications marked for auto-start on boot.
     */
    public void startAutoApplications()
    {
        for (ApplicationInfo appInfo : applications.values())
        {
            if (appInfo.autoStartOnBoot)
            {
                startApplication(appInfo.getAppPath(), false);
            }
        }
    }

    public void stopApplication(String appPath)
    {
        ApplicationInfo appInfo = applications.get(canonicalPath(appPath));
        if (appInfo != null)
        {
            // Nothing happens, and no notification is sent, when the app has no process attached.
            RuntimeProcess appProcess = appInfo.getAppProcess();
            if (appProcess != null)
            {
                appProcess.stopApp();
                appInfo.setAppProcess(null);
                // Data is cleared together with the process so a later run does not see bytes from
                // this one.
                appInfo.setData(null);
                applicationStatusChanged(appInfo);
            }
        }
    }

    Map<String, String> getEnvironmentVars()
    {
        // Builds a CLASSPATH from every .jar in the home directory's lib folder, matched ignoring
        // case.
        final File libDir = new File(PlatformSettings.GetHomeDirectory(), LIB_FOLDER);
        FilenameFilter jarFilter = (dir, name) -> name.toLowerCase().endsWith(".jar");
        StringBuilder pathBuilder = new StringBuilder();
        boolean firstEntry = true;
        for (File jarFile : libDir.listFiles(jarFilter))
        {
            if (!firstEntry)
            {
                // Entries are joined with the platform path separator, ";" if unset; for example
                // a.jar and b.jar in /h/lib give "/h/lib/a.jar:/h/lib/b.jar" on Unix.
                pathBuilder.append(System.getProperty("path.separator", ";"));
            }
            else
            {
                firstEntry = false;
            }
            pathBuilder.append(jarFile.getAbsolutePath());
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("CLASSPATH", pathBuilder.toString());
        return map;
    }

    public String[] getExecArguments(String appPath, boolean enableDebug)
    {
        ArrayList<String> args = new ArrayList<>();
        // JVM options must come before the class name, so the order is: executable, debug, memory,
        // trust store and network options, then the wrapper class and its arguments.
        args.add(JAVA_EXE);
        if (enableDebug)
        {
            args.add("-Xdebug");
            // Opens a JDWP debug socket on port 8889; with suspend=y the JVM waits for a debugger
            // before running any application code.
            args.add("-Xrunjdwp:transport=dt_socket,server=y,address=8889,suspend=y");
        }
        // Both memory flags are added only when the property is "true"; with no size properties
        // this yields -Xms32M and -Xmx1024M.
        if (Server.getDefaultProperties().getProperty(Server.ENABLE_MEMORY_LIMITS_PROPERTY, "false").trim().equalsIgnoreCase("true"))
        {
            args.add("-Xms" + Server.getDefaultProperties().getProperty(Server.INIT_MEMORY_PROPERTY, "32M"));
            args.add("-Xmx" + Server.getDefaultProperties().getProperty(Server.MAX_MEMORY_PROPERTY, "1024M"));
        }
        if (Server.getDefaultProperties().getProperty(Server.USE_WINDOWS_CERTIFICATE_STORE_PROPERTY, "false").trim().equalsIgnoreCase("true"))
        {
            args.add(WINDOWS_TRUST_STORE);
            args.add(WINDOWS_TRUST_STORE_TYPE);
            args.add(WINDOWS_TRUST_STORE_PROVIDER);
        }

        args.add(PREFER_IPV4_STACK);
        args.add("-Djava.library.path=\"" + PlatformSettings.GetLibDirectory().getAbsolutePath() + "\"");

        args.add(WRAPPER_CLASS_NAME);
        // The wrapper class receives the group's main class and the application path as its own
        // program arguments.
        args.add(mainClass);
        args.add(appPath);
        return args.toArray(new String[args.size()]);
    }

    public void close()
    {
        // The flag is set before the interrupt so the monitor sees it when take() is woken and
        // leaves both loops.
        closeGroup = true;
        // Wakes the monitor out of take(), so it closes its watch service and exits its loop.
        monitorThread.interrupt();
        // Each running application is then stopped, which also notifies listeners for each one
        // stopped.
        applications.values().stream().forEach((app) -> stopApplication(app.getAppPath()));
    }

    // Anytime the list of applications changes we want to notify our listeners
    CopyOnWriteArrayList<ApplicationListener> listeners = new CopyOnWriteArrayList<ApplicationListener>();

    public void addApplicationListener(ApplicationListener listener)
    {
        listeners.add(listener);
    }

    public void removeApplicationListener(ApplicationListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Synchronized so that batches from different executor tasks reach the listeners one at a time
     * rather than interleaved.
     */
    private synchronized void notifyListeners(ApplicationInfo[] updated, String[] deleted)
    {
        if (updated != null) {
            // Null entries are removed so listeners never receive a null record in the changed
            // array.
            ArrayList<ApplicationInfo> filtered = new ArrayList<>(updated.length);
            for (ApplicationInfo app : updated) {
                if (app != null) {
                    filtered.add(app);
                }
            }
            updated = filtered.toArray(new ApplicationInfo[0]);
        }
        ArrayList<ApplicationListener> toRemove = new ArrayList<>();
        ApplicationInfo[] updatedFinal = updated;
        // Each listener is called once, in list order; those returning false are collected and
        // removed afterwards, not during the pass.
        listeners.stream().filter((l) -> { return !l.applicationChanges(updatedFinal, deleted); }).forEachOrdered((l) -> { toRemove.add(l); });
        if (toRemove.size() > 0)
        {
            listeners.removeAll(toRemove);
        }
    }

    volatile boolean closeGroup = false;

    private void monitorAppFolder()
    {
        // The outer loop sets up the watch again after an error or an invalid key until the group
        // is closed.
        while (!closeGroup)
        {
            // A fresh WatchService is created on every outer pass and closed when the pass ends.
            try (WatchService watchService = FileSystems.getDefault().newWatchService())
            {
                Path folderPath = appFolder.toPath();
                // Overflow is listed with the other kinds so that lost events can trigger a full
                // rescan.
                WatchKey watchKey = folderPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE,
                                                        StandardWatchEventKinds.OVERFLOW);
                // Scanned once the watch is in place, so a file added meanwhile is not missed.
                checkAllFilesAndNotify();
                while (!closeGroup)
                {
                    // take() blocks until events arrive; close() interrupts it, which leads to the
                    // catch and then a check of closeGroup.
                    watchKey = watchService.take();
                    // Keyed by canonical path, so events for both variants of one file in the same
                    // batch produce one entry.
                    HashMap<String, ApplicationInfo> updated = new HashMap<>();
                    boolean checkAll = false;
                    for (WatchEvent<?> event : watchKey.pollEvents())
                    {
                        if (StandardWatchEventKinds.OVERFLOW.equals(event.kind()))
                        {
                            checkAll = true;
                            break;
                        }
                        // Events for files without a matching extension are skipped.
                        if (!matchesExtension(event.context().toString()))
                        {
                            continue;
                        }

                        File file = new File(appFolder, event.context().toString());
                        String filePath = canonicalPath(file.getAbsolutePath());
                        if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind()))
                        {
                            updated.put(filePath, addApplication(filePath));
                        }
                        else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind()))
                        {
                            ApplicationInfo app = applications.get(filePath);
                            // A modify for an unknown path is registered if a file exists; if none
                            // does, the state is unclear and a full rescan is requested.
                            if (app == null && anyVariantExists(filePath))
                            {
                                app = addApplication(filePath);
                            }
                            if (app != null)
                            {
                                updated.put(filePath, app);
                            }
                            else
                            {
                                checkAll = true;
                            }
                        }
                        else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind()))
                        {
                            // Deletions are not handled directly: the rescan moves the entry to
                            // pending delete, which keeps the grace period.
                            updated.remove(filePath);
                            checkAll = true;
                        }
                    }
                    // A batch is reported here only when no rescan is due, because the rescan
                    // reports every present file anyway.
                    if (updated.size() > 0 && !checkAll)
                    {
                        final ApplicationInfo[] updatedApps = updated.values().toArray(new ApplicationInfo[0]);
                        BackgroundTaskExecutor.getInstance().submit(() -> notifyListeners(updatedApps, new String[] {}));
                    }
                    if (checkAll)
                    {
                        scheduleCheckAllFiles();
                    }
                    // The key must be reset before it can deliver more events; a false result
                    // means the folder is no longer watched.
                    if (!watchKey.reset())
                    {
                        break; // key no longer valid, register again
                    }
                }
            }
            catch (Exception ex)
            {
                try
                {
                    // After any failure, such as the folder disappearing, the loop waits two
                    // seconds and then sets up the watch again.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {}
            }
        }
    }

}
