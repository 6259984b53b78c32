/*
 * Holds the record for one managed application: its group, file path, display name, boot and
 * restart settings, priority, and its live process when one is attached. While a RuntimeProcess is
 * attached, status and process id are read from it rather than from the stored fields. serialize
 * and deserialize move the record over a data stream in one fixed field order. The data bytes,
 * crash count and process reference are transient, so neither that stream form nor Java
 * serialization carries them.
 */
package com.norsavia.processmanager.server;

import com.norsavia.processmanager.client.DataInterface;
import com.norsavia.processmanager.client.ProcessManagerInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ApplicationInfo implements Serializable, Comparable<ApplicationInfo>
{

    private static final long serialVersionUID = 1L;

    public ApplicationInfo()
    {
        // A new record starts stopped, where the field's declared default is unknown.
        status = ProcessManagerInterface.STATUS_STOPPED;
    }

    public ApplicationInfo(ApplicationInfo from)
    {
        // Builds the record as a copy of another one by delegating to copyFrom.
        copyFrom(from);
    }

    public ApplicationInfo(String group, String appPath)
    {
        this.group = group;
        this.appPath = appPath;
        // The display name is worked out from the path here and in deserialize, and never read
        // from input.
        this.name = getNameFromPath(appPath);
        this.status = ProcessManagerInterface.STATUS_STOPPED;
    }

    public ApplicationInfo(DataInputStream in) throws IOException
    {
        deserialize(in);
    }

    public void copyFrom(ApplicationInfo from)
    {
        // Plain assignments, including the transient fields, so the copy shares the source's data
        // array and RuntimeProcess rather than holding its own.
        this.group = from.group;
        this.appPath = from.appPath;
        this.name = from.name;
        this.autoStartOnBoot = from.autoStartOnBoot;
        this.data = from.data;
        this.numCrashes = from.numCrashes;
        this.numRestartAttemptsOnCrash = from.numRestartAttemptsOnCrash;
        this.priority = from.priority;
        this.processId = from.processId;
        this.status = from.status;
        this.appProcess = from.appProcess;

    }

    /**
     * Only update selected settable values from incoming record, which is not a full record.
     *
     * @param from Incoming value with settable parameters to update.
     */
    public void updateSettings(ApplicationInfo from)
    {
        setAutoStartOnBoot(from.isAutoStartOnBoot());
        setNumRestartAttemptsOnCrash(from.getNumRestartAttemptsOnCrash());
        int oldPriority = this.priority;
        setPriority(from.getPriority());
        // The new priority is pushed to the live process only while it runs and only when the
        // value actually changed; a stopped app picks it up from the record.
        if (isRunning() && oldPriority != this.priority)
        {
            appProcess.updatePriority();
        }
    }

    private String name = "";

    public String getName()
    {
        return name;
    }

    protected String group = "";

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    protected String appPath = "";

    public String getAppPath()
    {
        return appPath;
    }

    public void setAppPath(String path)
    {
        this.appPath = path;
    }

    protected boolean autoStartOnBoot = false;

    public boolean isAutoStartOnBoot()
    {
        return autoStartOnBoot;
    }

    public void setAutoStartOnBoot(boolean autoStartOnBoot)
    {
        this.autoStartOnBoot = autoStartOnBoot;
    }

    protected int numRestartAttemptsOnCrash = 0;
    protected transient byte[] data;

    public int getNumRestartAttemptsOnCrash()
    {
        return numRestartAttemptsOnCrash;
    }

    public void setNumRestartAttemptsOnCrash(int numRestartAttemptsOnCrash)
    {
        this.numRestartAttemptsOnCrash = numRestartAttemptsOnCrash;
    }

    byte[] getData()
    {
        // Returns null for a stopped application even when bytes were set, so stale data from an
        // earlier run is not handed out.
        if (isRunning())
        {
            return data;
        }
        else
        {
            return null;
        }
    }

    void setData(byte[] data)
    {
        this.data = data;
    }

    protected transient int numCrashes = 0;

    int getNumCrashes()
    {
        return numCrashes;
    }

    void setNumCrashes(int numCrashes)
    {
        this.numCrashes = numCrashes;
    }

    protected int priority = ProcessManagerInterface.PRIORITY_NORMAL;

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    private int processId = -1;

    public int getCurrentProcessId()
    {
        // A running app reports its live id; otherwise the stored value is returned, which is -1
        // unless it came from deserialize.
        if (isRunning())
        {
            return appProcess.currentProcessId;
        }
        else
        {
            return processId;
        }
    }

    private byte status = ProcessManagerInterface.STATUS_UNKNOWN;

    public byte getStatus()
    {
        // Any attached process is asked, even one that has stopped; the stored status is used only
        // when no process is attached.
        if (appProcess != null)
        {
            return appProcess.getStatus();
        }
        else
        {
            return status;
        }
    }

    public void setStatus(byte val)
    {
        status = val;
    }

    private transient RuntimeProcess appProcess;

    public RuntimeProcess getAppProcess()
    {
        return appProcess;
    }

    public void setAppProcess(RuntimeProcess process)
    {
        appProcess = process;
    }

    boolean isRunning()
    {
        return (appProcess != null && appProcess.isRunning());
    }

    public void serialize(DataOutputStream out) throws IOException
    {
        // The field order here must match deserialize exactly. The name is not written because the
        // reader derives it from appPath, and live id and status are written so a reader sees the
        // current values.
        DataInterface.writeString(out, group);
        DataInterface.writeString(out, appPath);
        out.writeBoolean(autoStartOnBoot);
        out.writeInt(priority);
        out.writeInt(numRestartAttemptsOnCrash);
        out.writeInt(getCurrentProcessId());
        out.writeByte(getStatus());
    }

    private void deserialize(DataInputStream in) throws IOException
    {
        group = DataInterface.readString(in);
        appPath = DataInterface.readString(in);
        name = getNameFromPath(appPath);
        autoStartOnBoot = in.readBoolean();
        priority = in.readInt();
        numRestartAttemptsOnCrash = in.readInt();
        processId = in.readInt();
        status = in.readByte();
    }

    public static String getNameFromPath(String path)
    {
        // For example "/apps/My_Tool.jar" gives "My_Tool.jar", is cut at the last dot to
        // "My_Tool", then becomes "My Tool"; a name such as ".cfg", whose only dot is at index 0,
        // keeps its dot.
        String name = new File(path).getName();
        if (name.indexOf(".") > 0)
        {
            name = name.substring(0, name.toLowerCase().lastIndexOf("."));
        }
        name = name.replace('_', ' ');
        return name;
    }

    @Override
    public int compareTo(ApplicationInfo o)
    {
        // Orders by display name ignoring case, so two records with equal names, even in different
        // groups, compare as equal.
        return name.toLowerCase().compareTo(o.name.toLowerCase());
    }

}
