/*
 * Appends IoT device events as CSV rows to files on HDFS. Each device type and sorted set of
 * payload keys gets its own file per time cycle. retrieveIOTData flattens the payload and looks up
 * the file record, first in IotConnectionUtil's file-info map and then through IotReceiveDataDao,
 * creating one when none exists. It starts a new file when the cycle has passed, writes a header
 * to new files and then writes the row. contextInitialized must run first: it loads stored
 * connections and file records per tenant into that map and sets this host's file-roll delay. Both
 * methods share IotConnectionUtil's file-info, connection and per-tenant file system maps.
 */
package com.ibm.iot.connection.impl;

import com.ibm.iot.common.dao.impl.IotConnectionDao;
import com.ibm.iot.common.dao.impl.IotReceiveDataDao;
import com.ibm.iot.common.utils.CommonUtil;
import com.ibm.iot.common.utils.DateUtil;
import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iot.connection.IOTDataOperation;
import com.ibm.iotf.client.app.Event;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RetrieveIOTData implements IOTDataOperation {

	private static final Logger LOG = LogManager
			.getLogger(RetrieveIOTData.class);

	/**
	 * Every exception in this method is logged and swallowed, so the caller gets no sign of
	 * failure and the event is simply not written; the output stream is closed in the finally
	 * block whatever happens.
	 */
	@Override
	public void retrieveIOTData(String connectionKey,
			Map<String, Object> dataMap, Event receivedEvent) {
		LOG.info("start retrieve data:" + System.currentTimeMillis());
		FSDataOutputStream out = null;
		// The compact pattern names the cycle folders; the second pattern formats the timestamp
		// column of each row.
		String patternStr = "yyyyMMddHHmmss";
		String patternStr2 = "yyyy-MM-dd HH:mm:ss";
		try {
			List<String> columnNameList = new ArrayList<String>();

			// Array values become one column per element, so the column set depends on array
			// lengths as well as key names.
			Map<String, Object> actualMap = convertNestedMap2FlatMap(dataMap);

			for (String dataKey : actualMap.keySet()) {

				columnNameList.add(dataKey);
			}
			// Sorting makes the column string, and with it the file key "deviceType,columns", the
			// same for the same set of keys whatever order the map returns them in.
			Collections.sort(columnNameList);

			String columnNameStr = CommonUtil.list2String(columnNameList);
			String deviceType = receivedEvent.getDeviceType();
			// The device type becomes a directory name in the HDFS path, so null, ".", ".." and
			// any name with a slash or backslash are rejected; the exception lands in the generic
			// catch and nothing is written.
			if (!isSinglePathSegment(deviceType)) {
				throw new IllegalArgumentException("Invalid device type: "
						+ deviceType);
			}
			String deviceId = receivedEvent.getDeviceId();
			String eventType = receivedEvent.getEvent();
			LOG.info(receivedEvent.getTimestamp());
			String timeStamp = DateUtil.format(receivedEvent.getTimestamp()
					.toDate(), patternStr2);
			// Null when no file records are cached under this key yet.
			JSONObject connectionObj = IotConnectionUtil
					.getFileinfomap().get(connectionKey);

			// The connection map must hold an entry for this key, or the NullPointerException goes
			// to the generic catch.
			String newFileInterval = IotConnectionUtil.getConnectionmap()
					.get(connectionKey).getNewFileInterval();
			String orgId = IotConnectionUtil.getConnectionmap().get(
					connectionKey).getOrgId();
			String userId = IotConnectionUtil.getConnectionmap().get(
					connectionKey).getUserName();
			String tenantName = IotConnectionUtil.getConnectionmap().get(
					connectionKey).getTenantName();

			JSONObject fileInfoJSON = new JSONObject();

			// The lookup can return null when this device type and column set has no cached entry;
			// the check below covers both null and empty.
			if (connectionObj != null)
				fileInfoJSON = (JSONObject) connectionObj.get(deviceType + ","
						+ columnNameStr);

			boolean isPutColName = false;

			String hdfsFilePath = "";
			String fileName = "";
			String cyclePath = "";

			Long currentTime = System.currentTimeMillis();

			// Cache miss: look for a stored record of an open file before creating a new one.
			if (fileInfoJSON == null || fileInfoJSON.isEmpty()) {

				JSONArray receiveDataArray = IotReceiveDataDao
						.getIotReceiveDataFiles(tenantName, orgId, userId,
								newFileInterval, true);

				fileInfoJSON = new JSONObject();
				String produceTime = "";
				String cycleStart = "";
				// The first stored record matching both device type and exact column string wins.
				for (Object receiveDataObj : receiveDataArray) {
					JSONObject receiveDataJSON = (JSONObject) receiveDataObj;
					if (deviceType.equals(receiveDataJSON.get("device_type"))) {
						if (columnNameStr.equals(receiveDataJSON
								.get("column_name"))) {
							fileInfoJSON = getFileMapJson(receiveDataJSON,
									userId, orgId, tenantName);
							produceTime = receiveDataJSON.get("produce_time")
									.toString();
							cycleStart = receiveDataJSON.get(
									"cycle_start_time").toString();
							break;
						}
					}
				}

				// No stored record either, so a new file record is registered for the current
				// cycle.
				if (fileInfoJSON.isEmpty()) {
					JSONObject receiveJSON = new JSONObject();
					produceTime = String.valueOf(currentTime);
					// align the cycle start to a multiple of the file interval
					Long cycleStartTime = CommonUtil.mapToUTCTime(currentTime)
							/ (Long.valueOf(newFileInterval) * 1000)
							* (Long.valueOf(newFileInterval) * 1000);
					// Worked example: with interval "3600" the divisor is 3,600,000 ms, so a UTC
					// time of 7,300,000 gives 7,300,000 / 3,600,000 = 2, times 3,600,000 =
					// 7,200,000, the start of the hour; a non-numeric interval throws
					// NumberFormatException.
					cycleStart = DateUtil.format(CommonUtil
							.mapBackLocalTime(cycleStartTime), patternStr);
					receiveJSON.put("org_id", orgId);
					receiveJSON.put("produce_server",
							IotConnectionUtil.hostName);
					receiveJSON.put("part_parsed", "0");
					receiveJSON.put("is_parsed", "0");
					receiveJSON.put("device_type", deviceType);
					receiveJSON.put("column_name", columnNameStr);
					receiveJSON.put("cycle_start_time", cycleStart);
					receiveJSON.put("produce_time", produceTime);
					// When the DAO returns a produce time it replaces the local one, so the file
					// name matches what was stored.
					String tmpTime = IotReceiveDataDao.putReceiveData(
							tenantName, userId, currentTime, receiveJSON);
					if (tmpTime != null) {
						produceTime = tmpTime;
						receiveJSON.put("produce_time", produceTime);
					}
					fileInfoJSON = getFileMapJson(receiveJSON, userId, orgId,
							tenantName);
					// A new file needs the header line.
					isPutColName = true;
					LOG.info(">>>>>>>" + deviceType + "," + columnNameStr);

				}

				if (!fileInfoJSON.isEmpty()) {
					String rawFilePath = fileInfoJSON.get("file_path")
							.toString();
					// Only the base directory so far; device type, cycle folder and file name are
					// appended further down.
					hdfsFilePath += rawFilePath;
					fileName = produceTime;
					cyclePath = cycleStart;
					if (connectionObj == null)
						connectionObj = new JSONObject();
					connectionObj.put(deviceType + "," + columnNameStr,
							fileInfoJSON);
					// This branch stores the map under userId_orgId, while the lookup above uses
					// connectionKey.
					IotConnectionUtil.getFileinfomap().put(
							userId + "_" + orgId, connectionObj);
				}
			} else {
				// Cache hit: reuse the cached file unless its cycle is over.
				String rawFilePath = fileInfoJSON.get("file_path").toString();
				hdfsFilePath += rawFilePath;
				String cycleStart = fileInfoJSON.get("cycle_start_time")
						.toString();

				// The aligned current cycle is only a default, replaced by the cached cycle start
				// when one is present.
				Long cycleStartTime = CommonUtil.mapToUTCTime(currentTime)
						/ (Long.valueOf(newFileInterval) * 1000)
						* (Long.valueOf(newFileInterval) * 1000);
				if (cycleStart != null && !cycleStart.isEmpty())
					cycleStartTime = DateUtil.parse(cycleStart, patternStr)
							.getTime();
				Long cycleEndTime = cycleStartTime
						+ (Long.valueOf(newFileInterval) * 1000);
				String produceTime = fileInfoJSON.get("produce_time").toString();
				// The delay shifts the comparison time back, so a server with a delay of 120,000
				// ms rolls to a new file two minutes after one with no delay.
				Long tmpCompareTime = currentTime;
				// each collector server starts new files with its own delay
				if (IotConnectionUtil.getDelayNewFile() != 0)
					tmpCompareTime = tmpCompareTime
							- IotConnectionUtil.getDelayNewFile();
				// A time outside the half-open range from start to end means the cycle is over, or
				// the clock is behind it, so a new file is started in the current cycle.
				if (tmpCompareTime < cycleStartTime
						|| tmpCompareTime >= cycleEndTime) {

					LOG.info("start time:" + cycleStartTime + ">>>>"
							+ deviceType + "," + columnNameStr);
					LOG.info("current time:" + currentTime);
					LOG.info("end time:" + cycleEndTime);
					cycleStartTime = CommonUtil.mapToUTCTime(currentTime)
							/ (Long.valueOf(newFileInterval) * 1000)
							* (Long.valueOf(newFileInterval) * 1000);
					cycleStart = DateUtil.format(CommonUtil
							.mapBackLocalTime(cycleStartTime), patternStr);
					// The produce time in milliseconds becomes the new file name.
					produceTime = String.valueOf(currentTime);
					JSONObject putReceiveJson = new JSONObject();
					putReceiveJson.put("org_id", orgId);
					putReceiveJson.put("device_type", deviceType);
					putReceiveJson.put("column_name", columnNameStr);
					putReceiveJson.put("produce_server",
							IotConnectionUtil.hostName);
					putReceiveJson.put("cycle_start_time", cycleStart);
					putReceiveJson.put("produce_time", produceTime);
					putReceiveJson.put("part_parsed", "0");
					putReceiveJson.put("is_parsed", "0");
					LOG.info(">>>>>>>" + deviceType + "," + columnNameStr);
					String tmpTime = IotReceiveDataDao.putReceiveData(
							tenantName, userId, currentTime, putReceiveJson);
					if (tmpTime != null) {
						produceTime = tmpTime;
					}
					isPutColName = true;
					fileInfoJSON.put("cycle_start_time", cycleStart);
					fileInfoJSON.put("produce_time", produceTime);
					// connectionObj is non-null here because the cached fileInfoJSON came from it.
					connectionObj.put(deviceType + "," + columnNameStr,
							fileInfoJSON);
					IotConnectionUtil.getFileinfomap().put(connectionKey,
							connectionObj);
				}
				fileName = produceTime;
				cyclePath = cycleStart;
			}
			// The path stays empty only when no file record could be found or created, and then no
			// row is built.
			if (!hdfsFilePath.isEmpty()) {

				hdfsFilePath += deviceType;
				try {
					// One file system per tenant is opened on first use and reused afterwards.
					if (IotConnectionUtil.getFsmap().get(tenantName) == null) {
						IotConnectionUtil.getFsmap().put(
								tenantName,
								HdfsConnection.getHDFSFileSystem(tenantName,
										IotConnectionUtil.serverName));
					}
					if (!IotConnectionUtil.getFsmap().get(tenantName).exists(
							new Path(hdfsFilePath))) {

						IotConnectionUtil.getFsmap().get(tenantName)
								.mkdirs(new Path(hdfsFilePath));
					}
				} catch (Exception e) {
					LOG.error(e);
					for (StackTraceElement st : e.getStackTrace()) {
						LOG.error(st);
					}
					// After a failure to check or create the device directory, the cached file
					// system is replaced with a freshly opened one for the steps below.
					IotConnectionUtil.getFsmap().put(
							tenantName,
							HdfsConnection.getHDFSFileSystem(tenantName,
									IotConnectionUtil.serverName));
				}
				hdfsFilePath += ("/" + cyclePath);
				if (!IotConnectionUtil.getFsmap().get(tenantName).exists(
						new Path(hdfsFilePath))) {

					IotConnectionUtil.getFsmap().get(tenantName)
							.mkdirs(new Path(hdfsFilePath));
				}

				// Full path: base path, then device type, cycle folder and produce-time file name.
				hdfsFilePath += ("/" + fileName);

				// A record whose file no longer exists on HDFS is treated as new, so the file is
				// created with a header.
				if (!IotConnectionUtil.getFsmap().get(tenantName).exists(
						new Path(hdfsFilePath))) {

					isPutColName = true;
				}
				if (isPutColName) {
					// Create with overwrite set, then write the five fixed columns plus the sorted
					// data columns, ending with CRLF.
					out = IotConnectionUtil.getFsmap().get(tenantName)
							.create(new Path(hdfsFilePath), true);

					out.write(Bytes.toBytes("TIMESTAMP,ORG_ID,DEVICE_TYPE,"
							+ "DEVICE_ID,EVENT_TYPE," + columnNameStr + "\r\n"));

				} else {
					try {
						// An existing file in the current cycle is appended to, with no header.
						out = IotConnectionUtil.getFsmap().get(tenantName)
								.append(new Path(hdfsFilePath));
					} catch (Exception e) {
						// appending failed, so start a new file for the current cycle
						LOG.error(e);
						try {
							if (out != null)
								out.close();
						} catch (IOException e1) {
						}
						// If append fails, a new record is registered for the current cycle as in
						// the cache-miss branch. The full path is built here and the file created
						// with a header, and the row below goes to this new stream.
						fileInfoJSON = new JSONObject();
						String produceTime = "";
						String cycleStart = "";

						JSONObject receiveJSON = new JSONObject();
						produceTime = String.valueOf(currentTime);
						Long cycleStartTime = CommonUtil
								.mapToUTCTime(currentTime)
								/ (Long.valueOf(newFileInterval) * 1000)
								* (Long.valueOf(newFileInterval) * 1000);
						cycleStart = DateUtil.format(CommonUtil
								.mapBackLocalTime(cycleStartTime), patternStr);
						receiveJSON.put("org_id", orgId);
						receiveJSON.put("produce_server",
								IotConnectionUtil.hostName);
						receiveJSON.put("part_parsed", "0");
						receiveJSON.put("is_parsed", "0");
						receiveJSON.put("device_type", deviceType);
						receiveJSON.put("column_name", columnNameStr);
						receiveJSON.put("cycle_start_time", cycleStart);
						receiveJSON.put("produce_time", produceTime);
						String tmpTime = IotReceiveDataDao.putReceiveData(
								tenantName, userId, currentTime, receiveJSON);
						if (tmpTime != null) {
							produceTime = tmpTime;
							receiveJSON.put("produce_time", produceTime);
						}
						fileInfoJSON = getFileMapJson(receiveJSON, userId,
								orgId, tenantName);
						String rawFilePath = fileInfoJSON.get("file_path")
								.toString();
						rawFilePath += deviceType;
						rawFilePath += ("/" + cycleStart);
						rawFilePath += ("/" + produceTime);
						if (connectionObj == null)
							connectionObj = new JSONObject();
						connectionObj.put(deviceType + "," + columnNameStr,
								fileInfoJSON);
						IotConnectionUtil.getFileinfomap().put(
								userId + "_" + orgId, connectionObj);
						out = IotConnectionUtil.getFsmap().get(tenantName)
								.create(new Path(rawFilePath), true);

						out.write(Bytes
								.toBytes("TIMESTAMP,ORG_ID,DEVICE_TYPE,"
										+ "DEVICE_ID,EVENT_TYPE,"
										+ columnNameStr + "\r\n"));
					}

				}

				// Values follow the same sorted order as the header, and a missing or null value
				// leaves an empty field.
				String columnValues = "";

				for (String columnName : columnNameList) {
					Object columnValue = actualMap.get(columnName);
					columnValues += ("," + (columnValue == null ? "" : columnValue.toString()));
				}

				// Worked example: columns hum and temp with hum null and temp 21 build ",,21", and
				// dropping the leading comma gives ",21".
				if (!columnValues.isEmpty())
					columnValues = columnValues.substring(1);

				out.write(Bytes.toBytes(timeStamp + "," + orgId + ","
						+ deviceType + "," + deviceId + "," + eventType + ","
						+ columnValues + "\r\n"));
			}
			// Flushing makes the row visible to readers before the stream is closed in finally.
			out.hflush();
			LOG.info("end retrieve data:" + deviceType + "," + columnNameStr
					+ System.currentTimeMillis());
		} catch (IOException e) {
			e.printStackTrace();
			LOG.error(e);
			for (StackTraceElement st : e.getStackTrace()) {
				LOG.error(st);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			LOG.error(e);
			for (StackTraceElement st : e.getStackTrace()) {
				LOG.error(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e);
			for (StackTraceElement st : e.getStackTrace()) {
				LOG.error(st);
			}
		} finally {
			// Errors while closing are ignored.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}

		}
	}

	/**
	 * Fills the file-info map from storage per tenant and connection, and sets this host's delay
	 * for starting new files.
	 */
	@Override
	public void contextInitialized(List<String> tenantList) {
		// Falls back to the given defaults when the properties are not set.
		String tableName = ConfigProperties.getPropertyValue(
				IotConnectionUtil.serverName, "iot_connection",
				"PQ_NS:iot_connection");
		String isCreateTableBytenant = ConfigProperties.getPropertyValue(
				IotConnectionUtil.serverName, "create_tab_by_tenant", "true");
		// The collector server list is separated by '+'.
		String[] socketServers = ConfigProperties.getPropertyValue("pq",
				"collector_socket_server",
				"appnode01.example+appnode02.example").split("\\+");

		for (int i = 0; i < socketServers.length; i++) {
			if (IotConnectionUtil.getHostname().equals(socketServers[i])) {
				// The delay is the host's index in the list times two minutes: index 0 gives 0,
				// index 1 gives 120,000 ms and index 2 gives 240,000 ms. A host not in the list
				// keeps its current delay.
				IotConnectionUtil.setDelayNewFile(1000 * 60 * 2 * i);
			}

		}
		for (String tenantName : tenantList) {
			String tmpTableName = tableName;
			// With per-tenant tables, tenant "acme" and the default name read from
			// "ACME_PQ_NS:iot_connection".
			if ("true".equals(isCreateTableBytenant))
				tmpTableName = tenantName.toUpperCase() + "_" + tmpTableName;
			JSONArray iotConnections = IotConnectionDao.getAllIoTConnections(tmpTableName);
			for (Object connectObject : iotConnections) {
				JSONObject connectJson = (JSONObject) connectObject;
				if (!tenantName.isEmpty())
					connectJson.put("tenant_name", tenantName);

				String newFileInterval = connectJson.get(
						IotConnectionObj.PARSER_INTERVAL).toString();
				String orgId = connectJson.get(IotConnectionObj.ORG_ID)
						.toString();
				String userId = connectJson.get("user_id").toString();

				JSONArray receiveDataArray = IotReceiveDataDao
						.getIotReceiveDataFiles(tenantName, orgId, userId,
								newFileInterval, false);

				// Keys use the same "deviceType,columns" format that retrieveIOTData looks up.
				JSONObject fileInfoJSON = new JSONObject();
				for (Object receiveDataObj : receiveDataArray) {
					JSONObject receiveDataJSON = (JSONObject) receiveDataObj;
					String deviceType = receiveDataJSON.get("device_type")
							.toString();
					String columnName = receiveDataJSON.get("column_name")
							.toString();
					fileInfoJSON.put(deviceType + "," + columnName,
							getFileMapJson(receiveDataJSON, userId, orgId,
									tenantName));
				}
				// Stored under userId_orgId, and only when the connection has at least one file
				// record.
				if (!fileInfoJSON.isEmpty())
					IotConnectionUtil.getFileinfomap().put(
							userId + "_" + orgId, fileInfoJSON);

			}
		}
	}

	/**
	 * True only for a non-null name that is not "." or ".." and contains no forward or back slash,
	 * so it adds exactly one path level.
	 */
	private static boolean isSinglePathSegment(String name) {
		return name != null && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Builds the cached file entry. The base path comes from HdfsConnection for
	 * "IOT/userId/orgId/" under this server and tenant, and the cycle start and produce time are
	 * copied from the record.
	 */
	private JSONObject getFileMapJson(JSONObject receiveJSON, String userId,
			String orgId, String tenantName) {
		String cycleStart = receiveJSON.get("cycle_start_time").toString();
		String produceTime = receiveJSON.get("produce_time").toString();
		JSONObject filePathJSON = new JSONObject();

		String iotFilePath = "IOT/" + userId + "/" + orgId + "/";
		String filePath = HdfsConnection.hdfsRawFilePath(
				IotConnectionUtil.serverName, tenantName, iotFilePath);
		filePathJSON.put("file_path", filePath);
		filePathJSON.put("cycle_start_time", cycleStart);
		filePathJSON.put("produce_time", produceTime);
		return filePathJSON;
	}

	/**
	 * Each array value becomes numbered keys, so {"acc":[1,2]} gives acc0=1 and acc1=2. The test
	 * is on the value's text, so a string such as "[x]" is parsed too. On any exception the
	 * original map is returned unflattened.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> convertNestedMap2FlatMap(
			Map<String, Object> dataMap) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		try {
			for (String mapKey : dataMap.keySet()) {
				Object mapValueObj = dataMap.get(mapKey);
				if (mapValueObj != null) {
					String mapValStr = mapValueObj.toString();
					// array values are split into one column per element
					if (mapValStr.startsWith("[") && mapValStr.endsWith("]")) {
						JSONArray mapValArray = JSONArray.parse(mapValStr);
						for (int i = 0; i < mapValArray.size(); i++)
							returnMap.put(mapKey + i, mapValArray.get(i));
						continue;
					}
				}
				returnMap.put(mapKey, dataMap.get(mapKey));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return dataMap;
		}
		return returnMap;
	}
}
