/*
 * Reuses client connections to the local server. getConnection takes pooled connections from the
 * front and trusts one used within the last 30 seconds. It ping-tests older ones and opens a new
 * socket when none pass. Connections it creates point back to the pool, so closing them calls
 * returnToPool. That method keeps healthy connections at the front and trims the list from the
 * back to MAX_CONNECTIONS.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

public class ConnectionPool
{
   
   private final LinkedList<DataInterface> availableConnections = new LinkedList<>();
   private static final int MAX_CONNECTIONS = 10;
   
   public synchronized DataInterface getConnection() throws IOException
   {
      while (availableConnections.size() > 0){
         DataInterface di = availableConnections.remove();
         // Example: a connection last used 12000 ms ago is returned at once; one used 45000 ms ago
         // must pass a ping first.
         if (System.currentTimeMillis() - di.lastUsed() <= 30000)
         {
            return di; // return it rather than doing a ping test if we've used it recently
         }
         
         if (di.pingTest())
         {
            return di;
         }
         discardConnection(di);
      }
      
      return createConnection();
   }

   private void discardConnection(DataInterface di)
   {
      try{
         // Clearing the pool first makes close() really shut the socket instead of handing it back
         // here.
         di.setConnectionPool(null);
         di.close();
      }
      catch (Exception ex){
      }
   }
   
   private DataInterface createConnection() throws IOException{
      DataInterface retval = new DataInterface (new Socket("127.0.0.1", Server.PORT_NUMBER));
      retval.setConnectionPool(this);
      return retval;
   }
   
   public void returnToPool(DataInterface di){
      if (di.isBrokenInterface()){
         discardConnection(di);
      }
      else
      {
         synchronized(this){
            availableConnections.addFirst(di);
          
            // any other entries the pool list that are left should be discarded:
            while (availableConnections.size() > MAX_CONNECTIONS)
            {
               DataInterface olddi = availableConnections.removeLast();
               discardConnection(olddi);
            }
         }
      }
   }
}
