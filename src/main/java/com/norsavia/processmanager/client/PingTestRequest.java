/*
 * A request with no payload that a client sends to check that the server answers. On receipt the
 * server replies with a successful SimpleResponse, and neither serialize nor the stream
 * constructor moves any bytes.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PingTestRequest extends AbstractRequest {

    public PingTestRequest() {
        super(DataInterfaceConstants.PING_REQUEST);
    }

    /**
     * Reads nothing from the stream, to match serialize writing nothing.
     */
    public PingTestRequest(DataInputStream in) throws IOException {
        super(DataInterfaceConstants.PING_REQUEST);
    }

    @Override
    public void processRequest(Server server, DataInterface client) throws Exception {
        SimpleResponse response = new SimpleResponse(true);
        client.writeResponse(response);
    }

    @Override
    public void serialize(DataOutputStream out) throws Exception {
        // nothing to serialize
    }
}
