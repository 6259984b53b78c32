/*
 * Contract for server replies: a type code and a payload writer.
 */
package com.norsavia.processmanager.client;

import java.io.DataOutputStream;

public interface Response {
    byte getResponseType();
    void serialize(DataOutputStream out) throws Exception;
}
