/*
 * Scans a whole HBase table of connection rows and turns each row whose connected-status cell
 * equals "1" into a JSON object, all collected into one JSONArray. Every cell is read from the
 * family named by IotConnectionObj.CONNECTION_INFO, and absent or empty values are left out of the
 * object rather than stored as blanks. The row key, with the org id suffix removed, becomes the
 * "user_id" entry. Errors are logged and swallowed, so the caller gets the rows gathered before
 * the failure, possibly an empty array. The scanner and table are closed in the finally block.
 */
package com.ibm.iot.common.dao.impl;

import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.HbaseConnection;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IotConnectionDao {

	/**
	 * Status value that selects a row; rows with any other value, or with no status cell, are
	 * skipped.
	 */
	private final static String CONNECTED = "1";
	private final static Logger LOG = LogManager.getLogger (IotConnectionDao.class);

	public static JSONArray getAllIoTConnections (String connection_table_name) {

		JSONArray resultArray = new JSONArray();
		Table connectionTbl = null;
		Scan scan = null;
		ResultScanner scanner = null;
		try {
			// The table name comes from the caller, while the connection is looked up by
			// IotConnectionUtil.serverName.
			connectionTbl = HbaseConnection.getHbaseConnection(IotConnectionUtil.serverName).getTable(TableName.valueOf(connection_table_name));

			scan = new Scan(); 
			// Fetches 500 rows per round trip, and turns off block caching so this full-table pass
			// does not fill the region server's block cache.
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			scanner = connectionTbl.getScanner(scan);

			for (Result res : scanner){
				// The row key is decoded as UTF-8 and later reported as the user id once the org
				// id part is stripped.
				String userInfo = new String(res.getRow(), "UTF-8");
				byte[] clientIdBytes = null;
				String clientIdStr = "";
				byte[] orgId_bytes = null;
				String orgIdStr = "";
				byte[] apiKey_bytes = null;
				String apiKeyStr = "";
				byte[] authenticationToken_bytes = null;
				String  authenticationTokenStr= "";

				byte[] deviceInfo_bytes = null;
				String deviceInfoStr = "";
				byte[] fileInterval_bytes = null;
				String fileIntervalStr = "";

				byte[] disconDate_bytes = null;
				String disconDateStr = "";

				byte[] connectStatus_bytes = null;
				String connectStatusStr = "";

				// get connection info
				connectStatus_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.CONNECTED_STATUS));
				if (null != connectStatus_bytes) {
					connectStatusStr = new String(connectStatus_bytes, "UTF-8");
				}

				// Only connected rows have their other cells read, so disconnected rows cost no
				// further decoding.
				if(CONNECTED.equals(connectStatusStr)) {
					clientIdBytes =  res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.CLIENT_ID));
					if(null != clientIdBytes){
						clientIdStr = new String(clientIdBytes, "UTF-8");
					}
					
					orgId_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.ORG_ID));
					if (null != orgId_bytes) {
						orgIdStr = new String(orgId_bytes, "UTF-8");
					}

					apiKey_bytes =  res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.API_KEY));
					if(null != apiKey_bytes){
						apiKeyStr = new String(apiKey_bytes, "UTF-8");
					}
					
					authenticationToken_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.AUTHENTICATION_TOKEN));
					if(null != authenticationToken_bytes){
						authenticationTokenStr = new String(authenticationToken_bytes, "UTF-8");
					}

					deviceInfo_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.DEVICE_INFO));
					if (null != deviceInfo_bytes) {
						deviceInfoStr = new String(deviceInfo_bytes, "UTF-8");
					}

					fileInterval_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.PARSER_INTERVAL));
					if (null != fileInterval_bytes) {
						fileIntervalStr = new String(fileInterval_bytes, "UTF-8");
					}

					disconDate_bytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO), Bytes.toBytes(IotConnectionObj.DISCONNECT_DATE));
					if(null != disconDate_bytes){
						disconDateStr = new String(disconDate_bytes, "UTF-8");
					}

					JSONObject connectionJsonObject = new JSONObject();

					if(!orgIdStr.isEmpty()) {
						// Removes every occurrence of "_" + orgId, not only a trailing one; e.g.
						// key "alice_org1" with org "org1" gives user_id "alice", and without an
						// org id cell the full row key is kept.
						userInfo = userInfo.replace("_" + orgIdStr, "");
						connectionJsonObject.put(IotConnectionObj.ORG_ID, orgIdStr);
					}

					if(!clientIdStr.isEmpty()) {
						connectionJsonObject.put(IotConnectionObj.CLIENT_ID, clientIdStr);
					}

					connectionJsonObject.put("user_id", userInfo);
					
					if(!apiKeyStr.isEmpty()){
						connectionJsonObject.put(IotConnectionObj.API_KEY, apiKeyStr);
					}

					if(!authenticationTokenStr.isEmpty()){
						connectionJsonObject.put(IotConnectionObj.AUTHENTICATION_TOKEN, authenticationTokenStr);
					}

					if(!deviceInfoStr.isEmpty()){
						connectionJsonObject.put(IotConnectionObj.DEVICE_INFO, deviceInfoStr);
					}

					if(!fileIntervalStr.isEmpty()){
						connectionJsonObject.put(IotConnectionObj.PARSER_INTERVAL, fileIntervalStr);
					}

					if(!disconDateStr.isEmpty()){
						connectionJsonObject.put(IotConnectionObj.DISCONNECT_DATE, disconDateStr);
					}

					// At this point the status is "1", so the object always carries
					// CONNECTED_STATUS.
					if(!connectStatusStr.isEmpty()) {
						connectionJsonObject.put(IotConnectionObj.CONNECTED_STATUS, connectStatusStr);
					}

					resultArray.add(connectionJsonObject);

				}

			}

		} catch (Exception e) {
			// The exception is not rethrown: the stack trace goes to stderr and each frame to the
			// log, and execution falls through to return the partial array.
			e.printStackTrace();
			LOG.error(e);
			StackTraceElement[] msgArray = e.getStackTrace();
			for(Object msgInfo : msgArray) {
				LOG.error(msgInfo);
			}
		} finally {
			try {
				// The scanner is closed before the table it came from; a close failure is only
				// logged.
				if (scanner != null) {
					scanner.close();
				}
				if (connectionTbl != null) {
					connectionTbl.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				LOG.error(e);
				StackTraceElement[] msgArray = e.getStackTrace();
				for(Object msgInfo : msgArray) {
					LOG.error(msgInfo);
				}
			}
		}

		return resultArray;
	}


}
