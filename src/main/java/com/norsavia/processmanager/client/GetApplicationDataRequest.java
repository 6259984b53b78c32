/*
 * Requests the stored data bytes of one application in a group. It carries the group and path as
 * two length-prefixed strings. On the server, processRequest replies with a
 * GetApplicationDataResponse holding the bytes, or with a SimpleResponse built from the exception
 * when the lookup throws.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetApplicationDataRequest extends AbstractRequest
{
   public GetApplicationDataRequest(String groupName, String appPath){
      super(DataInterfaceConstants.GET_APP_DATA_REQUEST);
      
      this.groupName = groupName;
      this.appPath = appPath;
   }
   
   public GetApplicationDataRequest(DataInputStream in) throws IOException
   {
      super(DataInterfaceConstants.GET_APP_DATA_REQUEST);
      deserialize(in);
   }
   
   @Override
   public void processRequest(Server server, DataInterface client)
         throws Exception
   {
      try
      {
         byte[] data = server.getApplicationData(groupName, appPath);
         client.writeResponse(new GetApplicationDataResponse(data));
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
    * Field order must match serialize; the stream constructor calls this before the object is
    * used.
    */
   private void deserialize(DataInputStream in) throws IOException
   {
      this.groupName = DataInterface.readString(in);
      this.appPath = DataInterface.readString(in);
   }

}
