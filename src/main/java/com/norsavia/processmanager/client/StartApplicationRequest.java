/*
 * Asks the server to start one application, identified by group and path, optionally with
 * debugging enabled. On the server, processRequest calls Server.startApplication and replies with
 * a success SimpleResponse or with one built from the caught exception, so failures reach the
 * client as an error message. The payload is two strings and a boolean, read back in that order.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StartApplicationRequest extends AbstractRequest {

    protected String groupName;
    protected String appPath;
    protected boolean enableDebug;

    public StartApplicationRequest(String group, String appPath, boolean debug) {
        super(DataInterfaceConstants.START_APP_REQUEST);
        this.groupName = group;
        this.appPath = appPath;
        this.enableDebug = debug;
    }

    public StartApplicationRequest(DataInputStream in) throws IOException {
        super(DataInterfaceConstants.START_APP_REQUEST);
        deserialize(in);
    }

    @Override
    public void processRequest(Server server, DataInterface client) throws Exception {
        try {
            // perform the action
            server.startApplication(groupName, appPath, enableDebug);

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
    public void serialize(DataOutputStream out) throws Exception {
        DataInterface.writeString(out, groupName);
        DataInterface.writeString(out, appPath);
        out.writeBoolean(enableDebug);
    }

    protected void deserialize(DataInputStream in) throws IOException {
        groupName = DataInterface.readString(in);
        appPath = DataInterface.readString(in);
        enableDebug = in.readBoolean();
    }
}
