import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;

/**
 * Lists the applications of one group with their status and process id, after starting or
 * stopping one application file when asked to:
 *
 *   java -cp "target/lib/*" examples/ManageApplications.java GROUP [start|stop FILE]
 */
public class ManageApplications
{
    public static void main(String[] args) throws Exception
    {
        // Without a group argument this fails with ArrayIndexOutOfBoundsException before the
        // manager is contacted.
        ProcessManagerInterface manager = new ProcessManagerInterface(args[0]);
        // Any other argument count or verb skips this and only prints the list.
        if (args.length == 3 && args[1].equals("start"))
        {
            manager.startApplication(new File(args[2]));
        }
        else if (args.length == 3 && args[1].equals("stop"))
        {
            manager.shutdownApplication(new File(args[2]));
        }
        for (ApplicationInfo app : manager.getApplications())
        {
            // STATUS_STRINGS is indexed by the status number, so a status outside its range throws
            // here.
            System.out.println(app.getName() + "\t" + ProcessManagerInterface.STATUS_STRINGS[app.getStatus()] + "\tpid " + app.getCurrentProcessId() + "\t" + app.getAppPath());
        }
    }
}
