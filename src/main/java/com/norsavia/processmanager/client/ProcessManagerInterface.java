/*
 * Thin facade over ProcessManagerCalls that fixes a group name per instance and takes File
 * arguments, converting each to an absolute path before the call. Instance methods delegate to
 * static overloads that take the group explicitly, so both styles send the same request. It also
 * defines byte codes for application status and priority, with display-name arrays indexed by
 * those codes.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;

public class ProcessManagerInterface {

    public static final String APPLICATION_GROUP_NAME = "Griffin Application";
    public static final String DATALINK_GROUP_NAME = "Griffin DataLink";
    public static final String GENETIC_TRAINER_GROUP_NAME = "Griffin Genetic Trainer";

    /**
     * Indexed by the STATUS_ codes below; for example, STATUS_RUNNING is 2, so STATUS_STRINGS[2]
     * is "Running". The array order must stay in step with those values.
     */
    public static final String[] STATUS_STRINGS = new String[]{"Unknown", "Starting", "Running", "Stopping", "Stopped"};

    public static final byte STATUS_UNKNOWN = 0;
    public static final byte STATUS_STARTING = 1;
    public static final byte STATUS_RUNNING = 2;
    public static final byte STATUS_STOPPING = 3;
    public static final byte STATUS_STOPPED = 4;
    /**
     * Indexed by the PRIORITY_ codes; for example, PRIORITY_ABOVE_NORMAL is 3, which gives "Above
     * Normal".
     */
    public static final String[] PRIORITIES_NAMES = new String[]{"Low", "Below Normal", "Normal", "Above Normal", "High"};

    public static final byte PRIORITY_LOW = 0;
    public static final byte PRIORITY_BELOW_NORMAL = 1;
    public static final byte PRIORITY_NORMAL = 2;
    public static final byte PRIORITY_ABOVE_NORMAL = 3;
    public static final byte PRIORITY_HIGH = 4;

    // -- instance information
    private final String groupName;

    public ProcessManagerInterface(String groupName) {
        this.groupName = groupName;
    }

    // -- application helpers
    public ApplicationInfo[] getApplications() throws Exception {
        return getApplications(groupName);
    }

    public static ApplicationInfo[] getApplications(String groupName) throws Exception {
        return ProcessManagerCalls.getApplicationInfos(groupName);
    }

    public ApplicationInfo getApplication(File appFile) throws Exception {
        return getApplication(groupName, appFile);
    }

    public static ApplicationInfo getApplication(String groupName, File appFile) throws Exception {
        // The path sent is absolute, so a relative File such as "app.jar" is resolved against this
        // JVM's working directory before it reaches the server.
        return ProcessManagerCalls.getApplication(groupName, appFile.getAbsolutePath());
    }

    public byte[] getApplicationData(File appFile) throws Exception {
        return getApplicationData(groupName, appFile);
    }

    public static byte[] getApplicationData(String groupName, File appFile) throws Exception {
        return ProcessManagerCalls.getApplicationData(groupName, appFile.getAbsolutePath());
    }

    /**
     * Mutable static flag, read on each startApplication call and passed as the debug argument, so
     * changing it affects every later start from any instance.
     */
    public static boolean DEBUG_APPLICATION = false;

    public static void updateApplicationInfo(ApplicationInfo info) throws Exception {
        ProcessManagerCalls.updateApplicationInfo(info);
    }

    public void startApplication(File appFile) throws Exception {
        startApplication(groupName, appFile);
    }

    public static void startApplication(String groupName, File appFile) throws Exception {
        ProcessManagerCalls.startApplication(groupName, appFile.getAbsolutePath(), DEBUG_APPLICATION);
    }

    public void shutdownApplication(File appFile) throws Exception {
        shutdownApplication(groupName, appFile);
    }

    public static void shutdownApplication(String groupName, File appFile) throws Exception {
        ProcessManagerCalls.stopApplication(groupName, appFile.getAbsolutePath());
    }

    public static void deleteApplication(String groupName, File appFile) throws Exception {
        ProcessManagerCalls.deleteApplication(groupName, appFile.getAbsolutePath());
    }
}
