/*
 * Entry point of the collector process. main configures log4j from lib/configuration under the
 * working directory when that file exists. It takes a server name and an optional comma-separated
 * tenant list from the arguments, then sets shared state and opens existing connections for those
 * tenants. Next it listens on the configured port (default 9092) and hands each accepted socket to
 * a HandleRequestThread on a cached thread pool. If the accept loop fails, it closes the server
 * socket, shuts down and clears every callback, bridge and file system in the shared maps, and
 * exits.
 */
package com.ibm.iot.socket;

import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iot.connection.impl.IOTConnectionInitialize;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SocketServer {

    private static final Logger LOG = LogManager.getLogger(SocketServer.class);

    public static void main(String args[]) {

        ServerSocket server = null;
        // Every ".." sequence is removed from the composed path before it is printed, checked and
        // used.
        System.out.println((System.getProperty("user.dir") + "/lib/configuration/log4j.properties").replace("..", ""));
        if (new File((System.getProperty("user.dir") + "/lib/configuration/log4j.properties").replace("..", "")).exists()){
            PropertyConfigurator.configure((System.getProperty("user.dir") + "/lib/configuration/log4j.properties").replace("..", ""));
        }
     
        // The server name is required; without it the process exits with status 1.
        if (args.length < 1) {
            LOG.info("missing parameter server name");
            System.exit(1);
        }

        String serverName = args[0];
        List<String> tenantList = new ArrayList<String>();
        // Example: "t1,t2" yields [t1, t2]; a blank second argument leaves the list empty; entries
        // are not trimmed, so "t1, t2" yields " t2".
        if (args.length >= 2 && !"".equals(args[1].trim())) {
            String[] tmpTenants = args[1].split(",");
            tenantList = Arrays.asList(tmpTenants);
        }
        ExecutorService executor = Executors.newCachedThreadPool();

        // The server name is stored first because column names, connection setup and the port
        // lookup all depend on it.
        IotConnectionUtil.setServerName(serverName);
        IotConnectionObj.setAllColumnNames(serverName);
        IOTConnectionInitialize.connectionInitialze(tenantList);
        // A non-numeric value makes Integer.valueOf throw NumberFormatException, which the
        // IOException catch does not handle, though the finally block still cleans up and exits.
        String portstr = ConfigProperties.getPropertyValue(serverName, "data_collector_port", "9092");
        try {
            // A backlog of 0 selects the platform default; the socket binds to the local host
            // name's address, not to every interface.
            server = new ServerSocket(Integer.valueOf(portstr), 0, InetAddress.getLocalHost());
            while (true) {
                Socket request = server.accept();
                executor.execute(new HandleRequestThread(request));
                
                // The handler runs asynchronously, so the keys logged here may not yet reflect the
                // request just accepted.
                for(String key : IotConnectionUtil.getRetrieveiotdatathreadmap().keySet()){
                    LOG.info(key);
                }
                
                for(String key : IotConnectionUtil.getConnectionmap().keySet()){
                    LOG.info(key);
                
                }
                
                for(String key : IotConnectionUtil.getFileinfomap().keySet()){
                    LOG.info(key);
                
                }
                             
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error(e);
            for (StackTraceElement ste : e.getStackTrace()) {
                LOG.error(ste);
            }

        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.error(e);
                    for (StackTraceElement ste : e.getStackTrace()) {
                        LOG.error(ste);
                    }

                }
            }
            cleanConnectionInfo();
            // The process exits with status 0 even when the loop ended because of an error.
            System.exit(0);
        }

    }

    /**
     * Teardown order: callbacks are closed and their map cleared, file info is cleared, each
     * bridge's client is disconnected, and finally every tenant file system is closed.
     */
    private static void cleanConnectionInfo() {
        for (String key : IotConnectionUtil.getRetrieveiotdatathreadmap().keySet()) {
            IotConnectionUtil.getRetrieveiotdatathreadmap().get(key).close();
        }
        IotConnectionUtil.getRetrieveiotdatathreadmap().clear();
        IotConnectionUtil.getFileinfomap().clear();

        for (String key : IotConnectionUtil.getConnectionmap().keySet()) {
            IotConnectionUtil.getConnectionmap().get(key).getIotClient().disconnect();
        }
        IotConnectionUtil.getConnectionmap().clear();
        
        // If closing one file system fails, the error is logged and the loop continues with the
        // remaining tenants.
        for (String tenant : IotConnectionUtil.getFsmap().keySet()){
            try {
                IotConnectionUtil.getFsmap().get(tenant).close();
            } catch (IOException e) {
               
                e.printStackTrace();
                LOG.error(e);
                for (StackTraceElement ste : e.getStackTrace()) {
                    LOG.error(ste);
                }
            }
        }
        IotConnectionUtil.getFsmap().clear();
    }
}
