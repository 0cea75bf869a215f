/*
 * Reads and writes rows of a per-tenant HBase table of IoT platform connections, keyed by user
 * name, underscore and org id, with every value held as a UTF-8 string in the CONNECTION_INFO
 * column family. Each method opens the table from the "pq" connection, does one get, scan, put or
 * delete, and closes the table in a finally block, so no state is carried between calls. The two
 * readers decode stored columns into JSON. Where a stored device list is just "+", they ask the
 * IoT platform's REST API, through APIClient, for every device of that type, using the org, API
 * key and token stored in the same row. Failures are caught and become false, empty or partial
 * results rather than exceptions.
 */
package com.ibm.pq.common.dao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.iotf.client.IoTFCReSTException;
import com.ibm.iotf.client.api.APIClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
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

/**
 * Holds no fields; each call builds and releases its own table handle.
 */
public class IotConnectionDao {

	/**
	 * Removes the whole row keyed userName_orgId. Returns true once table.delete returns, and
	 * false if opening the table or the delete throws.
	 */
	public boolean deleteConnection(String tenantName, String userName, String orgId) {
		boolean deleteResult = false;
		Table table = null;
		String iotConnectionName = TableNameConfig.getIotConnection(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(
					TableName.valueOf(iotConnectionName));
			// This key format must match the one checked by checkIfConnectionExisted and the
			// prefix scanned by getAllIoTConnections.
			Delete delete = new Delete(Bytes.toBytes(userName+"_"+orgId));
			table.delete(delete);
			deleteResult = true;
		} catch (Exception e) {
			// a failed delete is reported through the return value
		} finally {
			// Closing in finally releases the handle on success and on failure; a close error is
			// printed and does not change the result.
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return deleteResult;
	}

	/**
	 * Scans every row whose key starts with userName + "_" and builds one JSON object per row with
	 * org, status, credentials, device counts, a combined device id list, the raw disconnect time
	 * and a localized elapsed-time phrase. If nothing matches, the array is empty.
	 */
	public JSONArray getAllIoTConnections(String tenantName, String userName, CreateRequest request) {
		
		JSONArray resultArray = new JSONArray();
		Table table = null;
		ResultScanner scanner = null;
		String iotConnectionName = TableNameConfig.getIotConnection(tenantName);

		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(
					TableName.valueOf(iotConnectionName));
			Scan scan = new Scan();
			// The start row skips keys sorting before the prefix, but no stop row is set, so the
			// anchored regex filter is what rejects later rows. Pattern.quote makes regex
			// characters in the user name literal: user "a.b" matches "a.b_org1" but not
			// "axb_org1".
			String startRow = userName+"_";
			scan.setStartRow(Bytes.toBytes(startRow));
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(
					"^" + Pattern.quote(startRow) + ".*"));
			scan.setFilter(filter);
			// Fetches 500 rows per round trip and keeps this one-pass scan out of the block cache.
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			scanner = table.getScanner(scan);
			for (Result res : scanner) {
				byte[] orgIdBytes = null;
				String orgId = "";
				orgIdBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.ORG_ID));
				if (orgIdBytes != null) {
					orgId = new String(orgIdBytes, "UTF-8");
				}
				byte[] connectionStatusBytes = null;
				String connectionStatus = "";
				connectionStatusBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.CONNECTED_STATUS));
				if (connectionStatusBytes != null) {
					connectionStatus = new String(connectionStatusBytes, "UTF-8");
				}
				byte[] apiKeyBytes = null;
				String apiKey = "";
				apiKeyBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.API_KEY));
				if (apiKeyBytes != null) {
					apiKey = new String(apiKeyBytes, "UTF-8");
				}
				byte[] authenticationBytes = null;
				String authenticationToken = "";
				authenticationBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.AUTHENTICATION_TOKEN));
				if (authenticationBytes != null) {
					authenticationToken = new String(authenticationBytes, "UTF-8");
				}
				byte[] disconnectTimeBytes = null;
				String lastDisconnectTime = "";
				String lastEventDate = "";
				disconnectTimeBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.DISCONNECT_DATE));
				if (disconnectTimeBytes != null) {
					lastDisconnectTime = new String(disconnectTimeBytes, "UTF-8");
				}
				//计算时间差
				Long currentMillisecond = System.currentTimeMillis();
				// The stored disconnect time must be decimal epoch milliseconds; a non-numeric
				// value throws in Long.valueOf, which the outer catch turns into the end of the
				// scan.
				if (!lastDisconnectTime.isEmpty()) {
					// Picks a unit band: up to 60 s gives seconds, up to 1 h minutes, up to 1 day
					// hours, beyond that days. Within each band a count of 2 or more uses the
					// odd-numbered message key and a smaller count uses the even one. Example:
					// 150000 ms is in the minute band, 150000/60000 = 2.5, so the text is "2" plus
					// PQ-I-0705; 90000 ms gives "1" plus PQ-I-0704.
					double betweenTime = currentMillisecond - Long.valueOf(lastDisconnectTime);
					if (betweenTime <= 60000) {
						if (betweenTime / 1000 >= 2) {
							lastEventDate = String.valueOf((int)(betweenTime / 1000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0703", request.getLocale());
						} else {
							// Here the value is not cast to int, so 1500 ms yields "1.5" plus
							// PQ-I-0702. A disconnect time later than now also lands here, giving
							// a negative value such as "-3.0".
							lastEventDate = String.valueOf(betweenTime / 1000) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0702", request.getLocale());
						}
					} else if (betweenTime > 60000 && betweenTime <= 3600000) {
						if (betweenTime / 60000 >= 2) {
							lastEventDate = String.valueOf((int)(betweenTime / 60000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0705", request.getLocale());
						} else {
							lastEventDate = String.valueOf((int)(betweenTime / 60000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0704", request.getLocale());
						}
					} else if (betweenTime > 3600000 && betweenTime <= 86400000) {
						if (betweenTime / 3600000 >= 2) {
							lastEventDate = String.valueOf((int)(betweenTime / 3600000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0707", request.getLocale());
						} else {
							lastEventDate = String.valueOf((int)(betweenTime / 3600000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0706", request.getLocale());
						}
					} else if (betweenTime > 86400000) {
						if (betweenTime / 86400000 >= 2) {
							lastEventDate = String.valueOf((int)(betweenTime / 86400000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0709", request.getLocale());
						} else {
							lastEventDate = String.valueOf((int)(betweenTime / 86400000)) + " " +
									I18NUtil.getMessageByReqLocale("PQ-I-0708", request.getLocale());
						}
					} 
				}
				
				byte[] deviceInfoBytes = null;
				String deviceInfoStr = "";
				deviceInfoBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.DEVICE_INFO));
				if (deviceInfoBytes != null) {
					deviceInfoStr = new String(deviceInfoBytes, "UTF-8");
				}
			
				//每拿到一天记录会去gateway获取一下对应的device
				int numOfEventTypes = 0;
				int numOfDeviceType = 0;
				int numOfDeviceIds = 0;
				
				JSONArray deviceIdJsonArray = new JSONArray();
				if (!deviceInfoStr.isEmpty()) {
					// DEVICE_INFO is a JSON array of objects, each needing DEVICE_TYPE and a
					// DEVICE_ID array; if either is missing, the exception ends the scan in the
					// outer catch.
					JSONArray devInfoArray = JSONArray.parse(deviceInfoStr);
					for (Object deviceInfoObj : devInfoArray) {
						numOfDeviceType++;
						numOfEventTypes++;
						JSONObject deviceInfoJson = (JSONObject) deviceInfoObj;
						String deviceTypes = deviceInfoJson.get(IotConnectionObj.DEVICE_TYPE).toString();						
						JSONArray deviceIdArray = new JSONArray();
						// An empty id list still counts toward the type totals but adds no ids.
						if (!(deviceIdArray = (JSONArray) deviceInfoJson.get(IotConnectionObj.DEVICE_ID)).isEmpty()) {
							//如果deviceid为+，那么请求gateway，获取所有设备号
							if (deviceIdArray.size() == 1 && "+".equals(deviceIdArray.get(0).toString())) {
								
								//获取对应某个设备类型的所有设备号
								Properties props = new Properties();
								props.put("org", orgId);
								props.put("API-Key", apiKey);
								props.put("Authentication-Token", authenticationToken);
								
								// A new client is built for each wildcard entry, from this row's
								// own org, key and token.
								APIClient apiClient = new APIClient(props);
								JsonObject allDevicesIdsJson = null;
								try {
									allDevicesIdsJson = apiClient.retrieveDevices(deviceTypes);
								} catch (IoTFCReSTException e) {
									// A REST failure skips only this device type, which has
									// already been counted in both type totals.
									continue;
								}
								// Only the "results" member of the response is read; each
								// element's deviceId string goes into the combined list. With no
								// "results" member nothing is added.
								Set<Map.Entry<String, JsonElement>> deviceIdsEntrySet = allDevicesIdsJson.entrySet();
								for (Iterator iterator = deviceIdsEntrySet.iterator(); iterator
										.hasNext();) {
									Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>) iterator.next();
									if (entry.getKey().equals("results")) {
										JsonElement resultsValueElement = entry.getValue();
										JsonArray resultJsonArray = resultsValueElement.getAsJsonArray();
										for (int k = 0; k < resultJsonArray.size(); k++) {
											String deviceId = resultJsonArray.get(k).getAsJsonObject()
													.get("deviceId").getAsString();
											deviceIdJsonArray.add(deviceId);
										}
										// Ids accumulate across types: a type with 3 stored ids
										// plus a wildcard type returning 5 devices gives 8.
										numOfDeviceIds = resultJsonArray.size() + numOfDeviceIds;
										break;
									}
								}
								
							} else {
								// Explicit ids are copied as stored, with no platform lookup.
								numOfDeviceIds += deviceIdArray.size();
								deviceIdJsonArray.addAll(deviceIdArray);
							}
						}
					}
				}
				// Output keys here are fixed literals, unlike getIoTConnectionByRowKey, which uses
				// the IotConnectionObj constants as keys.
				JSONObject connectionJsonObject = new JSONObject();
				connectionJsonObject.put("orgId", orgId);
				connectionJsonObject.put("connected", connectionStatus);
				connectionJsonObject.put("apiKey", apiKey);
				connectionJsonObject.put("authenticationToken", authenticationToken);
				connectionJsonObject.put("numOfDeviceIds", numOfDeviceIds);
				connectionJsonObject.put("numOfEventTypes", numOfEventTypes);
				connectionJsonObject.put("numOfDeviceTypes", numOfDeviceType);
				connectionJsonObject.put("deviceIds", deviceIdJsonArray);
				connectionJsonObject.put("disconnectTime", lastDisconnectTime);
				connectionJsonObject.put("lastEventDate", lastEventDate);
				resultArray.add(connectionJsonObject);
			}
		} catch (Exception e) {
			// An exception ends the loop; rows already added are still returned.
			e.printStackTrace();

		} finally {
			// The scanner is closed before the table it reads from.
			if (scanner != null) {
				scanner.close();
			}
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return resultArray;
	}

	/**
	 * Writes every key of connectionObj as a CONNECTION_INFO column under rowKey, storing each
	 * value's toString. Columns not named in the object keep their stored values. A null value
	 * throws in toString and yields false.
	 */
	public boolean saveIotConnection(String tenantName, String rowKey, JSONObject connectionObj) {

		boolean saveResult = false;
		Table table = null;
		String tableName = TableNameConfig.getIotConnection(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
			Put put = new Put(Bytes.toBytes(rowKey));
			
			for (Object columnName : connectionObj.keySet()) {
				put.addColumn(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(columnName.toString()),
						Bytes.toBytes(connectionObj.get(columnName).toString()));
			}
			
			 table.put(put);
			saveResult = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still closes the table before this return takes effect.
			return false;
		} finally {
			try {
				if (table != null) {
					table.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saveResult;
	
	}

	/**
	 * A row with any cell under the key counts as present. Because exceptions are swallowed, an
	 * unreachable table and a missing row both return false.
	 */
	public boolean checkIfConnectionExisted(String tenantName, String userName, String orgId) {
		boolean connectionExisted = false;
		Table table = null;
		String iotConnectionName = TableNameConfig.getIotConnection(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(
					TableName.valueOf(iotConnectionName));
			Result getResult = table.get(new Get(Bytes.toBytes(userName + "_" + orgId)));
			if (!getResult.isEmpty())
				connectionExisted = true;
		} catch (Exception e) {
			// a failed lookup is treated as a missing connection
		} finally {
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return connectionExisted;
	}

	/**
	 * Reads one row and copies each non-empty column under its IotConnectionObj key; absent or
	 * empty columns are omitted, so a missing row returns an empty object. expandFlg decides
	 * whether DEVICE_INFO comes back as the stored JSON string or as a parsed and resolved array.
	 */
	public JSONObject getIoTConnectionByRowKey(String tenantName, String rowKey, boolean expandFlg) {

		JSONObject connectionJsonObject = new JSONObject();
		Table table = null;
		String iotConnectionName = TableNameConfig.getIotConnection(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(iotConnectionName));
			Result res = table.get(new Get(Bytes.toBytes(rowKey)));
			if (!res.isEmpty()) {

				byte[] clientIdBytes = null;
				String clientIdStr = "";
				byte[] orgIdBytes = null;
				String orgIdStr = "";
				byte[] apiKeyBytes = null;
				String apiKeyStr = "";
				byte[] authTokenBytes = null;
				String authTokenStr = "";
				byte[] deviceInfoBytes = null;
				String deviceInfoStr = "";
				byte[] fileIntervalBytes = null;
				String fileIntervalStr = "";
				byte[] disconDateBytes = null;
				String disconDateStr = "";
				byte[] connectStatusBytes = null;
				String connectStatusStr = "";
				
				connectStatusBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.CONNECTED_STATUS));
				if (connectStatusBytes != null) {
					connectStatusStr = new String(connectStatusBytes, "UTF-8");
				}

				orgIdBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.ORG_ID));
				if (orgIdBytes != null) {
					orgIdStr = new String(orgIdBytes, "UTF-8");
				}

				clientIdBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.CLIENT_ID));
				if (clientIdBytes != null) {
					clientIdStr = new String(clientIdBytes, "UTF-8");
				}

				apiKeyBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.API_KEY));
				if (apiKeyBytes != null) {
					apiKeyStr = new String(apiKeyBytes, "UTF-8");
				}

				authTokenBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.AUTHENTICATION_TOKEN));
				if (authTokenBytes != null) {
					authTokenStr = new String(authTokenBytes, "UTF-8");
				}

				deviceInfoBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.DEVICE_INFO));
				if (deviceInfoBytes != null) {
					deviceInfoStr = new String(deviceInfoBytes, "UTF-8");
				}

				fileIntervalBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.PARSER_INTERVAL));
				if (fileIntervalBytes != null) {
					fileIntervalStr = new String(fileIntervalBytes, "UTF-8");
				}

				disconDateBytes = res.getValue(Bytes.toBytes(IotConnectionObj.CONNECTION_INFO),
						Bytes.toBytes(IotConnectionObj.DISCONNECT_DATE));
				if (disconDateBytes != null) {
					disconDateStr = new String(disconDateBytes, "UTF-8");
				}
                
				if (!clientIdStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.CLIENT_ID, clientIdStr);
				}

				if (!orgIdStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.ORG_ID, orgIdStr);
				}

				if (!apiKeyStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.API_KEY, apiKeyStr);
				}

				if (!authTokenStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.AUTHENTICATION_TOKEN,
							authTokenStr);
				}
				
				if (!deviceInfoStr.isEmpty()) {
					if (expandFlg) {						
						JSONArray devicesJsonArray = JSONArray.parse(deviceInfoStr);
						JSONArray deviceInfoJson = new JSONArray();
						for (Object deviceInfoByType : devicesJsonArray) {
							JSONObject deviceObject = (JSONObject) deviceInfoByType;
							String deviceType = deviceObject.get(IotConnectionObj.DEVICE_TYPE).toString();
							JSONArray deviceIdJson = (JSONArray) deviceObject.get(IotConnectionObj.DEVICE_ID);
							//获取对应某个设备类型的所有设备号
							Properties props = new Properties();
							props.put("org", orgIdStr);
							props.put("API-Key", apiKeyStr);
							props.put("Authentication-Token", authTokenStr);
							
							APIClient apiClient = new APIClient(props);
							JsonObject allDevicesIdsJson = null;
							int numOfDeviceIds = 0;
							// For a wildcard, the entry's DEVICE_ID is replaced with the retrieved
							// ids; explicit lists stay as stored.
							if (deviceIdJson.size() == 1 && "+".equals(deviceIdJson.get(0).toString())) {
								try {
									allDevicesIdsJson = apiClient.retrieveDevices(deviceType);
								} catch (IoTFCReSTException e) {
									// A REST failure drops this device type from the expanded
									// output entirely.
									continue;
								}
								
								Set<Map.Entry<String, JsonElement>> deviceIdsEntrySet = allDevicesIdsJson.entrySet();
								JSONArray deviceIdJsonArray = new JSONArray();
								for (Iterator iterator = deviceIdsEntrySet.iterator(); iterator
										.hasNext();) {
									Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>) iterator.next();
									if (entry.getKey().equals("results")) {
										JsonElement resultsValueElement = entry.getValue();
										JsonArray resultJsonArray = resultsValueElement.getAsJsonArray();
										for (int k = 0; k < resultJsonArray.size(); k++) {
											String deviceId = resultJsonArray.get(k).getAsJsonObject()
													.get("deviceId").getAsString();
											deviceIdJsonArray.add(deviceId);
										}
										deviceObject.put(IotConnectionObj.DEVICE_ID, deviceIdJsonArray);
										numOfDeviceIds = resultJsonArray.size();
										break;
									}
								}
							} else {
								numOfDeviceIds = deviceIdJson.size();
							}
							
							// Entries with zero ids are dropped, such as an empty explicit list or
							// a wildcard lookup with no "results". Example: type A with ids [x, y]
							// and type B with [] returns only A, carrying numOfDeviceIds 2.
							if (numOfDeviceIds != 0) {
								deviceObject.put("numOfDeviceIds", numOfDeviceIds);
								deviceInfoJson.add(deviceObject);
							}
						
						}
						// DEVICE_INFO is therefore a JSONArray when expanded and a String
						// otherwise, so callers must handle both types.
						connectionJsonObject.put(IotConnectionObj.DEVICE_INFO, deviceInfoJson);
					} else {
						connectionJsonObject.put(IotConnectionObj.DEVICE_INFO, deviceInfoStr);
					}
				}

				if (!fileIntervalStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.PARSER_INTERVAL, fileIntervalStr);
				}

				if (!disconDateStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.DISCONNECT_DATE, disconDateStr);
				}

				if (!connectStatusStr.isEmpty()) {
					connectionJsonObject.put(IotConnectionObj.CONNECTED_STATUS, connectStatusStr);
				}
				
			}
		} catch (Exception e) {
			// On an exception partway through, fields already put are returned; a device entry
			// lacking DEVICE_ID, for example, leaves out DEVICE_INFO and every field set after it.
			e.printStackTrace();
		} finally {
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return connectionJsonObject;

	}
}
