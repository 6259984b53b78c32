/*
 * Returns one application's info after the parent's fields, as a boolean presence flag followed,
 * when true, by the ApplicationInfo's own serialized form.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GetApplicationInfoResponse extends SimpleResponse
{
   public GetApplicationInfoResponse(ApplicationInfo app)
   {
      super();
      responseType = DataInterfaceConstants.GET_APP_INFO_RESPONSE;
      application = app;
      // Marked successful even when app is null; absence is signalled by the flag instead.
      success = true;
   }
   
   public GetApplicationInfoResponse(DataInputStream in) throws Exception
   {
      super();
      responseType = DataInterfaceConstants.GET_APP_INFO_RESPONSE;
      deserialize(in);
   }
   
   public ApplicationInfo getApplication()
   {
      return application;
   }
   
   @Override
   public void serialize(DataOutputStream out) throws Exception
   {
      super.serialize(out);
      
      if (application != null){
         out.writeBoolean(true);
         application.serialize(out);
      }
      else
      {
         out.writeBoolean(false);
      }
   }

   protected void deserialize(DataInputStream in) throws Exception
   {
      super.deserialize(in);
      // With a false flag nothing more is read and application stays null, mirroring a null passed
      // to the sending constructor.
      boolean valid = in.readBoolean();
      
      if (valid)
      {
         this.application = new ApplicationInfo(in);
      }
   }
   
   protected ApplicationInfo application;
}
