/*
 * Frames and carries request and response messages over one socket, on both client and server
 * sides. Each message is a four-byte start marker, a one-byte type code, then a body that the
 * message object writes or reads itself. readRequest and readResponse scan for the marker, then
 * dispatch on the type byte to the matching constructor. Most failures while reading or writing
 * mark the interface broken, and ConnectionPool discards a broken one instead of reusing it. close
 * either hands the connection back to its pool or, when no pool is set, shuts the streams and
 * socket.
 */
package com.norsavia.processmanager.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class DataInterface implements Closeable
{
   public DataInterface(Socket socket) throws IOException
   {
      this.socket = socket;

      inStream = new DataInputStream(socket.getInputStream());
      outStream = new DataOutputStream(socket.getOutputStream());
      brokenInterface = false;
   }
   
   @Override
   protected void finalize() throws Throwable
   {
      // The pool is cleared first so close() actually releases the socket rather than pooling an
      // object being collected.
      pool = null;
      close();
      super.finalize();
   }

   public void setConnectionPool(ConnectionPool pool)
   {
      this.pool = pool;
   }

   /**
    * Milliseconds time of the last read message header or completed write; ConnectionPool uses it
    * to skip ping tests on recently used connections.
    */
   private long lastUsed = 0;
   
   long lastUsed()
   {
      return lastUsed;
   }
   
   private void readStartOfMessage() throws Exception{
      int matchMagicIdx = 0;
      
      int readValue=0;
      // Reads byte by byte until every START_OF_MESSAGE byte has matched in a row, discarding
      // anything before it; a mismatching byte restarts the match from the first marker byte.
      while ((matchMagicIdx < DataInterfaceConstants.START_OF_MESSAGE.length) && (-1 != (readValue=inStream.read())))
      {
         if ((0xFF & readValue) != DataInterfaceConstants.START_OF_MESSAGE[matchMagicIdx]){
            matchMagicIdx = 0;
         }
         else
         {
            matchMagicIdx++;
         }
      }
      
      // The loop only ends with readValue -1 when the stream ended before the marker completed.
      if (readValue==-1)
      {
         throw new EOFException("Connection closed");
      }
   }

   private void writeStartOfMessage() throws Exception{
      outStream.write(DataInterfaceConstants.START_OF_MESSAGE );
   }
   
   /**
    * Sends a ping and waits for any response; any exception yields false, and only a completed
    * round trip refreshes lastUsed.
    */
   public boolean pingTest()
   {
      try{
         PingTestRequest req = new PingTestRequest();
         writeRequest(req);
         readResponse();
         lastUsed = System.currentTimeMillis();
         
         return true;
      }
      catch (Throwable ex){
         return false;
      }
   }
   
   public Request readRequest() throws Exception
   {
      try
      {
         readStartOfMessage();

         // read the request ID
         int readValue = inStream.read();
         // An end of stream here gives -1, which becomes byte -1, matches no case and falls to the
         // unknown-request exception.
         byte reqType = (byte) (0xFF & readValue);
         lastUsed = System.currentTimeMillis();
         
         switch (reqType)
         {
            case DataInterfaceConstants.PING_REQUEST:
               return new PingTestRequest(inStream);

            case DataInterfaceConstants.GET_APP_DATA_REQUEST:
               return new GetApplicationDataRequest(inStream);

            case DataInterfaceConstants.GET_APP_INFO_REQUEST:
               return new GetApplicationInfoRequest(inStream);

            case DataInterfaceConstants.GET_ALL_APP_INFOS_REQUEST:
               return new GetAllApplicationInfosRequest(inStream);

            case DataInterfaceConstants.REGISTER_APP_REQUEST:
               return new UpdateApplicationRequest(inStream);

            case DataInterfaceConstants.SET_APP_DATA_REQUEST:
               return new SetApplicationDataRequest(inStream);

            case DataInterfaceConstants.START_APP_REQUEST:
               return new StartApplicationRequest(inStream);

            case DataInterfaceConstants.STOP_APP_REQUEST:
               return new StopApplicationRequest(inStream);

            case DataInterfaceConstants.DELETE_APP_REQUEST:
               return new DeleteApplicationRequest(inStream);
               
            case DataInterfaceConstants.LISTEN_APP_CHANGE_REQUEST:
               return new ListenForApplicationsRequest(inStream);
               
            default:
               throw new Exception("Unknow request received");
         }

      }
      catch (SocketException se)
      {
         // A SocketException returns null and, unlike other failures, leaves the interface
         // unbroken.
         return null;
      }
      catch (Exception ex)
      {
         brokenInterface = true;
         throw ex;
      }
   }

   public static final byte SIMPLE_RESPONSE = 80;
   public static final byte GET_APP_DATA_RESPONSE = 81;
   public static final byte GET_REGISTERED_APP_RESPONSE = 82;
   public static final byte GET_RUNNING_APP_RESPONSE = 83;

   public SimpleResponse readResponse() throws Exception
   {
      try
      {
         readStartOfMessage();

         // read the response ID
         int readValue = inStream.read();
         byte resType = (byte) (0xFF & readValue);
         lastUsed = System.currentTimeMillis();
         
         switch (resType)
         {
            case SIMPLE_RESPONSE:
               return new SimpleResponse(inStream);
            case GET_APP_DATA_RESPONSE:
               return new GetApplicationDataResponse(inStream);

            case GET_REGISTERED_APP_RESPONSE:
               return new GetApplicationInfoResponse(inStream);

            case GET_RUNNING_APP_RESPONSE:
               return new GetAllApplicationInfosResponse(inStream);

            case DataInterfaceConstants.LISTEN_APP_CHANGE_RESPONSE:
               return new ListenForApplicationResponse(inStream);

            default:
               throw new Exception("Unknow response received");
         }

      }
      catch (Throwable ex)
      {
         // Catches Throwable, so an unknown type code also marks the interface broken before being
         // rethrown.
         brokenInterface = true;
         throw ex;
      }
   }

   /**
    * Writes the marker, the type byte, then the request's own body, and flushes so the whole
    * message leaves before a reply is awaited.
    */
   public void writeRequest(Request req) throws Exception
   {
      try
      {
         writeStartOfMessage();
         outStream.write(req.getRequestType());

         req.serialize(outStream);
         outStream.flush();
         lastUsed = System.currentTimeMillis();
         
      }
      catch (Throwable ex)
      {
         brokenInterface = true;
         throw ex;
      }
   }

   public void writeResponse(Response res) throws Exception
   {
      try
      {
         writeStartOfMessage();
         outStream.write(res.getResponseType());
         res.serialize(outStream);
         outStream.flush();
         lastUsed = System.currentTimeMillis();
         
      }
      catch (Throwable ex)
      {
         brokenInterface = true;
         throw ex;
      }
   }

   public boolean isBrokenInterface()
   {
      return brokenInterface;
   }

   public Socket getSocket()
   {
      return socket;
   }

   @Override
   public void close() throws IOException
   {
      // A pooled connection is not closed here; it goes back to the pool, which decides whether to
      // keep it.
      if (pool == null)
      {
         if (inStream!=null)
         {
            try{
               inStream.close();
            }
            catch (Exception ex){
            }
         }
         if (outStream!=null)
         {
            try{
               outStream.close();
            }
            catch (Exception ex){
            }
         }
         if (socket!=null)
         {
            try{
               socket.close();
            }
            catch (Exception ex){
            }
         }
         inStream = null;
         outStream = null;
         socket = null;
      }
      else
      {
         pool.returnToPool(this);
      }
   }

   private boolean brokenInterface = false;

   ConnectionPool pool;

   private DataInputStream inStream;

   private DataOutputStream outStream;

   private Socket socket;
   
   /**
    * Writes an int byte count, then the bytes in the platform default charset; null is written as
    * length 0 and so reads back as an empty string, not null.
    */
   public static void writeString(DataOutputStream out, String msg) throws IOException{
      if (msg == null){
         out.writeInt(0);
         return;
      }
      
      byte[] msgBytes = msg.getBytes();
      out.writeInt(msgBytes.length);
      out.write(msgBytes);
   }

   public static String readString(DataInputStream in) throws IOException{
      int numBytes = in.readInt();
      byte[] data = readBytes(in, numBytes);
      return new String(data);
   }

   /**
    * Reads exactly numBytes, looping because a single read may return fewer; the chunk buffer is
    * capped at 8192 so a large claimed length is not allocated up front. For 20000 bytes the reads
    * take at most 8192, 8192 and 3616; for 0 the loop is skipped and an empty array is returned.
    */
   public static byte[] readBytes(DataInputStream in, int numBytes) throws IOException{
      if (numBytes < 0){
         throw new IOException("Invalid length: " + numBytes);
      }
      
      int numRead=0;
      byte[] buffer = new byte[Math.min(numBytes, 8192)];
      ByteArrayOutputStream retval = new ByteArrayOutputStream(buffer.length);
      while (numRead < numBytes)
      {
         int count = in.read(buffer, 0, Math.min(buffer.length, numBytes - numRead));
         if (count==-1){
            throw new EOFException();
         }
         
         retval.write(buffer, 0, count);
         numRead += count;
      }
      
      return retval.toByteArray();
   }
}
