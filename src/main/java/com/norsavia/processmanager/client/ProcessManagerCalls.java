/*
 * Client-side entry points for the process manager. Each method wraps its arguments in a request
 * object and sends it over a pooled connection through makeServerCall. It then turns the returned
 * SimpleResponse into a result or an Exception. Most methods append the server's error text to the
 * message they throw. The connection pool is a lazily created static shared by all callers, and
 * these methods keep no other state between calls.
 */
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.IOException;

public class ProcessManagerCalls {

    public static void updateApplicationInfo(ApplicationInfo app) throws Exception {
        UpdateApplicationRequest request = new UpdateApplicationRequest(app);
        SimpleResponse response = makeServerCall(request);
        if (!response.success) {
            // A false success flag becomes an Exception carrying the server's error text; when
            // that text was built from an exception, it includes the message and the stack trace.
            throw new Exception("Error registering application: " + response.getErrorMessage());
        }
    }

    public static void deleteApplication(String groupName, String appPath) throws Exception {
        DeleteApplicationRequest request = new DeleteApplicationRequest(groupName, appPath);
        SimpleResponse response = makeServerCall(request);
        if (!response.success) {
            throw new Exception("Error unregistering application: " + response.getErrorMessage());
        }
    }

    public static void startApplication(String groupName, String appPath, boolean debug) throws Exception {
        StartApplicationRequest request = new StartApplicationRequest(groupName, appPath, debug);
        SimpleResponse response = makeServerCall(request);
        if (!response.success) {
            throw new Exception("Error starting application: " + response.getErrorMessage());
        }
    }

    public static void stopApplication(String groupName, String appPath) throws Exception {
        StopApplicationRequest request = new StopApplicationRequest(groupName, appPath);
        SimpleResponse response = makeServerCall(request);
        if (!response.success) {
            throw new Exception("Error stopping application: " + response.getErrorMessage());
        }
    }

    public static ApplicationInfo[] getApplicationInfos(String groupName) throws Exception {
        ApplicationInfo[] applications = null;

        GetAllApplicationInfosRequest request = new GetAllApplicationInfosRequest(groupName);
        SimpleResponse response = makeServerCall(request);
        if (response.isSuccess()) {
            // The cast relies on the server answering this request type with a
            // GetAllApplicationInfosResponse whenever it reports success; failure is checked
            // first, so a failed plain SimpleResponse never reaches the cast.
            applications = ((GetAllApplicationInfosResponse) response).getApplications();
        } else {
            throw new Exception("Error getting running applications: " + response.getErrorMessage());
        }

        return applications;
    }

    public static ApplicationInfo getApplication(String groupName, String appPath) throws Exception {
        ApplicationInfo application = null;

        GetApplicationInfoRequest request = new GetApplicationInfoRequest(groupName, appPath);
        SimpleResponse response = makeServerCall(request);
        if (response.isSuccess()) {
            application = ((GetApplicationInfoResponse) response).getApplication();
        } else {
            throw new Exception("Error getting registered application: " + response.getErrorMessage());
        }

        return application;
    }

    public static byte[] getApplicationData(String groupName, String appPath) throws Exception {
        byte[] data = null;

        GetApplicationDataRequest request = new GetApplicationDataRequest(groupName, appPath);
        SimpleResponse response = makeServerCall(request);
        if (response.isSuccess()) {
            data = ((GetApplicationDataResponse) response).getData();
        } else {
            throw new Exception("Error getting application data: " + response.getErrorMessage());
        }

        return data;
    }

    public static void setApplicationData(String groupName, String appPath, byte[] data) throws Exception {
        SetApplicationDataRequest request = new SetApplicationDataRequest(groupName, appPath, data);
        SimpleResponse response = makeServerCall(request);
        // The thrown message names the group and path rather than the server's error text; for
        // example, group "A" and path "/x" give "Application A - /x not running to set data.".
        if (!response.success) {
            throw new Exception("Application " + groupName + " - " + appPath + " not running to set data.");
        }
    }

    // -- connection pool
    private static ConnectionPool pool = null;

    /**
     * Synchronized so that concurrent first callers see a single pool; without it, two threads
     * could each create a ConnectionPool and one would overwrite the other.
     */
    public static synchronized ConnectionPool getConnectionPool() {
        if (pool == null) {
            pool = new ConnectionPool();
        }
        return pool;
    }

    // -- helper methods
    private static SimpleResponse makeServerCall(Request request) throws IOException, ClassNotFoundException, Exception {
        // Each call borrows one connection, writes the request, then blocks reading a single
        // response on that same connection. Try-with-resources closes the DataInterface on every
        // exit, including when writing or reading throws.
        try (DataInterface dataInterface = getConnectionPool().getConnection()) {
            dataInterface.writeRequest(request);
            return dataInterface.readResponse();
        }
    }
}
