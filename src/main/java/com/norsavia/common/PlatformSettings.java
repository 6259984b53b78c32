package com.norsavia.common;

import java.io.File;

/**
 * Folders of one installation. They all sit under the home folder, which the system property
 * processmanager.home names; without it the working directory is the home.
 */
public class PlatformSettings
{
    private static final String HOME_PROPERTY = "processmanager.home";

    /**
     * The property is read at every call, so setting it later moves every folder; a relative home
     * resolves against the working directory.
     */
    public static File GetHomeDirectory()
    {
        return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsoluteFile();
    }

    /**
     * Created when missing, since the server writes its settings there on its first start.
     */
    public static File GetCfgDirectory()
    {
        File cfgDirectory = new File(GetHomeDirectory(), "cfg");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        cfgDirectory.mkdirs();
        return cfgDirectory;
    }

    /**
     * These getters only build the path; unlike cfg, none of these folders is created here.
     */
    public static File GetRuntimeDirectory()
    {
        return new File(GetHomeDirectory(), "runtime");
    }

    public static File GetLibDirectory()
    {
        return new File(GetHomeDirectory(), "lib");
    }

    public static File GetAppDirectory()
    {
        return new File(GetHomeDirectory(), "applications");
    }

    public static File GetDataLinkDirectory()
    {
        return new File(GetHomeDirectory(), "datalinks");
    }

    public static File GetGeneticTrainerDirectory()
    {
        return new File(GetHomeDirectory(), "genetictrainers");
    }
}
