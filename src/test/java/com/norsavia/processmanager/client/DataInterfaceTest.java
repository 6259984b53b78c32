/*
 * Tests DataInterface message framing and ConnectionPool reuse against a real loopback socket,
 * with a fresh listener for each test. The first test writes stray bytes and then one framed
 * request, and checks that the reader still finds the request and that end of stream throws
 * EOFException and flags the interface as broken. The second test points the pool at the listener
 * and checks that closing a sound connection keeps it for reuse, while closing a broken one
 * releases it.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Message framing and connection pooling over a loopback socket.
 */
class DataInterfaceTest
{
    private ServerSocket listener;

    @BeforeEach
    void listen() throws Exception
    {
        // Port 0 makes the system pick a free port, which the tests read back with getLocalPort;
        // binding to loopback keeps the socket off other interfaces.
        listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void closeListener() throws Exception
    {
        listener.close();
    }

    @Test
    void bytesBeforeTheMarkerAreSkippedAndTheEndOfTheStreamIsAnEOFException() throws Exception
    {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                DataInterface reader = new DataInterface(listener.accept()))
        {
            // These raw bytes come before any framed message, so readRequest has to get past them
            // to reach the request.
            client.getOutputStream().write(new byte[] { 1, 2, '\n', 5, 9 });
            new DataInterface(client).writeRequest(new StopApplicationRequest("group", "/apps/a.gapp"));
            // Ending the client's output makes the second readRequest hit end of stream instead of
            // blocking forever.
            client.shutdownOutput();

            assertEquals(DataInterfaceConstants.STOP_APP_REQUEST, reader.readRequest().getRequestType());
            assertFalse(reader.isBrokenInterface());
            assertThrows(EOFException.class, reader::readRequest);
            assertTrue(reader.isBrokenInterface());
        }
    }

    @Test
    void thePoolReusesASoundConnectionAndDropsABrokenOne() throws Exception
    {
        int serverPort = Server.PORT_NUMBER;
        // The pool connects to Server.PORT_NUMBER, a mutable static, so the test redirects it here
        // and restores it in finally for the other tests.
        Server.PORT_NUMBER = listener.getLocalPort();
        try
        {
            ConnectionPool pool = new ConnectionPool();
            DataInterface first = pool.getConnection();
            // The connection waits in the listener's backlog until it is accepted, so this accept
            // can come after getConnection.
            Socket peer = listener.accept();
            first.writeRequest(new PingTestRequest());
            // Close returns a sound connection to the pool, which is why the next getConnection
            // hands back the same object.
            first.close();
            assertSame(first, pool.getConnection());

            peer.shutdownOutput();
            assertThrows(EOFException.class, first::readResponse);
            first.close();
            assertNull(first.getSocket());
            assertNotSame(first, pool.getConnection());
        }
        finally
        {
            Server.PORT_NUMBER = serverPort;
        }
    }
}
