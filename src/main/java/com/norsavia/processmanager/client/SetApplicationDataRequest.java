/*
 * Carries a byte payload for one application, identified by group and path, from client to server.
 * On the server, processRequest hands it to Server.setApplicationData and replies with success or
 * with the caught exception. The wire form is two strings, then an int length, then that many
 * bytes, and deserialize reads them in the same order.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class SetApplicationDataRequest extends AbstractRequest {

    protected String groupName;
    protected String appPath;
    protected byte[] data;

    public SetApplicationDataRequest(String group, String appPath, byte[] data) {
        super(DataInterfaceConstants.SET_APP_DATA_REQUEST);
        this.groupName = group;
        this.appPath = appPath;
        this.data = data;
    }

    public SetApplicationDataRequest(DataInputStream in) throws IOException {
        super(DataInterfaceConstants.SET_APP_DATA_REQUEST);
        deserialize(in);
    }

    @Override
    public void processRequest(Server server, DataInterface client) throws Exception {
        try {
            // perform the action
            server.setApplicationData(groupName, appPath, data);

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
        // A null array is sent as length 0, so the receiver gets an empty array rather than null.
        if (data == null) {
            out.writeInt(0);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
    }

    protected void deserialize(DataInputStream in) throws IOException {
        groupName = DataInterface.readString(in);
        appPath = DataInterface.readString(in);
        int numDataBytes = in.readInt();
        data = readData(in, numDataBytes);
    }

    /**
     * Rejects negative lengths. Copying in chunks of at most 8192 bytes lets the buffer grow with
     * the bytes actually received instead of allocating the declared length up front. For a length
     * of 20000 with full reads, the loop takes 8192, 8192, then 3616 bytes. A read may return
     * fewer bytes, and the loop keeps going until remaining reaches 0.
     */
    private static byte[] readData(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }
}
