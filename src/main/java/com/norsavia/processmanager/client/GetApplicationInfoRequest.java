/*
 * Requests one application's info by group and path. The server side looks it up and answers with
 * a GetApplicationInfoResponse, or with a SimpleResponse built from the exception if the lookup or
 * reply throws.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetApplicationInfoRequest extends AbstractRequest
{
   public GetApplicationInfoRequest(String groupName, String appPath){
      super(DataInterfaceConstants.GET_APP_INFO_REQUEST);
      
      this.groupName = groupName;
      this.appPath = appPath;
   }
   
   public GetApplicationInfoRequest(DataInputStream in) throws IOException
   {
      super(DataInterfaceConstants.GET_APP_INFO_REQUEST);
      deserialize(in);
   }
   
   @Override
   public void processRequest(Server server, DataInterface client)
         throws Exception
   {
      try
      {
         // A null result is still sent, as a response whose presence flag is false.
         ApplicationInfo result = server.getApplication(groupName, appPath);
         client.writeResponse(new GetApplicationInfoResponse(result));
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
    * Reads the strings in the order serialize writes them: group, then path.
    */
   private void deserialize(DataInputStream in) throws IOException
   {
      this.groupName = DataInterface.readString(in);
      this.appPath = DataInterface.readString(in);
   }

}
