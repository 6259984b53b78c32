/*
 * Holds the one-byte type code that DataInterface writes ahead of each request body.
 */
package com.norsavia.processmanager.client;

public abstract class AbstractRequest implements Request
{
   public AbstractRequest(byte req)
   {
      requestType = req;
   }
   
   public byte getRequestType()
   {
      return requestType;
   }
   
   protected byte requestType;
}
