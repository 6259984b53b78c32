/*
 * Contract for client messages: a type code, a payload writer, and a server-side handler given the
 * server and the client connection.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataOutputStream;

public interface Request {

    byte getRequestType();

    void processRequest(Server server, DataInterface client) throws Exception;

    void serialize(DataOutputStream out) throws Exception;
}
