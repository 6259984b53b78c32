/*
 * Basic reply carrying a success flag and an optional error message, extended by subclasses such
 * as GetAllApplicationInfosResponse that add payloads. It is serialized as a boolean then a
 * string, and the stream constructor reads them back in that order.
 */
package com.norsavia.processmanager.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SimpleResponse implements Response {
	private static final long serialVersionUID = 1L;
    /**
     * Protected so subclasses can replace the default SIMPLE_RESPONSE code that getResponseType
     * returns.
     */
    protected byte responseType = DataInterfaceConstants.SIMPLE_RESPONSE;
	
	public SimpleResponse() {
	}
	
	public SimpleResponse(boolean success) {
		this.success = success;
	}
	
	/**
	 * The error text holds the exception's message on its first line followed by the full stack
	 * trace, so callers that print getErrorMessage see both.
	 */
	public SimpleResponse(Throwable exception) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		printWriter.println(exception.getMessage());
		exception.printStackTrace(printWriter);
		errorMessage = result.toString();
		success = false;
	}

    public SimpleResponse(DataInputStream in) throws Exception {
        deserialize(in);
    }

    public String getErrorMessage() { return errorMessage; }
	
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	
	protected String errorMessage;
	protected boolean success = false;

    public boolean isSuccess() { return this.success; }
    
    public void setSuccess(boolean success) { this.success = success; }

    @Override
    public byte getResponseType() { return responseType; }

    @Override
    public void serialize(DataOutputStream out) throws Exception {
        out.writeBoolean(success);
        DataInterface.writeString(out, errorMessage);
    }

    protected void deserialize(DataInputStream in) throws Exception {
        success = in.readBoolean();
        errorMessage = DataInterface.readString(in);
    }
}
