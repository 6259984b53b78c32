/*
 * Serves both as the request a client sends to subscribe to a group's changes and, on the server,
 * as the listener that pushes those changes back. processRequest remembers the connection and
 * registers this object with the server. Each later applicationChanges call wraps the changes into
 * a ListenForApplicationResponse and writes it on that connection.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.ApplicationListener;
import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListenForApplicationsRequest extends AbstractRequest implements ApplicationListener
{
   public ListenForApplicationsRequest(String groupName)
   {
      super(DataInterfaceConstants.LISTEN_APP_CHANGE_REQUEST);
      this.groupName = groupName;
   }
   
   public ListenForApplicationsRequest(DataInputStream in) throws IOException
   {
      super(DataInterfaceConstants.LISTEN_APP_CHANGE_REQUEST);
      deserialize(in);
   }
   
   
   protected String groupName = "";
   
   /**
    * Set only on the server side, by processRequest; applicationChanges needs it set first.
    */
   private DataInterface client;
   
   @Override
   public void processRequest(Server server, DataInterface client) throws Exception
   {
      this.client = client;
      server.listenForApplicationChanges(groupName, this);
   }

   @Override
   public void serialize(DataOutputStream out) throws Exception
   {
      DataInterface.writeString(out, groupName);
   }

   protected void deserialize(DataInputStream in) throws IOException
   {
      this.groupName = DataInterface.readString(in);
   }

   public boolean applicationChanges(ApplicationInfo[] updated, String[] deleted)
   {
      if (updated != null)
      {
         // Null entries are dropped and null arrays become empty, so an updated array of [a, null,
         // b] is sent as [a, b].
         ArrayList<ApplicationInfo> filtered = new ArrayList<>(updated.length);
         for (ApplicationInfo app : updated)
         {
            if (app!=null){
               filtered.add(app);
            }
         }
         updated = filtered.toArray(new ApplicationInfo[0]);
      }
      else{
         updated = new ApplicationInfo[0];
      }
      
      if (deleted == null)
      {
         deleted = new String[0];
      }
      
      ListenForApplicationResponse response = new ListenForApplicationResponse(updated, deleted);    
      
      try
      {
         client.writeResponse(response);
         return true;
      }
      catch(Exception e)
      {
         // A failed write is reported as false rather than thrown.
         return false;
      }
   }
}
