/*
 * Reads and writes rows of an HBase receive-data table keyed "userId_produceTime", with every cell
 * in the "config_info" family. All three methods resolve the table name the same way: the
 * "iot_receive_data" property, prefixed with the upper-cased tenant name and "_" when
 * "create_tab_by_tenant" is "true". The scan method lists a user's rows that this host produced,
 * that are not parsed and whose cycle window contains the current time. The write method stores a
 * JSON object's entries as columns, moving the key one minute later if it is already taken, and
 * the existence check looks up a single row key. The write and the check are static synchronized,
 * so within one JVM they run one at a time on the class lock.
 */
package com.ibm.iot.common.dao.impl;

import com.ibm.iot.common.utils.DateUtil;
import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IotReceiveDataDao {

	private static final Logger LOG = LogManager.getLogger(IotReceiveDataDao.class);

	/**
	 * Returns the matching rows as JSON objects, or null when anything in the lookup, scan or
	 * close fails.
	 */
	public static JSONArray getIotReceiveDataFiles(String tenantName, String orgId, String userId, String newFileInterval, boolean reversed){
		JSONArray fileInfoList = new JSONArray();
		ResultScanner scanner = null;
		Scan scan = null;
		Table iotRecieveTbl= null;
		// Format used to parse the cycle_start_time cell into a timestamp.
		String patternStr = "yyyyMMddHHmmss";
		try {

			String iotRecieveTblName = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "iot_receive_data", "PQ_NS:iot_receive_data");
			//Update table name to be with tenant_name 
			String isCreateTableBytenant =  ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "create_tab_by_tenant", "true");
			if("true".equals(isCreateTableBytenant)) {
				// Example: tenant "acme" with the default name gives
				// "ACME_PQ_NS:iot_receive_data".
				iotRecieveTblName = tenantName.toUpperCase()+"_"+iotRecieveTblName;
			}
			iotRecieveTbl = HbaseConnection.getHbaseConnection(IotConnectionUtil.serverName).getTable(TableName.valueOf(iotRecieveTblName));
			scan = new Scan(); 
			Filter filter = null;
			
			//userId is row prefix (userId_produceTime)
			filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + userId + "_"+".*"));
			// userId is placed into the regex as is, so for user "u1" only keys starting "u1_"
			// pass; the filter runs on the region servers over the whole table.
			scan.setFilter(filter);

			scan.setCaching(500);
			scan.setCacheBlocks(false);
			//如果要进行反序扫描，则添加以下语句
			if(reversed) {
				// A reversed scan returns the user's rows in descending row-key order.
				scan.setReversed(true);
			}
			// Restricting the scan to config_info means only that family's cells are returned.
			scan.addFamily(Bytes.toBytes("config_info"));
			scanner = iotRecieveTbl.getScanner(scan);

			for (Result res : scanner) {
				JSONObject mapObj = new JSONObject();

				byte[] orgId_bytes = null;
				byte[] deviceType_bytes = null;
				byte[] columnName_bytes = null;
				byte[] p_server_bytes = null;
				byte[] cycleStart_bytes = null;
				byte[] produceTime_bytes = null;
				byte[] isParser_bytes = null;

				String orgIdStr = "";
				String deviceTypeStr = "";
				String columnNameStr = "";
				String pServerStr = "";
				String cycleStart = "";
				String produceTime = "";
				String isParserStr = "";

				cycleStart_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("cycle_start_time"));
				if(null != cycleStart_bytes){
					cycleStart = new String(cycleStart_bytes, "UTF-8");
				}

				isParser_bytes =  res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("is_parsed"));
				if(null != isParser_bytes){
					isParserStr = new String(isParser_bytes, "UTF-8");
				}
				
				p_server_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("produce_server"));
				if(null != p_server_bytes){
					pServerStr = new String(p_server_bytes, "UTF-8");
				}
				
				orgId_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("org_id"));
				if(null != orgId_bytes){
					orgIdStr = new String(orgId_bytes, "UTF-8");
				}
				
				// A row is kept only if its org matches, it has a cycle start, its produce_server
				// equals this host's name and is_parsed is "0".
				if(orgId.equals(orgIdStr) && !cycleStart.isEmpty() && IotConnectionUtil.hostName.equals(pServerStr) && "0".equals(isParserStr) ) {
					Long cycleStartTime = DateUtil.parse(cycleStart, patternStr).getTime();
					// newFileInterval is in seconds; e.g. "300" makes the window [start, start +
					// 300000 ms), and a non-numeric value throws, so the whole call returns null.
					Long cycleEndTime = cycleStartTime + Long.valueOf(newFileInterval)*1000;
					Long currentTime = System.currentTimeMillis();
					if(currentTime >= cycleStartTime && currentTime < cycleEndTime){
						mapObj.put("cycle_start_time", cycleStart);
						deviceType_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("device_type"));
						produceTime_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("produce_time"));
						columnName_bytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("column_name"));

						if(null != deviceType_bytes){
							deviceTypeStr = new String(deviceType_bytes, "UTF-8");
							mapObj.put("device_type", deviceTypeStr);
						}
						if(null != produceTime_bytes){
							produceTime = new String(produceTime_bytes, "UTF-8");
							mapObj.put("produce_time", produceTime);
						}
						if(null != columnName_bytes){
							columnNameStr = new String(columnName_bytes, "UTF-8");
							mapObj.put("column_name", columnNameStr);
						}

						fileInfoList.add(mapObj);
					}
				}

			}

			// The finally block still runs after this return and can replace the result.
			return fileInfoList;
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}finally {
			if (scanner != null)
				scanner.close();
			if (iotRecieveTbl != null) {
				try {
					iotRecieveTbl.close();
				} catch (IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					// A return in finally overrides the list returned from the try, so a close
					// failure makes even a successful scan return null.
					return null;
				}
			}
		}
		// Reached only after an exception in the try block.
		return null;
	}

	/**
	 * put data into iot_receive_data
	 * @param tenantName
	 * @param userId
	 * @param produceTime
	 * @param reveiveDataObj
	 * @return the produce time used in the row key, or null on failure
	 */
	public static synchronized String putReceiveData(String tenantName, String userId, Long produceTime, JSONObject reveiveDataObj) {
		// The caller's produceTime is the result unless the key is taken.
		String saveResult = String.valueOf(produceTime);
		Table iotRecieveTbl = null;
		try {
			String iotRecieveTblName = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "iot_receive_data", "PQ_NS:iot_receive_data");
			//Update table name to be with tenant_name 
			String isCreateTableBytenant =  ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "create_tab_by_tenant", "true");
			if("true".equals(isCreateTableBytenant)) {
				iotRecieveTblName = tenantName.toUpperCase()+"_"+iotRecieveTblName;
			}
			// Example: user "u1" and produceTime 1000 give key "u1_1000".
			String rowKey = userId + "_" +String.valueOf(produceTime);
			iotRecieveTbl = HbaseConnection.getHbaseConnection(IotConnectionUtil.serverName).getTable(TableName.valueOf(iotRecieveTblName));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result res = iotRecieveTbl.get(get);
			// row already taken: shift the produce time by one minute
			if (!res.isEmpty()) {
				// Adds 60000 ms once and writes the new time back into the caller's object, so the
				// stored produce_time column matches the key; e.g. 1000 becomes 61000, key
				// "u1_61000" and result "61000". The shifted key is not looked up before the Put.
				reveiveDataObj.put("produce_time", String.valueOf(produceTime += 60000l));
				rowKey = userId + "_" + String.valueOf(produceTime);
				saveResult = String.valueOf(produceTime);
			}
			Put put = new Put(Bytes.toBytes(rowKey));
			// Each JSON key becomes a config_info column, holding its value's toString() as bytes.
			Iterator<Object> iterator = reveiveDataObj.keySet().iterator();
			while (iterator.hasNext()) {
				Object columnName = iterator.next();
				put.addColumn(Bytes.toBytes("config_info"),Bytes.toBytes(columnName.toString()), Bytes.toBytes(reveiveDataObj.get(columnName).toString()));
			}
			iotRecieveTbl.put(put);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e);
			// Null signals a failed read or write; a failure while closing is only logged and
			// still returns saveResult.
			return null;
		}finally {
			try {
				if (iotRecieveTbl != null) {
					iotRecieveTbl.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				LOG.error(e);		
			}
		}
		return saveResult;
	}

	/**
	 * Returns true only when the row key exists; an absent row and any failure both give false, so
	 * callers cannot tell them apart.
	 */
	public static synchronized  boolean isExistedIotReceiveData(String tenantName, String rowKey) {
		boolean returnObj = false;
		Table iotRecieveTbl = null;
		try {
			String iotRecieveTblName = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "iot_receive_data", "PQ_NS:iot_receive_data");
			//Update table name to be with tenant_name 
			String isCreateTableBytenant =  ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "create_tab_by_tenant", "true");
			if("true".equals(isCreateTableBytenant)) {
				iotRecieveTblName = tenantName.toUpperCase()+"_"+iotRecieveTblName;
			}						
			iotRecieveTbl = HbaseConnection.getHbaseConnection(IotConnectionUtil.serverName).getTable(TableName.valueOf(iotRecieveTblName));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result res = iotRecieveTbl.get(get);
			if (!res.isEmpty()) {
				returnObj = true;
			}
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		}finally {

			if (iotRecieveTbl != null) {
				try {
					iotRecieveTbl.close();
				} catch (IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					// Like the scan method, a close failure overrides the result and returns false
					// even when the row was found.
					return false;
				}
			}
		}
		return returnObj;
	}

}
