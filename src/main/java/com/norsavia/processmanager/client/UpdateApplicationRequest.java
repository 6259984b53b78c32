/*
 * Sends an ApplicationInfo to the server, which passes it to Server.updateApplication with true as
 * the second argument and replies with success or the caught exception. It travels under the
 * REGISTER_APP_REQUEST type code and is built on the client by
 * ProcessManagerCalls.updateApplicationInfo.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UpdateApplicationRequest extends AbstractRequest {

    protected ApplicationInfo applicationInfo;

    public UpdateApplicationRequest(ApplicationInfo application) {
        super(DataInterfaceConstants.REGISTER_APP_REQUEST);
        applicationInfo = application;
    }

    public UpdateApplicationRequest(DataInputStream in) throws IOException {
        super(DataInterfaceConstants.REGISTER_APP_REQUEST);
        deserialize(in);
    }

    @Override
    public void processRequest(Server server, DataInterface client) throws Exception {
        try {
            // perform the action
            server.updateApplication(applicationInfo, true);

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
        // A leading boolean marks whether an ApplicationInfo follows, so a null field is sent as a
        // single false byte and the receiver leaves applicationInfo null.
        if (applicationInfo == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            applicationInfo.serialize(out);
        }
    }

    protected void deserialize(DataInputStream in) throws IOException {
        boolean valid = in.readBoolean();
        if (valid) {
            applicationInfo = new ApplicationInfo(in);
        }
    }
}
