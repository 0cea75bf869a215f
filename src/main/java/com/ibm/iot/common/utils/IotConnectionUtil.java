/*
 * Process-wide shared state for IoT connections: concurrent maps of platform bridges, event
 * callbacks, per-connection file info and file systems, a cached thread pool, and the host and
 * server names. The getters return the live maps themselves, so changes made through them are seen
 * everywhere. IoTPlatformBridge looks up its callback in the callback map by userName + "_" +
 * orgId, and an IOTEventCallback removes its file-info entry by connection key when its run loop
 * ends.
 */
package com.ibm.iot.common.utils;

import com.ibm.iot.connection.impl.IOTEventCallback;
import com.ibm.iot.connection.impl.IoTPlatformBridge;
import com.ibm.json.java.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.fs.FileSystem;

public class IotConnectionUtil {

	public static final Map<String, IoTPlatformBridge> connectionMap = new ConcurrentHashMap<String, IoTPlatformBridge>();
    
    public static final Map<String, IOTEventCallback> retrieveIotDataThreadMap = new ConcurrentHashMap<String, IOTEventCallback>();
    
    public static final Map<String, JSONObject> fileInfoMap = new ConcurrentHashMap<String, JSONObject>();
    
    
    public static final  ConcurrentMap<String, FileSystem> fsMap = new ConcurrentHashMap<String, FileSystem>();  
    
    /**
     * A cached pool starts a new thread whenever no idle one is free, so long-running tasks each
     * occupy their own thread.
     */
    public static final ExecutorService eventCallbackExecutor = Executors.newCachedThreadPool();
    
    /**
     * Set to the local host name by connectionInitialze.
     */
    public static String hostName = "";
    
    public static long delayNewFile = 0L;
    
	
	/**
	 * @return the delayNewFile
	 */
	public static long getDelayNewFile() {
		return delayNewFile;
	}

	/**
	 * @param delayNewFile the delayNewFile to set
	 */
	public static void setDelayNewFile(long delayNewFile) {
		IotConnectionUtil.delayNewFile = delayNewFile;
	}

	/**
	 * @return the fsmap
	 */
	public static  ConcurrentMap<String, FileSystem> getFsmap() {
		return fsMap;
	}
	
	/**
	 * @return the fileinfomap
	 */
	public static Map<String, JSONObject> getFileinfomap() {
		return fileInfoMap;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public static void setHostName(String hostName) {
		IotConnectionUtil.hostName = hostName;
	}

	/**
	 * @return the hostName
	 */
	public static String getHostname() {
		return hostName;
	}

	/**
	 * Used as the server key for ConfigProperties lookups and for creating the application client;
	 * stays "" until setServerName is called.
	 */
	public static String serverName = "";

	/**
	 * @return the connectionmap
	 */
	public static Map<String, IoTPlatformBridge> getConnectionmap() {
		return connectionMap;
	}

	/**
	 * @return the retrieveiotdatathreadmap
	 */
	public static Map<String, IOTEventCallback> getRetrieveiotdatathreadmap() {
		return retrieveIotDataThreadMap;
	}

	/**
	 * @return the serverName
	 */
	public static String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public static void setServerName(String serverName) {
		IotConnectionUtil.serverName = serverName;
	}

}
