/*
 * Reads and updates a per-tenant HBase table of received IoT data files, using the shared "pq"
 * connection and the table name resolved for the tenant. Listing scans the config_info family, can
 * keep only rows whose part_parsed or is_parsed column equals "0", and turns each row into a JSON
 * string. The two put methods write those same columns as string bytes, so a row set to "0"
 * matches a later listing and any other value drops it; delete removes the whole row. Each method
 * opens and closes its own Table and logs caught exceptions before returning null or false.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.simple.JSONObject;

public class IotReceiveDataDao {
	/**
	 * Only column family read by the scan and written by the put methods.
	 */
	private static final String IOT_CF = "config_info";
	/**
	 * Key for the row key in each output JSON object; it is not an HBase column.
	 */
	private static final String IOT_ROWKEY = "rowKey";
	private static final String ORG_ID = "org_id";
	private static final String DEVICE_TYPE = "device_type";
	private static final String CYCLE_START_TIME = "cycle_start_time";
	private static final String PRODUCE_TIME = "produce_time";
	
	/**
	 * Lists the received IoT data files, filtered on "part_parsed" and/or "is_parsed".
	 * @param tenant
	 * @param newFileFlag only rows with part_parsed=0
	 * @param fullFileFlag only rows with is_parsed=0
	 * @param orgIdFilter org_id to match together with fullFileFlag, or null
	 * @return the files as JSON strings, or null on error
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public JSONArray getIotReceiveDataFiles(String tenant, boolean newFileFlag, boolean fullFileFlag, String orgIdFilter) {
		JSONArray fileInfoList = new JSONArray();
		
		ResultScanner scanner = null;
		Scan scan = null;
		Table iotRecieveTbl = null;
		try {
		    String iotRecieveTblName = TableNameConfig.getIotReceiveData(tenant);
			iotRecieveTbl = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(iotRecieveTblName));
			scan = new Scan();
			// Fetches up to 500 rows per round trip, and keeps this full scan from filling the
			// region server block cache.
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			// A FilterList built without an operator uses MUST_PASS_ALL, so added filters are
			// ANDed. For example, both flags true with orgIdFilter "A" keeps only rows where
			// part_parsed="0", is_parsed="0" and org_id="A". With both flags false the list is
			// empty and every row passes.
			FilterList filterList = new FilterList();
			// The literal "0" is compared byte for byte, matching what putPartParseStatus stores
			// for the string "0". By default SingleColumnValueFilter also lets through rows that
			// lack the column.
			if (newFileFlag) {
				//part_parsed=0
				Filter filter = new SingleColumnValueFilter(Bytes.toBytes("config_info"), Bytes.toBytes("part_parsed"), CompareFilter.CompareOp.EQUAL,
						Bytes.toBytes("0"));
				filterList.addFilter(filter);
			} 
			if (fullFileFlag) {
				//is_parsed=0, and org_id=orgIdFilter when given
				Filter filter = new SingleColumnValueFilter(Bytes.toBytes("config_info"), Bytes.toBytes("is_parsed"), CompareFilter.CompareOp.EQUAL,
						Bytes.toBytes("0"));
				filterList.addFilter(filter);
				// orgIdFilter is applied only when fullFileFlag is set; it is ignored otherwise.
				if (orgIdFilter!=null) {
					Filter filter2 = new SingleColumnValueFilter(Bytes.toBytes("config_info"), Bytes.toBytes("org_id"), CompareFilter.CompareOp.EQUAL,
							Bytes.toBytes(orgIdFilter));					
					filterList.addFilter(filter2);
				}
			}
			scan.setFilter(filterList);
			// Limits the returned cells to config_info, so the getValue calls below find nothing
			// outside that family.
			scan.addFamily(Bytes.toBytes(IOT_CF));
			scanner = iotRecieveTbl.getScanner(scan);
			
			// Loop through the result
			for (Result res : scanner) {
				Map<String, String> mapObj = new HashMap<String, String>();				
				// The row key is decoded as UTF-8, the same encoding Bytes.toBytes uses for the
				// keys written by the delete and put methods.
				String rowkey = new String(res.getRow(), "UTF-8");//get rowkey

				byte[] orgIdBytes = null;
				byte[] deviceTypeBytes = null;
				byte[] cycleStartBytes = null;
				byte[] produceTimeBytes = null;
				
				String orgId = "";
				String deviceType = "";
				String cycleStart = "";
				String produceTime = "";

				// getValue returns null when a row lacks the column, and the null checks below
				// then leave that key out of the JSON object.
				orgIdBytes = res.getValue(Bytes.toBytes(IOT_CF), Bytes.toBytes(ORG_ID));
				deviceTypeBytes = res.getValue(Bytes.toBytes(IOT_CF), Bytes.toBytes(DEVICE_TYPE));				
				cycleStartBytes = res.getValue(Bytes.toBytes(IOT_CF), Bytes.toBytes(CYCLE_START_TIME));
                produceTimeBytes = res.getValue(Bytes.toBytes(IOT_CF), Bytes.toBytes(PRODUCE_TIME));
				
                // Added for every row, so each scanned row yields one JSON string even when the
                // four columns are all absent.
                mapObj.put(IOT_ROWKEY, rowkey);
				
                if (orgIdBytes != null) {
					orgId = new String(orgIdBytes, "UTF-8");
					mapObj.put(ORG_ID, orgId);
				}
				if (deviceTypeBytes != null) {
					deviceType = new String(deviceTypeBytes, "UTF-8");
					mapObj.put(DEVICE_TYPE, deviceType);
				}							
				if (cycleStartBytes != null) {
					cycleStart = new String(cycleStartBytes, "UTF-8");
					mapObj.put(CYCLE_START_TIME, cycleStart);
				}
	            if (produceTimeBytes != null) {
	                produceTime = new String(produceTimeBytes, "UTF-8");
	                mapObj.put(PRODUCE_TIME, produceTime);
	            }
						
				if (!mapObj.isEmpty()) {
					fileInfoList.add(JSONObject.toJSONString(mapObj));
				}									
			}
			
			if(scanner!=null){
				scanner.close();
			}
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return null;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			if (iotRecieveTbl != null) {
				try {
					iotRecieveTbl.close();
				} catch (IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					// A return in finally overrides the normal return, so a failure to close the
					// table makes the whole call return null even after a successful scan.
					return null;
				}
			}
		}
		return fileInfoList;
	}
	
	
	/**
	 * Removes the entire row (every column and version) for the given row key in the tenant's
	 * table. Returns false if the lookup, the delete or the close fails.
	 */
	public boolean deleteIotReceiveData(String tenant, String rowkey){
		Table iotRecieveTbl = null;
		try {
		    String iotRecieveTblName = TableNameConfig.getIotReceiveData(tenant);
			iotRecieveTbl = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(iotRecieveTblName));
			// A Delete built from only a row key targets all cells of that row.
			Delete delete = new Delete(Bytes.toBytes(rowkey));
			iotRecieveTbl.delete(delete);
			iotRecieveTbl.close();
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally{
			if (iotRecieveTbl != null) {
				try {
					iotRecieveTbl.close();
				} catch (IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					// Returning false here overrides a successful delete when the table cannot be
					// closed.
					return false;
				}
			}
		}
		return true;
	}
	
	
    /**
     * Sets is_parsed to value for one row. Storing "0" makes the row match the fullFileFlag filter
     * of getIotReceiveDataFiles. Only IOException is caught.
     */
    public boolean putIsParseStatus(String tenantName, String rowKey, String value) {
        Table table = null;
        try {
            String tableNameStr = TableNameConfig.getIotReceiveData(tenantName);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));

            Put put = new Put(Bytes.toBytes(rowKey));           
            // Stored as UTF-8 string bytes, not as a number, so the listing's equality filter only
            // matches the exact string "0".
            put.addColumn(Bytes.toBytes(IOT_CF), Bytes.toBytes("is_parsed"), Bytes.toBytes(value));
            table.put(put);
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return false;
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                // A failed close is only logged, so the method still returns true once the put has
                // succeeded.
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return true;
    }


    /**
     * Sets part_parsed to value for one row, the column checked by the newFileFlag filter in the
     * listing. It handles errors like putIsParseStatus.
     */
    public boolean putPartParseStatus(String tenantName, String rowKey, String value) {
        Table table = null;
        try {
            String tableNameStr = TableNameConfig.getIotReceiveData(tenantName);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));

            Put put = new Put(Bytes.toBytes(rowKey));           
            // Written in the same string form as the literal "0" the listing compares against.
            put.addColumn(Bytes.toBytes(IOT_CF), Bytes.toBytes("part_parsed"), Bytes.toBytes(value));
            table.put(put);
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return false;
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return true;
    }
}
