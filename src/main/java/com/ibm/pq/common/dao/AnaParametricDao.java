/*
 * Reads parametric analysis data from two HBase tables whose names come from TableNameConfig for
 * the given tenant, using the "pq" connection: a profile table (column family profile_pq) and a
 * KPI table (column family kpi_pq). Each method opens its own Table handle, runs a Get or a
 * filtered Scan, decodes cells as UTF-8 strings, turns them into JSON values or strings, and
 * closes the table in a finally block. The methods share no state and can be called in any order.
 * Two return their result, and two add arrays to a JSONObject the caller supplies; the latter two
 * turn an IOException into DaoExceptioin, while the others log it and return what they have.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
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
 * Holds no fields. Every method gets and releases its own table handle, so nothing carries over
 * between calls.
 */
@SuppressWarnings({"resource", "deprecation", "unused"})
public class AnaParametricDao {
	
	// Returns the runtimes of the profile rows for userName and variableName whose keys sort
	// before the key for runTime, plus runTime itself, as one sorted list of strings.
	public List <String> getHistoryRuntimeList(String tenantName, String userName,
										String variableName, String runTime) throws IOException {
		String variableConfigName = TableNameConfig.getAnaParametricProfile(tenantName);
		List <String> retArray = new ArrayList<String>();
		// runTime is seeded first because the stop row set below is exclusive. The row for runTime
		// itself is never scanned, but its runtime still appears in the result.
		retArray.add(runTime);
		Table table = null;
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(variableConfigName));
			Scan scan = new Scan();
			String rowKey = userName+"_"+variableName+"_";
			// Pattern.quote makes any regex characters in the user or variable name match
			// literally. The trailing underscore stops variable "temp" from also matching keys of
			// variable "temp2".
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator("^"+Pattern.quote(rowKey)+".*"));
			scan.setFilter(filter);
			// There is no start row, so the scan runs from the table's first key up to, but not
			// including, this key, and the filter drops other users' and variables' rows. Example:
			// user "u1", variable "temp", runTime "R2" gives stop row "u1_temp_R2"; "u1_temp_R1"
			// is returned, while "u1_temp_R2" and "u1_temp_R3" are not.
			scan.setStopRow(Bytes.toBytes(rowKey+runTime));
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			// Only the runtime cell is fetched, which keeps each returned row small.
			scan.addColumn(Bytes.toBytes("profile_pq"),Bytes.toBytes("runtime"));
			ResultScanner scanner = table.getScanner(scan);
			try {
			for (Result res : scanner) {
				byte[] runtimeBytes = null;
				String runtimeStr = null;
				runtimeBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("runtime"));
				runtimeStr = new String(runtimeBytes,"UTF-8");
				// Runtime cells that are empty are skipped rather than added as blank entries.
				if (runtimeStr != null && !runtimeStr.isEmpty())
					retArray.add(runtimeStr);
			}
			} finally {
			if (scanner != null){
				scanner.close();
			}
			}
			// This is a plain string sort, so numeric-looking runtimes order by character: "10"
			// comes before "9".
			Collections.sort(retArray);
		} catch (IOException e1) {
			// On an IOException the list built so far is returned, possibly unsorted. A failure
			// while closing the table in the finally block is not caught and leaves through the
			// declared IOException.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
		} finally {
			if (table != null){
				table.close();
			}
		}
		return retArray;
	}
	
	//get a single variable profile by its row key
	public JSONObject getVariableProfileByRowKey(String tenantName, String rowKey, boolean isTranslateColor) {
		// Stays empty when the row does not exist or the read fails, so callers get an empty
		// object rather than null.
		JSONObject profileInfo = new JSONObject();
		Table table = null;
		String tableNameStr = TableNameConfig.getAnaParametricProfile(tenantName);
		try {
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result res = table.get(get);
			// An empty Result means no row has this key, and the method returns {}.
			if (! res.isEmpty()){
				//variable input 
				byte[] targetBytes = null;
				byte[] sigmaBytes = null;
				byte[] acceptLevelBytes = null;
				byte[] unAcceptLevelBytes = null;
				byte[] typeOfControlBytes = null;
				byte[] falseAlarmRateBytes = null;
				byte[] numPointsBytes = null;
				byte[] runtimeBytes = null;
				byte[] thresholdUpperBytes = null;
				byte[] thresholdLowerBytes = null;
				byte[] rcBytes = null;
				byte[] forgivenessBytes = null;
				byte[] rcunBytes = null;
				byte[] severityBytes = null;
				
				//History Result
				byte[] colorVariableBytes = null;
				byte[] lastBadPointValueBytes = null;
				byte[] lastBadPointIndexBytes = null;
				
				
				//variable Input 
				String targetStr = "";
				String sigmaStr = "";
				String acceptLevelStr = "";
				String unAcceptLevelStr = "";
				String typeOfControlStr = "";
				String falseAlarmRateStr = "";
				String numPointsStr = "";
				String runtimeStr = "";
				String thresholdUpperStr = "";
				String thresholdLowerStr = "";
				String rcStr = "";
				String forgivenessStr = "";
				String rcunStr = "";
				String severityStr = "";
				
				//history Result
				String colorVariableStr = "";
				String lastBadPointValueStr = "";
				String lastBadPointIndexStr = "";
				//getting variable input 
				targetBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("target"));
				sigmaBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("sigma"));
				acceptLevelBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("accept_level"));
				unAcceptLevelBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("unaccept_level"));
				typeOfControlBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("type_of_control"));
				falseAlarmRateBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("false_alarm_rate"));
				numPointsBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("num_points"));
				runtimeBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("runtime"));
				thresholdUpperBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_upper"));
				thresholdLowerBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("threshold_lower"));
				rcBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc"));
				rcunBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun"));
				severityBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity"));
				lastBadPointValueBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptvalue"));
				lastBadPointIndexBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex"));
				forgivenessBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness"));
				
				//getting variable color 	
				colorVariableBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("variable_color"));
				if (targetBytes!= null){
					targetStr = new String(targetBytes,"UTF-8");
				}
				if (sigmaBytes != null){
					sigmaStr = new String(sigmaBytes,"UTF-8");
				}
				if (acceptLevelBytes != null ){
					acceptLevelStr = new String(acceptLevelBytes,"UTF-8");
				}
				if (unAcceptLevelBytes != null){
					unAcceptLevelStr = new String(unAcceptLevelBytes,"UTF-8");
				}
				if (typeOfControlBytes != null){
					typeOfControlStr = new String(typeOfControlBytes,"UTF-8");
				}
				if (falseAlarmRateBytes != null){
					falseAlarmRateStr = new String(falseAlarmRateBytes,"UTF-8");
				}
				if (numPointsBytes != null) {
					numPointsStr = new String(numPointsBytes,"UTF-8");
				}
				if (runtimeBytes != null) {
					runtimeStr = new String(runtimeBytes,"UTF-8");
				}
				if (thresholdUpperBytes != null){
					thresholdUpperStr = new String(thresholdUpperBytes,"UTF-8");
				}
				if (thresholdLowerBytes != null){
					thresholdLowerStr = new String(thresholdLowerBytes,"UTF-8");
				}
				if (forgivenessBytes != null){
					forgivenessStr = new String(forgivenessBytes, "UTF-8");
				}
				if (rcBytes != null){
					rcStr = new String(rcBytes,"UTF-8");
				}
				if (rcunBytes != null){
					rcunStr = new String(rcunBytes,"UTF-8");
				}
				if (severityBytes != null){
					severityStr = new String(severityBytes,"UTF-8");
				}
				if (lastBadPointValueBytes != null){
					lastBadPointValueStr = new String(lastBadPointValueBytes,"UTF-8");
				}
				if (lastBadPointIndexBytes != null){
					lastBadPointIndexStr = new String(lastBadPointIndexBytes,"UTF-8");
				}
				if (colorVariableBytes != null){
					colorVariableStr = new String(colorVariableBytes,"UTF-8");
				}
				// These six values and num_points are parsed without an empty check. If any of
				// these columns is missing or not numeric, the unchecked NumberFormatException
				// escapes this method, because only IOException is caught. Such rows must carry
				// all seven columns.
				profileInfo.put("target", Double.valueOf(targetStr));
				profileInfo.put("sigma", Double.valueOf(sigmaStr));
				profileInfo.put("accept_level", Double.valueOf(acceptLevelStr));
				profileInfo.put("unaccept_level",Double.valueOf(unAcceptLevelStr));
				profileInfo.put("type_of_control",Double.valueOf(typeOfControlStr));
				profileInfo.put("false_alarm_rate",Double.valueOf(falseAlarmRateStr));
				profileInfo.put("num_points", Integer.valueOf(numPointsStr));
				// runtime and variable_color are passed through as strings and are "" when the
				// cell is absent.
				profileInfo.put("runtime",runtimeStr);
				// From here on, optional numeric columns default to 0.0 when absent, and
				// lastbadptindex defaults to the integer 0, so these keys are present in every
				// non-empty result.
				profileInfo.put("threshold_upper", thresholdUpperStr.isEmpty() == true ? 0.0 : Double.valueOf(thresholdUpperStr));
				profileInfo.put("threshold_lower",thresholdLowerStr.isEmpty() == true ? 0.0 : Double.valueOf(thresholdLowerStr));
				profileInfo.put("severity",severityStr.isEmpty() == true ? 0.0 : Double.valueOf(severityStr));
				profileInfo.put("forgiveness",forgivenessStr.isEmpty() == true ? 0.0 : Double.valueOf(forgivenessStr));
				profileInfo.put("rcun", rcunStr.isEmpty() == true ? 0.0 : Double.valueOf(rcunStr));
				profileInfo.put("rc",rcStr.isEmpty() == true ? 0.0 : Double.valueOf(rcStr));
				profileInfo.put("lastbadptvalue",lastBadPointValueStr.isEmpty() == true ? 0.0 :Double.valueOf(lastBadPointValueStr));
				profileInfo.put("lastbadptindex",lastBadPointIndexStr.isEmpty() == true ? 0 :Integer.valueOf(lastBadPointIndexStr));				
				profileInfo.put("variable_color", colorVariableStr);
			}
		}catch (IOException e){
			// The read happens before any put, so after an IOException the returned object is
			// empty.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}finally {
			try {
				if (table != null){
					table.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		return profileInfo;
	}	
	
	// Scans the KPI rows under preRowKey and adds five parallel arrays to reportResultObj:
	// variable_val, variable_timestamp, scheme1_val, scheme2_val and violation_type.
	public void getVariableKpiInfo(String tenantName,String preRowKey, JSONObject reportResultObj)
			throws DaoExceptioin{
		
		Table table = null;
		String tableNameStr = TableNameConfig.getAnaParametricKpi(tenantName);
		try {
			JSONArray variableValueArray = new JSONArray();
			JSONArray variableTimestampArray = new JSONArray();
			JSONArray scheme1Array = new JSONArray();
			JSONArray scheme2Array = new JSONArray();
			JSONArray violationArray = new JSONArray();
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
			Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,new RegexStringComparator(preRowKey+"_"+".*"));
			Scan scan = new Scan();
			// The start row is inclusive and the stop row exclusive, so only one key slice is
			// read. Example: preRowKey "P" covers "P_000000000" up to but not including
			// "P_999999999"; "P_000000123" is read, while "P_999999999" and "P_A1" fall outside.
			scan.setStartRow(Bytes.toBytes(preRowKey+"_"+"000000000"));
			scan.setStopRow(Bytes.toBytes(preRowKey+"_"+"999999999"));
			scan.setFilter(filter);
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			ResultScanner scanner = table.getScanner(scan);
			try {
			// Rows arrive in ascending key order and each row adds exactly one element to every
			// array, so index i in all five arrays refers to the same row.
			for (Result res : scanner) {
				byte[] variableValueBytes = null;
				byte[] variableTimestampBytes = null;
				byte[] scheme1Bytes = null;
				byte[] scheme2Bytes = null;
				byte[] violationBytes = null;
				
				String variableValueStr = "";
				String variableTimestampStr = "";
				String scheme1Str = "";
				String scheme2Str = "";
				String violationStr = "";
				
				variableValueBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_val"));
				variableTimestampBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("variable_timestamp"));
				scheme1Bytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme1_val"));
				scheme2Bytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("scheme2_val"));
				violationBytes = res.getValue(Bytes.toBytes("kpi_pq"), Bytes.toBytes("violation_type"));
				
				if (variableValueBytes != null){
					variableValueStr = new String(variableValueBytes,"UTF-8");
				}
				if (variableTimestampBytes != null){
					variableTimestampStr = new String(variableTimestampBytes,"UTF-8");
				}
				if (scheme1Bytes != null){
					scheme1Str = new String(scheme1Bytes,"UTF-8");
				}
				if (scheme2Bytes != null){
					scheme2Str = new String(scheme2Bytes,"UTF-8");
				}
				if (violationBytes != null){
					violationStr = new String(violationBytes,"UTF-8");
				}
				
				// Missing numeric cells become 0.0 and missing string cells become "", which keeps
				// the arrays the same length. A non-numeric value throws NumberFormatException,
				// which is not caught here.
				variableValueArray.add(variableValueStr.isEmpty() == true ? 0.0 : Double.valueOf(variableValueStr));
				variableTimestampArray.add(variableTimestampStr);
				scheme1Array.add(scheme1Str.isEmpty() == true ? 0.0 : Double.valueOf(scheme1Str));
				scheme2Array.add(scheme2Str.isEmpty() == true ? 0.0 : Double.valueOf(scheme2Str));
				violationArray.add(violationStr);
				
			}
			// The arrays are attached only after the loop finishes. If the scan fails partway
			// through, reportResultObj receives none of these keys.
			reportResultObj.put("variable_val", variableValueArray);
			reportResultObj.put("variable_timestamp", variableTimestampArray);
			reportResultObj.put("scheme1_val", scheme1Array);
			reportResultObj.put("scheme2_val", scheme2Array);
			reportResultObj.put("violation_type", violationArray);
			
			} finally {
			if (scanner != null) {
				scanner.close();
			}
			}
		} catch (IOException e1) {
			// The cause is logged here and then replaced by a DaoExceptioin with a fixed message
			// that does not carry the original exception.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			throw new DaoExceptioin("Exceptioin happened during getting variable types");
		} finally {
			try {
				if (table != null)
					table.close();
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		
	}

	/**
	 * Get history Parametric profile from Hbase 
	 * @param tenantName
	 * @param preRowKey
	 * @throws DaoExceptioin 
	 */
	public void getHistoryVariableProfileInfo(String tenantName, String preRowKey,
		     JSONObject reportResultObj, boolean isTranslateColor) throws DaoExceptioin {
		// Adds a "history_result" array to reportResultObj, with one object holding runtime and
		// variable_color for each profile row that matches the filter below, in row key order.
		Table table = null;
		String tableNameStr = TableNameConfig.getAnaParametricProfile(tenantName);
			try {
				JSONArray historyResultArray = new JSONArray();
				table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
				// No start or stop row is set, so the whole table is scanned and only rows whose
				// key starts with preRowKey followed by "_20" are kept.
				Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
						new RegexStringComparator("^"+preRowKey+"_20"+".*"));
				Scan scan = new Scan();
				scan.setFilter(filter);
				scan.setCaching(500);
				scan.setCacheBlocks(false);
				ResultScanner scanner = table.getScanner(scan);
				try {
				for (Result res : scanner) {
					// Absent runtime or color cells are stored as "", so every element has both
					// keys.
					JSONObject resultObj = new JSONObject();
					byte[] runtimeBytes = null;
					byte[] colorVariableBytes = null;
					
					String runtimeStr = "";
					String colorVariableStr = "";
					
					runtimeBytes = res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("runtime"));
					colorVariableBytes =  res.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("variable_color"));
					if (runtimeBytes != null) {
						runtimeStr = new String(runtimeBytes,"UTF-8");
					}
					
					if (colorVariableBytes != null){
						colorVariableStr = new String(colorVariableBytes,"UTF-8");
					}
					resultObj.put("variable_color", colorVariableStr);
					resultObj.put("runtime", runtimeStr);
					historyResultArray.add(resultObj);
				}
				} finally {
					// The scanner is closed here, before the outer finally closes the table it was
					// opened on.
					scanner.close();
				}
				// The array is added only after a complete scan. If the scan fails,
				// reportResultObj is left without "history_result" and the caller gets a
				// DaoExceptioin instead.
				reportResultObj.put("history_result", historyResultArray);

			} catch (IOException e1) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
				throw new DaoExceptioin("Exceptioin happened during getting variable types");
			} finally {
				try {
					if (table != null)
						table.close();
				} catch (IOException e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
				}
			}	
	}
}
