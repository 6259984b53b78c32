/*
 * Runs the process manager: main loads default properties from processmanager.cfg, writing that
 * file when it is missing, then builds the single Server with its fixed process groups. start()
 * loads the saved application entries, auto-starts applications on a background task, and serves
 * loopback clients with one ClientHandler thread per connection. The public methods route each
 * client request to the ProcessGroup it names and do nothing, or return null or empty, for unknown
 * names. Application entries are kept as one XML array in autostart.xml, and an older file is
 * converted when loading fails. A JVM shutdown hook closes every group.
 */
package com.norsavia.processmanager.server;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LogInitializer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Server
{

    /**
     * Port of the listening socket, which start() binds on the loopback interface only.
     */
    public static int PORT_NUMBER = 6001;
    
    private static final String CFG_FILE = "processmanager.cfg";
    private static final String OLD_CONFIG_FILE_NAME = "pm.ser";
    private static final String NEW_CONFIG_FILE_NAME = "autostart.xml";
    
    /**
     * Assigned in main before the Server is built, so everything after that point can log through
     * it.
     */
    public static Logger logger;
    
    private static Server instance;
    
    public static final String DISABLE_JAVA_WRAPPER = "disablejavawrapper";
    public static final String ENABLE_MEMORY_LIMITS_PROPERTY = "enablememorylimits";
    public static final String INIT_MEMORY_PROPERTY = "initmemory";
    public static final String MAX_MEMORY_PROPERTY = "maxmemory";
    public static final String USE_WINDOWS_CERTIFICATE_STORE_PROPERTY = "usewindowscertificatestore";

    /**
     * Filled in main with the hard-coded values, after which each key found in the config file
     * overrides its default.
     */
    private static Properties defaultProperties;
    
    public static Server getInstance()
    {
        return instance;
    }
    
    public static Properties getDefaultProperties()
    {
        return defaultProperties;
    }

    public static void main(String args[])
    {
        // Set first, before any socket is created, so the IPv4 preference applies to the listening
        // socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        LogInitializer.initalizeLog("servicemanager", 3);
        logger = LogManager.getLogger("ServiceManager");
        logger.info("Acme service manager started");
        GriffinLogger.setAppEngineLogger(logger);

        defaultProperties = new Properties();
        defaultProperties.put(DISABLE_JAVA_WRAPPER, "true");
        defaultProperties.put(ENABLE_MEMORY_LIMITS_PROPERTY, "true");
        defaultProperties.put(INIT_MEMORY_PROPERTY, "32M");
        defaultProperties.put(MAX_MEMORY_PROPERTY, "100000M");
        defaultProperties.put(USE_WINDOWS_CERTIFICATE_STORE_PROPERTY, "false");

        try
        {
            File cfgFile = new File(PlatformSettings.GetCfgDirectory(), CFG_FILE);
            // An existing file overrides the matching defaults; a missing one is written out with
            // the defaults so they can be edited. Any failure is printed to stderr, and the server
            // goes on with whatever values are in memory.
            if (cfgFile.exists())
            {
                try (FileInputStream in = new FileInputStream(cfgFile))
                {
                    defaultProperties.load(in);
                }
            }
            else
            {
                // Create the file with the default values.
                try (FileOutputStream out = new FileOutputStream(cfgFile))
                {
                    defaultProperties.store(out, "For Windows XP, disable memory limits.");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
        
        // The constructor registers the groups and the shutdown hook; start() then keeps this
        // thread in the accept loop.
        instance = new Server();
        instance.start();
    }
    
    /**
     * Keyed by the group name that clients send with each request; filled once in the constructor.
     */
    private final ConcurrentHashMap<String, ProcessGroup> groups = new ConcurrentHashMap<>();
    
    private Server()
    {

        // Each group is given its name, a platform directory, file extensions and a class name,
        // all passed to ProcessGroup.
        groups.put("Griffin DataLink", new ProcessGroup("Griffin DataLink", PlatformSettings.GetDataLinkDirectory(), ".link", ".linkj",
                "com.norsavia.datalinks.DataLinkApplication"));
        
        groups.put("Griffin Application", new ProcessGroup("Griffin Application", PlatformSettings.GetAppDirectory(), ".gapp", ".gappj",
                "com.norsavia.rtengine.GAppEngine"));
        
        groups.put("Griffin Genetic Trainer", new ProcessGroup("Griffin Genetic Trainer", PlatformSettings.GetGeneticTrainerDirectory(), ".gtrn", "com.norsavia.models.genetictrainer.runtime.GeneticTrainerApp"));
        
        Runnable shutdownHook = () ->
        {
            stopAll();
            logger.info("Acme service manager stopped");
        };

        // The hook also runs when start() calls System.exit, so groups are closed on that path
        // too.
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownHook, "Shutdown"));
    }
    
    /**
     * Checked only between accepted connections, because the loop tests it once after each accept
     * returns.
     */
    private boolean stopServices = false;
    
    private void start()
    {
        try
        {
            stopServices = false;
            // If loading fails, convert any old file to the new format and retry.
            loadApplicationInfo();
        }
        catch (Exception ex)
        {
            // upgradeApplicationInfoFile returns at once when autostart.xml already exists, and
            // the retry then reads that same file again.
            try
            {
                upgradeApplicationInfoFile();
                loadApplicationInfo();
            }
            catch (Exception x)
            {
                // Both failures are logged, and the server starts with no applications loaded.
                ex.addSuppressed(x);
                logger.error(ex.getMessage(), ex);
            }
        }
        
        try
        {
            // Listen only on the localhost interface.
            ServerSocket serverSocket = new ServerSocket(PORT_NUMBER, 50, InetAddress.getLoopbackAddress());
            
            // Automatically start applications configured for it.
            BackgroundTaskExecutor.getInstance().execute(() ->
            {
                groups.values().stream().forEach((group) ->
                        {
                            group.startAutoApplications();
                        });
            });
            
            while (!stopServices)
            {
                // Each client gets its own thread, so a slow client does not hold up the next
                // accept.
                Socket client = serverSocket.accept();
                ClientHandler handler = new ClientHandler(this, client);
                handler.start();
            }
        }
        catch (Exception ex)
        {
            // A failure to bind or accept ends the JVM with status -1, and the shutdown hook then
            // closes all groups.
            logger.error(ex.getMessage(), ex);
            System.exit(-1);
        }
    }
    
    /**
     * Called from the shutdown hook thread; how each group's processes are ended is up to
     * ProcessGroup.close.
     */
    private void stopAll()
    {
        stopServices = true;
        groups.values().stream().forEach(appGroup ->
        {
            appGroup.close();
        });
    }

    public ApplicationInfo getApplication(String groupName, String appPath)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            return group.getApplication(appPath);
        }
        return null;
    }
    
    /**
     * The entry is routed by its own group name, and entries for unknown groups are dropped. A
     * save happens only when the group reports a change and saveToFile is true; loading passes
     * false, so reading the file does not rewrite it.
     */
    public void updateApplication(ApplicationInfo app, boolean saveToFile)
    {
        ProcessGroup group = this.groups.get(app.getGroup());
        if (group != null)
        {
            if (group.updateApplication(app))
            {
                if (saveToFile)
                {
                    saveApplicationInfo();
                }
            }
        }
    }
    
    public void deleteApplication(String groupName, String appPath)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            group.deleteApplication(appPath);
            // Saved at once, so a deleted application does not come back from the file.
            saveApplicationInfo();
        }
    }
    
    public void startApplication(String groupName, String appPath, boolean enableDebug)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            group.startApplication(appPath, enableDebug);
        }
    }
    
    public void stopApplication(String groupName, String appPath)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            group.stopApplication(appPath);
        }
    }
    
    public ProcessGroup getApplicationGroup(String groupName)
    {
        return this.groups.get(groupName);
    }
    
    public ApplicationInfo[] getApplications(String groupName)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            return group.getApplications();
        }
        
        return new ApplicationInfo[0];
    }
    
    public byte[] getApplicationData(String groupName, String appPath)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            return group.getApplicationData(appPath);
        }
        return null;
    }
    
    public void setApplicationData(String groupName, String appPath, byte[] data)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            group.setApplicationData(appPath, data);
        }
    }
    
    public void listenForApplicationChanges(String groupName, ApplicationListener listener)
    {
        ProcessGroup group = this.groups.get(groupName);
        if (group != null)
        {
            group.addApplicationListener(listener);
        }
    }
    
    /**
     * Writes every group's applications as one array to autostart.xml in the configuration
     * directory. Failures are logged.
     */
    private synchronized void saveApplicationInfo()
    {
        // Synchronized, so saves triggered from several client threads do not write the file at
        // the same time; each save replaces the whole file.
        try
        {
            File serializedFile = new File(PlatformSettings.GetCfgDirectory(), NEW_CONFIG_FILE_NAME);
            
            try (FileOutputStream out = new FileOutputStream(serializedFile); XMLEncoder enc = new XMLEncoder(out))
            {
                ArrayList<ApplicationInfo> apps = new ArrayList<>();
                // ConcurrentHashMap gives no iteration order, so the groups' entries may appear in
                // the file in any order.
                groups.values().stream().forEach((group) ->
                        {
                            apps.addAll(Arrays.asList(group.getApplications()));
                        });
                // Written as an ApplicationInfo array to match the cast in loadApplicationInfo.
                enc.writeObject(apps.toArray(new ApplicationInfo[apps.size()]));
                out.flush();
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
        }
    }
    
    private void loadApplicationInfo() throws IOException
    {
        // autostart.xml in the config directory is preferred, then the older file in the runtime
        // directory; with neither present there is nothing to load. Both are decoded as XML, and a
        // read or cast failure propagates to start(), which then tries the upgrade.
        File serializedFile = new File(PlatformSettings.GetCfgDirectory(), NEW_CONFIG_FILE_NAME);
        if (!serializedFile.exists())
        {
            serializedFile = new File(PlatformSettings.GetRuntimeDirectory(), OLD_CONFIG_FILE_NAME);
            if (!serializedFile.exists())
            {
                return;
            }
        }
        
        try (FileInputStream in = new FileInputStream(serializedFile); XMLDecoder dec = new XMLDecoder(in))
        {
            ApplicationInfo[] apps = (ApplicationInfo[]) dec.readObject();
            for (ApplicationInfo app : apps)
            {
                updateApplication(app, false);
            }
        }
    }

    // Update the autostart file if it is the old format to XML.
    private void upgradeApplicationInfoFile()
    {
        File oldSerializedFile = new File(PlatformSettings.GetRuntimeDirectory(), OLD_CONFIG_FILE_NAME);
        File newXmlFile = new File(PlatformSettings.GetCfgDirectory(), NEW_CONFIG_FILE_NAME);
        // Only the old file is converted; a current file that fails to load is kept as it is.
        if (newXmlFile.exists())
        {
            return;
        }
        
        // Copies the old file line by line into autostart.xml and leaves the old file in place. A
        // missing old file throws before the writer creates the new file, and the error is logged.
        try (BufferedReader reader = new BufferedReader(new FileReader(oldSerializedFile));
                BufferedWriter writer = new BufferedWriter(new FileWriter(newXmlFile)))
        {
            String ln;
            // Each line is ended with the platform's line separator, whatever the old file used.
            String eol = System.getProperty("line.separator");
            while ((ln = reader.readLine()) != null)
            {
                // Rewrites fully qualified class names from the processmanager. package to
                // com.norsavia.processmanager. so the XML decodes against the current
                // classes.
                writer.write(ln.replace("\"processmanager.", "\"com.norsavia.processmanager."));
                writer.write(eol);
            }
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

}
