/*
 * Asks the server to stop one application, identified by group and path. processRequest calls
 * Server.stopApplication and answers with success or with a SimpleResponse holding the exception's
 * message and stack trace. The payload is just the two strings, in the order deserialize reads
 * them.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StopApplicationRequest extends AbstractRequest {

    protected String groupName;
    protected String appPath;

    public StopApplicationRequest(String groupName, String appPath) {
        super(DataInterfaceConstants.STOP_APP_REQUEST);
        this.groupName = groupName;
        this.appPath = appPath;
    }

    public StopApplicationRequest(DataInputStream in) throws IOException {
        super(DataInterfaceConstants.STOP_APP_REQUEST);
        deserialize(in);
    }

    @Override
    public void processRequest(Server server, DataInterface client) throws Exception {
        try {
            // perform the action
            server.stopApplication(groupName, appPath);

            // send success
            SimpleResponse response = new SimpleResponse(true);
            client.writeResponse(response);
        } catch (Exception ex) {
            // send error
            SimpleResponse response = new SimpleResponse(ex);
            client.writeResponse(response);
        }
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException {
        DataInterface.writeString(out, groupName);
        DataInterface.writeString(out, appPath);
    }

    /**
     * Field order must match serialize exactly because the stream carries no field names; swapping
     * the two reads would swap group and path on the server.
     */
    protected void deserialize(DataInputStream in) throws IOException {
        groupName = DataInterface.readString(in);
        appPath = DataInterface.readString(in);
    }
}
