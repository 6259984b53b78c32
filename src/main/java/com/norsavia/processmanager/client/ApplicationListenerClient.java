/*
 * Keeps a listener informed of application changes in one group from a background daemon thread.
 * start launches a loop that first fetches and reports the full application list. It then holds a
 * socket to the server with a listen request open and forwards each successful change response.
 * Any failure drops back to the top of the loop after a five-second pause, so a fresh full list is
 * reported after every reconnect. close sets the shared volatile flag, interrupts the thread and
 * closes the socket to unblock a pending read.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.ApplicationListener;
import com.norsavia.processmanager.server.Server;

import java.net.Socket;

public class ApplicationListenerClient
{
   public ApplicationListenerClient(String groupName, ApplicationListener listener)
   {
      this.groupName = groupName;
      this.listener = listener;
   }
   
   String groupName;
   ApplicationListener listener;
   /**
    * Written by the worker thread on each reconnect and closed by close() from another thread to
    * break the blocking read.
    */
   Socket clientSocket;
   Thread clientThread;
   
   @Override
   protected void finalize() throws Throwable
   {
      close();
      super.finalize();
   }

   public void start()
   {
      closeThread = false;
      clientThread = new Thread(() -> listenForApplicationUpdates());
      clientThread.setDaemon(true);
      clientThread.start();
   }
   
   public void close()
   {
      closeThread = true;
      if (clientThread != null && clientThread.isAlive())
      {
         try
         {
            clientThread.interrupt();
         }
         catch (Exception ex)
         {
         }
      }
      if (clientSocket != null)
      {
         try
         {
            clientSocket.close();
         }
         catch (Exception ex)
         {
         }
      }
   }
   
   volatile boolean closeThread = false;
   
   private void listenForApplicationUpdates()
   {
      while (!closeThread)
      {
         try
         {
            // send a request for what the current apps are
            ApplicationInfo[] allApps = ProcessManagerCalls.getApplicationInfos(groupName);
            
            // and then notify the listener that we've got interesting things
            listener.applicationChanges(allApps, null);
            // then keep a connection open to receive further changes; on failure we reconnect
            ListenForApplicationsRequest request = new ListenForApplicationsRequest(groupName);
            clientSocket = new Socket("127.0.0.1", Server.PORT_NUMBER);
            // This DataInterface is built without a pool, so closing it here closes the socket
            // rather than pooling it.
            try (DataInterface dataInterface = new DataInterface(clientSocket); )
            {
               dataInterface.writeRequest(request);

               while (!closeThread)
               {
                  SimpleResponse response = dataInterface.readResponse();
                  // Responses that are not successful are ignored and the loop keeps reading.
                  if (response.isSuccess())
                  {
                     ListenForApplicationResponse appResponse = (ListenForApplicationResponse)response;
                     listener.applicationChanges(appResponse.getUpdatedApplications(), appResponse.getDeletedApplicationPaths());
                  }
               }
            }
         }
         catch (Exception ex)
         {
            // Sleep only when not shutting down; an interrupt from close() ends the sleep early.
            if (!closeThread){
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                }
            }
         }
      }
   }

   
   
}
