/*
 * Stores and reads per-user analysis schedule settings in an HBase table chosen per tenant, one
 * row per analysed object. Row keys take the form userName_p|a_objectName[,dimValue[##dimName]],
 * with "p" used only when objectType is "parametric". The setters write individual columns of the
 * config_info family with a Put, so calls merge into the same row in any order, while the removers
 * delete whole rows. The readers scan the table and split row keys back into user, type, object
 * and dimension parts, to list intervals, to find rows for a batch delete, or to build JSON job
 * inputs for rows whose interval divides a given second count. Each method opens and closes its
 * own Table on the shared "pq" connection, logs failures through ProcessJobReturnMsg and returns
 * false, an empty value or null instead of throwing.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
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
 * Holds no state; every method resolves the tenant's table name and obtains a Table itself, so
 * instances can be shared or created freely.
 */
public class AnaSchedulerDao 
{	
	/**
	 * Upserts the interval and time zone for one object, along with its object type; other columns
	 * already in the row, such as last run data, are kept because a Put only overwrites the named
	 * cells.
	 */
	public boolean setAnalysisInterval(String tenantName, String userName, String objectName, String objectType, String dimName, String dimValue, Long interval,String timeZone)
	{
		Table table = null;
		try 
		{			
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			// Example: user "u1", type "parametric", object "temp", dimValue "L1", dimName "line"
			// gives "u1_p_temp,L1##line"; with an empty dimValue the dimName is dropped too,
			// giving "u1_p_temp". A null objectType, dimValue or dimName throws
			// NullPointerException, which the IOException catch does not handle.
			String rowkey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			Put put = new Put(Bytes.toBytes(rowkey));
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("object_type"), Bytes.toBytes(objectType));
			// Stored as decimal text because getAllAnalysis reads it back with Long.parseLong.
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"), Bytes.toBytes(String.valueOf(interval)));
			// Read by getAllAnalysis; rows lacking this cell fall back there to the server's own
			// UTC offset.
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("timezone"), Bytes.toBytes(timeZone));
			table.put(put);
			return true;
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/**
	 * Writes only last_ana_parameter, which getAllAnalysis parses as a JSON object, so lastPara
	 * must be JSON object text or that row's job input will fail to build.
	 */
	public boolean setAnalysisLastPara(String tenantName, String userName, String objectName, String objectType, String dimName, String dimValue, String lastPara)
	{
		Table table = null;
		try 
		{			
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			String rowkey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			Put put = new Put(Bytes.toBytes(rowkey));
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_parameter"), Bytes.toBytes(lastPara));
			table.put(put);
			return true;
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/**
	 * Writes object_type together with last_ana_file; getAllAnalysis parses last_ana_file as a
	 * JSON array, so lastFiles must be JSON array text.
	 */
	public boolean setAnalysisLastFiles(String tenantName, String userName, String objectName, String objectType, String dimName, String dimValue, String lastFiles)
	{
		Table table = null;
		try 
		{			
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			String rowkey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			Put put = new Put(Bytes.toBytes(rowkey));
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("object_type"), Bytes.toBytes(objectType));
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_file"), Bytes.toBytes(lastFiles));
			table.put(put);
			return true;
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/**
	 * The stored status is passed through as last_ana_status by getAllAnalysis, unless the last
	 * run time is old enough for it to be replaced with "4".
	 */
	public boolean setAnalysisLastStatus(String tenantName, String userName, String objectName, String objectType, String dimName, String dimValue, String lastStatus)
	{
		Table table = null;
		try 
		{			
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			String rowkey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			Put put = new Put(Bytes.toBytes(rowkey));
			put.addColumn(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_status"), Bytes.toBytes(lastStatus));
			table.put(put);
			return true;
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/**
	 * Deletes the entire row, including last run data, for the key built exactly as in the
	 * setters; deleting a key that does not exist still returns true.
	 */
	public boolean removeAnalysisInterval(String tenantName, String userName, String objectName,String objectType, String dimName, String dimValue){
		Connection hcon = null;
		Table table = null;
		try 
		{
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			String rowkey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			Delete delete = new Delete(Bytes.toBytes(rowkey));
			table.delete(delete);
			table.close();
			return true;	
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/**
	 * Deletes rows for sets of object strings of the form "objectName[,dimValue]", looked up
	 * through the stored object_type column rather than by building keys. With both sets null or
	 * empty it returns true without reading anything; entries with no matching row are skipped
	 * silently.
	 */
	public boolean removeAnalysisIntervalBatch(String tenantName, String userName, Set<String> variableSet, Set<String> attributeSet){
		Table table = null;
		try 
		{
			String tableNameStr = TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			table = hcon.getTable(TableName.valueOf(tableNameStr));
			boolean variableFlag=false;
			boolean attributeFlag=false;
			if(variableSet!=null&&!variableSet.isEmpty()) variableFlag=true;			
			if(attributeSet!=null&&!attributeSet.isEmpty()) attributeFlag=true;				
			if(variableFlag||attributeFlag){
				// A null map means the lookup scan failed, which is reported as false so callers
				// can distinguish it from "nothing matched".
				Map<String, String> anaRowkeyMap = getAnalysisIntervalRowkeyMap(tenantName, userName);
				if(anaRowkeyMap == null) return false;
				List<Delete> listOfBatchDelete = new ArrayList<Delete>();
				if(variableFlag){
					for(String variableDimValue:variableSet){
						String rowkey="";
						// Example: variable entry "temp,L1" is looked up as "parametric,temp,L1",
						// matching a stored row whose key is "u1_p_temp,L1##line" and whose
						// object_type cell is "parametric".
						if(anaRowkeyMap.containsKey("parametric,"+variableDimValue)){
							rowkey = anaRowkeyMap.get("parametric,"+variableDimValue);
							Delete d = new Delete(Bytes.toBytes(rowkey));
							listOfBatchDelete.add(d);
						}
					}
				}
				if(attributeFlag){
					for(String attributeDimValue:attributeSet){
						String rowkey="";
						if(anaRowkeyMap.containsKey("attribute,"+attributeDimValue)){
							rowkey = anaRowkeyMap.get("attribute,"+attributeDimValue);
							Delete d = new Delete(Bytes.toBytes(rowkey));
							listOfBatchDelete.add(d);
						}
					}					
				}
				// All deletes go out in a single batch call, and only when at least one row key
				// was found.
				if(!listOfBatchDelete.isEmpty()){
					table.delete(listOfBatchDelete);
				}
			}
			table.close();
			return true;	
		} catch (IOException e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return false;
		} finally {

			try {
				if(table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);			
			}
		}
	}
	
	/*
	 * Maps "objectType,objectName[,dimValue]" (plus "##dimName" when dimNameFlag is set,
	 * prefixed by the user id when no user name is given) to the execution interval.
	 */
	public Map<String,String> getAnalysisIntervalList(String tenantName, String userName, boolean dimNameFlag){		
		// Partial results collected before an exception are returned rather than discarded, so an
		// empty or short map does not prove the table has no more rows.
		Map<String,String> result = new HashMap<String, String>();
		ResultScanner scanner = null;
		Scan scan = null;
		Table anaSchdTable = null;
		try
		{
			String anaSchdTableName=  TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			anaSchdTable = hcon.getTable(TableName.valueOf(anaSchdTableName));
			scan = new Scan();			
			// Fetches up to 500 rows per round trip, and disables block caching so a full-table
			// scan does not evict hot data.
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			if(userName != ""){
				// Pattern.quote makes characters in the user name match literally, and the
				// trailing "_" keeps user "bob" from matching keys of user "bobby".
				Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^"+Pattern.quote(userName)+"_"+".*"));
				scan.setFilter(filter);
			}				
			scan.addFamily(Bytes.toBytes("config_info"));
			scanner = anaSchdTable.getScanner(scan);
			for(Result res: scanner)
			{
				String rowkey=new String(res.getRow(), "UTF-8");
				// Example: row key "u1_p_temp,L1##line" gives userId "u1"; the substring skips
				// "u1", "p" and both underscores (2+1+2 = 5 characters) leaving "temp,L1##line",
				// whose part before "##" is "temp,L1".
				String userId=rowkey.split("_")[0];
				String  objStr = rowkey.substring(userId.length()+rowkey.split("_")[1].length()+2);		
				String [] objInfo= objStr.split("##");
				String objDimValue=objInfo[0];
				byte[] objectTypeBytes = null;
				byte[] exeIntervalBytes = null;
				String objectType = "";
				String exeInterval = "";
				objectTypeBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("object_type"));
				exeIntervalBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"));
				if(objectTypeBytes!=null)
					objectType = new String(objectTypeBytes, "UTF-8");
				if(exeIntervalBytes!=null)
					exeInterval = new String(exeIntervalBytes, "UTF-8");
					// Rows with no exe_interval cell, such as rows created only by the
					// last-parameter or last-status setters, are left out of the map.
					if(!exeInterval.equals(""))
					{
					// With no user filter, keys gain the owner's id, e.g. "u1,parametric,temp,L1",
					// so entries from different users cannot collide.
					if(userName.equals(""))
						objectType=userId+","+objectType;
					if(dimNameFlag){
						result.put(objectType+","+objStr, exeInterval);
					}else{
						result.put(objectType+","+objDimValue, exeInterval);
					}
				}
			}
			if(scanner!=null){
				scanner.close();
			}
			return result;
		}
		catch(Exception e)
		{
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return result;
		}	
		finally{
			if(scanner!=null){
				scanner.close();
			}
			
			if(anaSchdTable !=null) {	
				try {						
					anaSchdTable.close();
				} catch(IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					return result;
				}
			}
		}
	}
	
	/**
	 * Returns the job inputs of rows due at the given second count, grouped under
	 * "userId_typeCode" such as "u1_p". A non-numeric seconds value throws inside the try and
	 * yields an empty map.
	 */
	public Map<String,JSONArray> getAllAnalysis(String tenantName, String seconds){		
		Map<String,JSONArray> result = new HashMap<String,JSONArray>();
		ResultScanner scanner = null;
		Scan scan = null;
		Table anaSchdTable = null;
		try {
			String anaSchdTableName=  TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			anaSchdTable = hcon.getTable(TableName.valueOf(anaSchdTableName));
			scan = new Scan();
			scan.setCaching(10);
			scan.setCacheBlocks(false);
			scan.addFamily(Bytes.toBytes("config_info"));
			scanner = anaSchdTable.getScanner(scan);
			Long sec = Long.parseLong(seconds);
			for(Result res: scanner){
				String rowkey=new String(res.getRow(), "UTF-8");			
				String userId = rowkey.split("_")[0];
				String objType = rowkey.split("_")[1];
				// For "u1_p_temp,L1##line": objStr is "temp,L1##line", dimName "line", vaName
				// "temp" and dimValue "L1"; with no comma dimValue is "", and "temp,L1,L2" gives
				// dimValue "L1,L2".
				String objStr = rowkey.substring(userId.length()+objType.length()+2);
				String[] objInfo= objStr.split("##");
				String objDimValue=objInfo[0];
				String dimName = (objInfo.length>1)?objInfo[1]:"";
				String vaName = objDimValue.split(",")[0];
				String dimValue = (objDimValue.length()==vaName.length())?"":objDimValue.substring(vaName.length()+1);			
				
				byte[] exeIntervalBytes = null;
				byte[] lastAnaFileBytes = null;
				byte[] lastAnaParaBytes = null;
				byte[] lastAnaStatusBytes = null;
				byte[] lastAnaRunTimeBytes = null;
				byte[] timeZoneBytes = null;
				
				String exeInterval = "";
				String lastAnaFile = "";
				String lastAnaPara = "";
				String lastAnaStatus = "";
				String lastAnaRunTime = "";
				String timeZone= "";
				
				exeIntervalBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"));
				lastAnaFileBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_file"));
				lastAnaParaBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_parameter"));
				lastAnaStatusBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_status"));
				lastAnaRunTimeBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("last_ana_time"));
				timeZoneBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("timezone"));	
				// A row without exe_interval keeps interval 0 and is never selected; a non-numeric
				// one throws, ending the whole scan and returning only the groups built so far.
				Long interval = new Long(0);
				if(exeIntervalBytes!=null){
					exeInterval = new String(exeIntervalBytes, "UTF-8");
					interval = Long.parseLong(exeInterval);
				}				
				if(timeZoneBytes!=null){
					timeZone=new String(timeZoneBytes,  "UTF-8");
				}
				else{
					Date newDate = new Date();
					// getTimezoneOffset gives minutes to add to local time to reach UTC, so
					// multiplying by 60 yields seconds: a server at UTC+8 produces "-28800".
					timeZone = String.valueOf(newDate.getTimezoneOffset()*60);
				}
				if(lastAnaFileBytes!=null)
					lastAnaFile = new String(lastAnaFileBytes, "UTF-8");
				if(lastAnaParaBytes!=null)
					lastAnaPara = new String(lastAnaParaBytes, "UTF-8");
				if(lastAnaStatusBytes!=null)
					lastAnaStatus = new String(lastAnaStatusBytes, "UTF-8");
				if(lastAnaRunTimeBytes!=null)
					lastAnaRunTime = new String(lastAnaRunTimeBytes, "UTF-8");	
				// A row is due when its interval divides sec evenly: sec 7200 with interval 3600
				// gives 7200-2*3600 = 0 and is selected, while interval 5400 gives 7200-1*5400 =
				// 1800 and is skipped.
				if(interval>0&&(sec-(int)(sec/interval)*interval==0)){
					String key = userId+"_"+objType;
					if(!result.containsKey(key)){
						JSONArray resArray = new JSONArray();					
						result.put(key,resArray);
					}
					JSONArray resArray=result.get(key);
					JSONObject jobInputJsonObject = new JSONObject();
					if(objType.equalsIgnoreCase("p"))
					{
						jobInputJsonObject.put("variablename", vaName);						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Parametric run times carry a full timestamp; one older than 86,300,000
						// ms (about 23 h 58 min) replaces the stored status with "4". A time that
						// does not parse throws and ends the scan.
						if(!lastAnaRunTime.isEmpty()&&System.currentTimeMillis()-sdf.parse(lastAnaRunTime).getTime()>86300000L) lastAnaStatus="4";
					}
					else
					{
						jobInputJsonObject.put("attributename", vaName);						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						// Attribute run times are date-only, so they are measured from midnight of
						// that date against a 172,800,000 ms (48 hour) limit before the status
						// becomes "4".
						if(!lastAnaRunTime.isEmpty()&&System.currentTimeMillis()-sdf.parse(lastAnaRunTime).getTime()>172800000L) lastAnaStatus="4";
					}
					// The dimension value list is added only alongside a dimension name, so a row
					// whose key has a dimValue but no "##dimName" sends neither.
					if(dimName != ""){
						jobInputJsonObject.put("dimensionlist", dimName);
						if(dimValue != "") jobInputJsonObject.put("dimensionvallist", dimValue);
					}
					if(!lastAnaFile.isEmpty()){
						// Stored file lists must be JSON array text; a parse failure is caught by
						// the outer handler and stops the scan.
						JSONArray lastAnaFileJA = JSONArray.parse(lastAnaFile);
						jobInputJsonObject.put("eventfilelist", lastAnaFileJA);
					}
					if(!lastAnaPara.isEmpty()){
						JSONObject lastAnaParaJO = JSONObject.parse(lastAnaPara);
						jobInputJsonObject.put("parameters", lastAnaParaJO);
					}
					if(!lastAnaStatus.isEmpty()){
						jobInputJsonObject.put("last_ana_status", lastAnaStatus);
					}
					if(!lastAnaRunTime.isEmpty()){
						jobInputJsonObject.put("lastruntime", lastAnaRunTime);
					}
					// The time zone is always present, either the stored value or the
					// server-offset fallback computed above.
					jobInputJsonObject.put("timezone", timeZone);
					resArray.add(jobInputJsonObject);
				}
			}
			if(scanner!=null){
				scanner.close();
			}
			return result;
		}
		catch(Exception e){
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return result;
		}	
		finally{
			if(scanner!=null){
				scanner.close();
			}
			
			if(anaSchdTable !=null) {	
				try {						
					anaSchdTable.close();
				} catch(IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					return result;
				}
			}
		}
	}
	
	/**
	 * Maps "objectType,objectName[,dimValue]" to the full row key for one user, dropping any
	 * "##dimName", for use by removeAnalysisIntervalBatch. Unlike getAnalysisIntervalList it
	 * always filters by user and keeps rows with no interval. Returns null on failure so the
	 * caller can tell an error from an empty result.
	 */
	private Map<String,String> getAnalysisIntervalRowkeyMap(String tenantName, String userName){		
		Map<String,String> result = new HashMap<String, String>();
		ResultScanner scanner = null;
		Scan scan = null;
		Table anaSchdTable = null;
		try
		{
			String anaSchdTableName=  TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			anaSchdTable = hcon.getTable(TableName.valueOf(anaSchdTableName));
			scan = new Scan();			
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^"+Pattern.quote(userName)+"_"+".*"));
			scan.setFilter(filter);				
			scan.addFamily(Bytes.toBytes("config_info"));
			scanner = anaSchdTable.getScanner(scan);
			for(Result res: scanner)
			{
				String rowkey=new String(res.getRow(), "UTF-8");
				// Strips the user and type segments by their lengths plus two underscores, then
				// drops everything from the first "##", leaving "objectName[,dimValue]".
				String [] objInfo= rowkey.substring(rowkey.split("_")[0].length()+rowkey.split("_")[1].length()+2).split("##");
				String objDimValue=objInfo[0];
				byte[] objectTypeBytes = null;
				String objectType = "";
				objectTypeBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("object_type"));
				if(objectTypeBytes!=null)
					objectType = new String(objectTypeBytes, "UTF-8");
				// When one object and dimValue exist under several dimension names, the first row
				// in scan (row key) order wins and later ones are only logged, so a batch delete
				// removes just that first row.
				if(result.containsKey(objectType+","+objDimValue)){
					ProcessJobReturnMsg.systemPrintLogMsg("Same dim value has more than one record! objectType:"+objectType+" objectname and dimension value:"+objDimValue+" rowkey1:"+result.get(objectType+","+objDimValue)+" rowkey new:"+rowkey);					
				}else{
					result.put(objectType+","+objDimValue, rowkey);
				}
			}
			if(scanner!=null){
				scanner.close();
			}
			return result;
		}
		catch(Exception e){
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return null;
		}	
		finally{
			if(scanner!=null){
				scanner.close();
			}
			
			if(anaSchdTable !=null) {	
				try {						
					anaSchdTable.close();
				} catch(IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					return null;
				}
			}
		}
	}
	
	/**
	 * Returns the stored interval as text, or "" when the row, the cell or the lookup is missing
	 * or fails. Null dimName or dimValue is treated as "", unlike in the setters.
	 */
	public String getAnalysisIntervalByRowKey(String tenantName, String userName, String objectName, String objectType, String dimName, String dimValue){
		Table anaSchdTable = null;
		String exeInterval = "";
		ResultScanner scanner = null;
		Scan scan = null;
		try {
			String anaSchdTableName=  TableNameConfig.getAnalysisScheduler(tenantName);			
			Connection hcon = HbaseConnection.getHbaseConnection("pq");
			anaSchdTable = hcon.getTable(TableName.valueOf(anaSchdTableName));			
			dimName = (dimName==null)?"":dimName;
			dimValue = (dimValue==null)?"":dimValue;
			String rowKey=userName+"_"+(objectType.equals("parametric")?"p":"a")+"_"+objectName+(dimValue.equals("")?"":","+dimValue+(dimName.equals("")?"":"##"+dimName));
			// With a dimValue but no dimName the exact key lacks any "##dimName" suffix, so any
			// row extending it with "##" is searched first: "u1_p_temp,L1" matches
			// "u1_p_temp,L1##line".
			if(dimName.equals("")&&!dimValue.equals("")){
				scan = new Scan();
				scan.setCacheBlocks(false);
				// The scan has no start or stop row, so the regex is checked against every row of
				// the table, and the first match in row key order is taken.
				Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^"+Pattern.quote(rowKey)+"##.*"));
				scan.setFilter(filter);
				scan.addFamily(Bytes.toBytes("config_info"));
				scanner = anaSchdTable.getScanner(scan);
				Iterator resultIterator = scanner.iterator();
				if(resultIterator.hasNext()){
					Result res = (Result) resultIterator.next();
					byte[] exeIntervalBytes = null;	
					exeIntervalBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"));		
					if(exeIntervalBytes!=null)
						exeInterval = new String(exeIntervalBytes, "UTF-8");
					// Returns as soon as a prefixed row is found, even if it has no interval cell,
					// without trying the exact key.
					return exeInterval;
				}
			}
			// Reached when a dimName was given, no dimValue was given, or no prefixed row matched;
			// looks up the exact key built above.
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result res = anaSchdTable.get(get);
			if(!res.isEmpty())
			{
				byte[] exeIntervalBytes = null;
				exeIntervalBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"));
				if(exeIntervalBytes!=null)
					exeInterval = new String(exeIntervalBytes, "UTF-8");
			}
			return exeInterval;
		}
		catch(Exception e)
		{
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			return "";
		}
		finally{
			if(scanner!=null){
				scanner.close();
			}
			if(anaSchdTable !=null) {	
				try {
					anaSchdTable.close();
				} catch(IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					return "";
				}
			}
		}
	}

}
