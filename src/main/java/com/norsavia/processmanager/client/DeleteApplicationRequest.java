/*
 * Asks the server to delete one application in a group. The client builds it from a group and a
 * path and writes the two strings. The server rebuilds it from the stream, and processRequest
 * answers with a success SimpleResponse, or with one built from the exception if the deletion
 * throws.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DeleteApplicationRequest  extends AbstractRequest
{
   public DeleteApplicationRequest(String group, String appPath)
   {
      super(DataInterfaceConstants.DELETE_APP_REQUEST);
      this.groupName = group;
      this.appPath = appPath;
   }
   
   public DeleteApplicationRequest(DataInputStream in) throws IOException
   {
      super(DataInterfaceConstants.DELETE_APP_REQUEST);
      deserialize(in);
   }
   
   @Override
   public void processRequest(Server server, DataInterface client)
         throws Exception
   {
      try
      {
         server.deleteApplication(groupName, appPath);
         client.writeResponse(new SimpleResponse(true) );
      }
      catch (Exception ex){
         client.writeResponse(new SimpleResponse(ex));
      }
   }

   protected String groupName;
   protected String appPath;
   
   @Override
   public void serialize(DataOutputStream out) throws Exception
   {
      DataInterface.writeString(out, groupName);
      DataInterface.writeString(out, appPath);
   }

   /**
    * Must read in the same order serialize writes: group, then path.
    */
   protected void deserialize(DataInputStream in) throws IOException
   {
      this.groupName = DataInterface.readString(in);
      this.appPath = DataInterface.readString(in);
   }

}
