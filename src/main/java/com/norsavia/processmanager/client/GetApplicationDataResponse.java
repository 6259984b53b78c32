/*
 * Returns an application's raw data bytes, written after the parent's fields as a presence flag, a
 * length and the bytes, so null data arrives as null.
 */
package com.norsavia.processmanager.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GetApplicationDataResponse extends SimpleResponse
{
   public GetApplicationDataResponse(byte[] data)
   {
      super();
      responseType = DataInterfaceConstants.GET_APP_DATA_RESPONSE;
      this.data = data;
      success = true;
   }
   
   public GetApplicationDataResponse(DataInputStream in) throws Exception
   {
      super();
      responseType = DataInterfaceConstants.GET_APP_DATA_RESPONSE;
      deserialize(in);
   }
   
   public byte[] getData()
   {
      return data;
   }
   /**
    * Stores the array reference given, so later changes by the caller show through.
    */
   public void setData(byte[] data)
   {
      this.data = data;
   }
   
   /**
    * Direct array access: a null array or an index outside 0..length-1 throws.
    */
   public byte getData(int index)
   {
      return data[index];
   }
   
   public void setData(int index, byte newData)
   {
      data[index] = newData;
   }
   
   @Override
   public void serialize(DataOutputStream out) throws Exception
   {
      super.serialize(out);
      
      out.writeBoolean(data != null);
      
      if (data == null) return;
      
      out.writeInt(data.length);
      out.write(data);
   }

   protected void deserialize(DataInputStream in) throws Exception
   {
      super.deserialize(in);
      boolean valid = in.readBoolean();
      if (!valid) return;
      
      int numBytes = in.readInt();
      // readBytes rejects a negative length and fails on a stream that ends before the count.
      this.data = DataInterface.readBytes(in, numBytes);
   }
   
   protected byte[] data;
}
