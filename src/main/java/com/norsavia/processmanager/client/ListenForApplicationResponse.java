/*
 * Pushes one batch of application changes to a listening client: updated infos and the paths of
 * deleted applications. The body follows the parent's fields with a count and entries for each
 * array. A null array is sent as count 0, so a successful read always yields empty arrays, never
 * null.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListenForApplicationResponse extends SimpleResponse
{
   protected ApplicationInfo[] updatedApplications;
   protected String[] deletedApplicationPaths;


   
   public ListenForApplicationResponse(ApplicationInfo[] updated, String[] deleted)
   {
      super();
      
      responseType = DataInterfaceConstants.LISTEN_APP_CHANGE_RESPONSE;
      
      this.updatedApplications = updated;
      this.deletedApplicationPaths = deleted;
      
      success = true;
   }

   public ListenForApplicationResponse(DataInputStream in) throws Exception
   {
      super();
      responseType = DataInterfaceConstants.LISTEN_APP_CHANGE_RESPONSE;
      deserialize(in);
   }

   
   public ApplicationInfo[] getUpdatedApplications()
   {
      return updatedApplications;
   }

   public String[] getDeletedApplicationPaths()
   {
      return deletedApplicationPaths;
   }

   @Override
   public void serialize(DataOutputStream out) throws IOException, Exception
   {
      super.serialize(out);
      
      if (updatedApplications != null)
      {
         out.writeInt(updatedApplications.length);
         for (ApplicationInfo info :updatedApplications)
         {
            info.serialize(out);
         }
      }
      else
      {
         out.writeInt(0);
      }
      
      if (deletedApplicationPaths != null)
      {
         out.writeInt(deletedApplicationPaths.length);
         for (String path: deletedApplicationPaths)
         {
            // Paths use writeUTF, a two-byte length and modified UTF-8, unlike the int-prefixed
            // strings of DataInterface.writeString, so readUTF must read them back.
            out.writeUTF(path);
         }
      }  
      else
      {
         out.writeInt(0);
      }
      
   }

   @Override
   protected void deserialize(DataInputStream in) throws Exception
   {
      super.deserialize(in);
      
      int numUpdates = in.readInt();
      // Negative counts are rejected; capacity is capped at 1024 so a bad count cannot preallocate
      // a huge list before entries are actually read.
      if (numUpdates < 0)
      {
         throw new IOException("Invalid update count: " + numUpdates);
      }
      ArrayList<ApplicationInfo> updates = new ArrayList<>(Math.min(numUpdates, 1024));
      for (int i=0; i < numUpdates; i++)
      {
         updates.add(new ApplicationInfo(in));
      }
      this.updatedApplications = updates.toArray(new ApplicationInfo[0]);
      
      // The delete count follows directly after the last updated entry, so the two loops must stay
      // in the same order as serialize.
      int numDeletes = in.readInt();
      if (numDeletes < 0)
      {
         throw new IOException("Invalid delete count: " + numDeletes);
      }
      ArrayList<String> deletes = new ArrayList<>(Math.min(numDeletes, 1024));
      for (int i=0; i < numDeletes; i++)
      {
         deletes.add(in.readUTF());
      }
      this.deletedApplicationPaths = deletes.toArray(new String[0]);
      
   }

}
