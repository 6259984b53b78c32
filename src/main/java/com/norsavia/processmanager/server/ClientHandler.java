/*
 * Serves one connected client on its own thread, created in the constructor and begun by start.
 * run wraps the socket in a DataInterface and reads requests until readRequest returns null; each
 * request handles itself against the server and writes replies to the same stream. The stream is
 * closed when the loop ends, an end-of-stream error is taken as a normal disconnect, and any other
 * failure is logged.
 */
package com.norsavia.processmanager.server;

import com.norsavia.processmanager.client.DataInterface;
import com.norsavia.processmanager.client.Request;

import java.io.EOFException;
import java.io.OptionalDataException;
import java.net.Socket;

public class ClientHandler implements Runnable
{
    Server server;

    Socket clientSocket;

    Thread clientThread;

    public ClientHandler(Server server, Socket clientSocket)
    {
        this.server = server;
        this.clientSocket = clientSocket;
        // The thread is created here but not run until start is called, and a Thread can be
        // started only once.
        this.clientThread = new Thread(this);
    }

    public void start()
    {
        clientThread.start();
    }

    @Override
    public void run()
    {
        try (DataInterface dataStream = new DataInterface(clientSocket))
        {
            Request req;
            while ((req = dataStream.readRequest()) != null)
            {
                // Requests run one after another on this thread, so a slow request holds up later
                // requests from the same client.
                req.processRequest(server, dataStream);
            }
        }
        catch (EOFException | OptionalDataException disconnected)
            {/* client disconnected */ }
        catch (Exception ex)
        {
           Server.logger.error("Error processing client", ex);
        }
    }

}
