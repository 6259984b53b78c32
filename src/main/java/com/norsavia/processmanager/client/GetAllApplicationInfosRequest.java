/*
 * Requests every application in one group. On the server, processRequest fetches them and replies
 * with a GetAllApplicationInfosResponse, or with a SimpleResponse built from the exception if the
 * lookup throws.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetAllApplicationInfosRequest extends AbstractRequest
{
   public GetAllApplicationInfosRequest(String groupName)
   {
      super(DataInterfaceConstants.GET_ALL_APP_INFOS_REQUEST);
      this.groupName = groupName;
   }
   
   public GetAllApplicationInfosRequest(DataInputStream in) throws IOException
   {
      super(DataInterfaceConstants.GET_ALL_APP_INFOS_REQUEST);
      deserialize(in);
   }

   /**
    * Defaults to empty; the stream constructor overwrites it, and a null passed to the other
    * constructor is sent as length 0 and arrives as an empty string.
    */
   protected String groupName = "";
   
   
   @Override
   public void processRequest(Server server, DataInterface client) throws Exception
   {
      try
      {
         ApplicationInfo[] result = server.getApplications(groupName);
         client.writeResponse(new GetAllApplicationInfosResponse(result));
      }
      catch (Exception ex){
         client.writeResponse(new SimpleResponse(ex));
      }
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

}
