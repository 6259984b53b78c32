/*
 * Wire codes shared by both ends of the protocol: response status values, the message start
 * marker, and the type bytes that choose which class parses a message.
 */
package com.norsavia.processmanager.client;

public class DataInterfaceConstants
{
   public static final byte RESPONSE_SUCCESS = 0;
   public static final byte RESPONSE_FAILURE = 1;
   /**
    * Every message begins with these four bytes; DataInterface scans the stream for them before
    * reading a type byte.
    */
   public static final byte[] START_OF_MESSAGE = {'\n', '\005', '\n', '\005'};   

   // request IDs
   public static final byte PING_REQUEST = 0;
   public static final byte GET_APP_DATA_REQUEST = 1;
   public static final byte GET_APP_INFO_REQUEST = 2;
   public static final byte GET_ALL_APP_INFOS_REQUEST = 3;
   public static final byte REGISTER_APP_REQUEST = 4;
   public static final byte SET_APP_DATA_REQUEST = 5;
   public static final byte START_APP_REQUEST = 6;
   public static final byte STOP_APP_REQUEST = 7;
   public static final byte DELETE_APP_REQUEST = 8;
   public static final byte LISTEN_APP_CHANGE_REQUEST = 9;

   /**
    * Response codes start at 80, apart from the request codes 0-9 that DataInterface.readRequest
    * dispatches on.
    */
   public static final byte SIMPLE_RESPONSE = 80;
   public static final byte GET_APP_DATA_RESPONSE = 81;
   public static final byte GET_APP_INFO_RESPONSE = 82;
   public static final byte GET_ALL_APP_INFOS_RESPONSE = 83;
   public static final byte LISTEN_APP_CHANGE_RESPONSE = 84;

}
