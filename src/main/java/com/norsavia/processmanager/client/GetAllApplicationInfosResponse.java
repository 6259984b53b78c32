/*
 * Carries a group's application list back from the server. Its body follows the parent's fields
 * with a presence flag, a count and each ApplicationInfo in turn, so a null list and an empty list
 * stay distinct after the round trip.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetAllApplicationInfosResponse extends SimpleResponse
{
   public GetAllApplicationInfosResponse(ApplicationInfo[] apps)
   {
      super();
      responseType = DataInterfaceConstants.GET_ALL_APP_INFOS_RESPONSE;
      applications = apps;
      success = true;
   }
   
   public GetAllApplicationInfosResponse(DataInputStream in) throws Exception
   {
      super();
      responseType = DataInterfaceConstants.GET_ALL_APP_INFOS_RESPONSE;
      deserialize(in);
   }
   
   public ApplicationInfo[] getApplications()
   {
      return applications;
   }
   
   @Override
   public void serialize(DataOutputStream out) throws IOException, Exception
   {
      super.serialize(out);
      
      out.writeBoolean(applications!=null);
      if (applications != null){
         out.writeInt(applications.length);
         for (ApplicationInfo info: applications){
            info.serialize(out);
         }
      }
   }

   protected void deserialize(DataInputStream in) throws Exception
   {
      super.deserialize(in);
      
      boolean valid = in.readBoolean();
      // A false flag leaves applications null.
      if (!valid) return;
      
      int numApps = in.readInt();
      // A negative count is rejected before any parsing; the list's initial capacity is capped at
      // 1024 so a huge claimed count does not reserve memory before entries are read.
      if (numApps < 0){
         throw new IOException("Invalid application count: " + numApps);
      }
      ArrayList<ApplicationInfo> apps = new ArrayList<>(Math.min(numApps, 1024));
      for (int i=0; i < numApps; i++)
      {
         apps.add(new ApplicationInfo(in));
      }
      this.applications = apps.toArray(new ApplicationInfo[0]);
   }
   
   protected ApplicationInfo[] applications;
}
