/*
 * Assigns traffic-light statuses (RED, YELLOW, BLUE, GREEN) to a user's variables and attributes
 * from HBase profile rows. For a variable, getVariableStopLight reads the row keyed
 * user_name_runTime from the tenant's parametric profile table. It either takes the stored
 * variable_color or feeds the row's rc, severity, forgiveness, rcun and depth values to the
 * numeric getStopLight rule, whose thresholds come from the "pq" configuration. Attributes are
 * read from the attribute profile table and use only their stored attribute_color. The list
 * methods tally colours across names and share the caller's runableList, which both skips names
 * already present and receives names as they are scored.
 */
package com.ibm.pq.common.utils;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.objects.StatusColorDefinition;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class PQStopLight {
	/**
	 * 根据判定依据确定灯没的颜色
	 */
	public String getStopLight(String tenantName, double rcAbsolute, double severity, double forgiveness, int forgiveDepth, double rcUN) {
		// Every branch below reassigns this value. Each comparison casts the double inputs to
		// long, truncating toward zero, so a severity of 2.9 counts as 2.
		String stopLight = "GREEN";
		
		// Thresholds are re-read from the "pq" configuration on every call. A non-numeric setting
		// makes Long.valueOf throw NumberFormatException, which this method does not catch.
		long forgivenessLower = Long.valueOf(ConfigProperties.getPropertyValue("pq", "forgiveness_Lower", "2"));
		long forgivenessUpper = Long.valueOf(ConfigProperties.getPropertyValue("pq", "forgiveness_Upper", "10"));
		long rcNormal = Long.valueOf(ConfigProperties.getPropertyValue("pq", "RC_Normal", "0"));
		long paramSeverity = Long.valueOf(ConfigProperties.getPropertyValue("pq", "severity", "3"));
		long forgivenessIndex = Long.valueOf(ConfigProperties.getPropertyValue("pq", "forgiveness_index", "9"));
		
		//GREEN
		if ((long)rcAbsolute == rcNormal && (long)severity < paramSeverity  || (long)forgiveness == forgivenessIndex && forgiveDepth >= forgivenessLower){
			// Reached when rc equals RC_Normal with severity below the severity threshold, or when
			// forgiveness equals forgiveness_index with depth at least forgiveness_Lower; with
			// defaults, rc 0 and severity 2 give GREEN.
			stopLight = "GREEN";
		//YELLOW
		} else if ((long)rcAbsolute == rcNormal && (long)severity >= paramSeverity && (long)rcUN == rcNormal){
			// With defaults, rc 0, severity 5 and rcUN 0 fall here.
			stopLight = "YELLOW";
		} else if ((long)rcAbsolute >= rcNormal && ((long)rcAbsolute != rcNormal || (long)rcUN >= rcNormal) || (long)forgiveness == forgivenessIndex || forgiveDepth >= forgivenessUpper){
			//BLUE
			if ((long)rcAbsolute < rcNormal && (long)forgiveness != forgivenessIndex && forgiveDepth >= forgivenessUpper){
				// BLUE needs rc below RC_Normal, forgiveness not equal to forgiveness_index and
				// depth at least forgiveness_Upper; with defaults, rc -1, forgiveness 0 and depth
				// 12 give BLUE.
				stopLight = "BLUE";
			} else {
				// Other inputs that pass the outer test stay GREEN, such as rc 1, or forgiveness
				// equal to forgiveness_index with depth 1.
				stopLight = "GREEN";
			}
		//RED
		} else {
			// With defaults, rc -1, forgiveness 0 and depth 3 fail every test above and give RED.
			stopLight = "RED";
		}
		
		return stopLight;
	}
	
	/**
	 * 根据用户变量状态判定没的颜色
	 * 返回一个字典数组，字段存放红黄蓝绿的数量  （变量数组，当前变量数组，最新时间版本变量数组）
	 */
	public Map<String, Integer> getStopLight(String tenantName, String userName, List<String> variableList,
			List<String> runableList, Map<String, String> latestVariableList) {
		// All four counts are put only after the loop, so any exception leaves the returned map
		// empty rather than partially filled.
		Map<String, Integer> returnMap = new HashMap<String, Integer>();
		int redNum = 0;
		int yellowNum = 0;
		int blueNum = 0;
		int greenNum = 0;
		try {
			for (String variableName : variableList) {
				// Names already in runableList and empty names are skipped; runableList is
				// searched linearly with indexOf.
				if (runableList.indexOf(variableName) < 0 && !"".equalsIgnoreCase(variableName)) {
					// Because of the continue, a name counted GREEN here is not added to
					// runableList.
					if (latestVariableList.get(variableName) == null){
						//在lastACD中不存在，那么这个变量没有ACD记录，默认为green
						greenNum++;
						continue;
					}
					String runTime = latestVariableList.get(variableName);
					
					// The row key joins user, variable and run time with underscores, so user
					// "u1", variable "temp" and run time "20" give "u1_temp_20".
					// getVariableStopLight opens and closes the table on each call and returns
					// GREEN on its own failures.
					String stopLight = getVariableStopLight(tenantName, userName, userName + "_" + variableName + "_" + runTime);
					// A colour matching none of the four names is counted in no bucket.
					if ("RED".equalsIgnoreCase(stopLight)){
						redNum++;
					}
					if ("YELLOW".equalsIgnoreCase(stopLight)){
						yellowNum++;
					}
					if ("BLUE".equalsIgnoreCase(stopLight)){
						blueNum++;
					}
					if ("GREEN".equalsIgnoreCase(stopLight)){
						greenNum++;
					}
						
					// Appending marks the name as scored, so a later duplicate in variableList, or
					// a later call sharing this list, skips it. runableList must therefore be
					// mutable, otherwise the add throws and the map comes back empty.
					runableList.add(variableName);
				}
				
			}
			returnMap.put("RED", redNum);
			returnMap.put("YELLOW", yellowNum);
			returnMap.put("BLUE", blueNum);
			returnMap.put("GREEN", greenNum);
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
		return returnMap;
	}
	
	/**
	 * 根据用户属性状态判定没的颜色
	 * 返回一个字典数组，字段存放红黄蓝绿的数量  （属性数组，当前属性数组，最新时间版本属性数组）
	 */
	public Map<String, Integer> getAttributeStopLight(String tenantName, String userName, List<String> attributeList,
			List<String> runableList, Map<String, String> latestAttributeList) {
		// One table handle serves the whole loop and is closed in the finally block.
		Table profileTable = null;
		Map<String, Integer> returnMap = new HashMap<String, Integer>();
		int redNum = 0;
		int yellowNum = 0;
		int blueNum = 0;
		int greenNum = 0;
		try {
			String profileTableName = TableNameConfig.getAnaAttributeProfile(tenantName);
			profileTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(profileTableName));
			for (String attributeName : attributeList) {
				if (runableList.indexOf(attributeName) < 0 && !"".equalsIgnoreCase(attributeName)) {
					if (latestAttributeList.get(attributeName) == null){
						//在lastACD中不存在，那么这个变量没有ACD记录，默认为green
						greenNum++;
						continue;
					}
					String runTime = latestAttributeList.get(attributeName);
					Get get = new Get(Bytes.toBytes(userName + "_" + attributeName + "_" + runTime));
					get.setCacheBlocks(false);
					Result hisRes = profileTable.get(get);
					// A present row with a missing or empty attribute_color counts GREEN and,
					// through the continue, is not added to runableList; an absent row also counts
					// GREEN but is added.
					if (!hisRes.isEmpty()){
						String stopLight = "";
						byte[] varColor = hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("attribute_color"));
						if (varColor == null || "".equalsIgnoreCase(new String(varColor, "UTF-8"))){
							//profile表中没有颜色，默认为green
							greenNum++;
							continue;
						}
						// Only the stored colour is consulted; attributes have no numeric fallback
						// like variables do.
						stopLight = StatusColorDefinition.getActualColor(new String(varColor, "UTF-8"));
						if ("RED".equalsIgnoreCase(stopLight)){
							redNum++;
						}
						if ("YELLOW".equalsIgnoreCase(stopLight)){
							yellowNum++;
						}
						if ("BLUE".equalsIgnoreCase(stopLight)){
							blueNum++;
						}
						if ("GREEN".equalsIgnoreCase(stopLight)){
							greenNum++;
						}
					} else {
						//在profile表中不存在，默认为green
						greenNum++;
					}
					
					runableList.add(attributeName);
				}
				
			}
			returnMap.put("RED", redNum);
			returnMap.put("YELLOW", yellowNum);
			returnMap.put("BLUE", blueNum);
			returnMap.put("GREEN", greenNum);
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally{
			try {
				if (profileTable != null){
					profileTable.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		return returnMap;
	}
	
	/**
	 * Looks up one attribute row by the caller-built row key. It returns GREEN when the row or its
	 * attribute_color is missing or empty, or when the lookup throws.
	 */
	public String getAttributeStopLight(String tenantName, String userName, String rowKey) {
		Table profileTable = null;
		String stopLight = "GREEN";  // default is GREEN
		try {
			String profileTableName = TableNameConfig.getAnaAttributeProfile(tenantName);
			profileTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(profileTableName));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result hisRes = profileTable.get(get);
			if (!hisRes.isEmpty()) {
				byte[] varColor = hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("attribute_color"));
				if (varColor != null && !"".equalsIgnoreCase(new String(varColor, "UTF-8"))) {
					stopLight = StatusColorDefinition.getActualColor(new String(varColor, "UTF-8"));
				}
			}
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally {
			try {
				if (profileTable != null) {
					profileTable.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		return stopLight;
	}
	
	/**
	 * Returns the stored variable_color when present, otherwise derives a colour from the row's
	 * numeric columns through getStopLight. A missing row or any exception leaves the GREEN
	 * default.
	 */
	public String getVariableStopLight(String tenantName, String userName, String rowKey) {
		String stopLight = "GREEN";
		Table profileTable = null;
		try {
			String profileTableName = TableNameConfig.getAnaParametricProfile(tenantName);
			profileTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(profileTableName));
			Get get = new Get(Bytes.toBytes(rowKey));
			get.setCacheBlocks(false);
			Result hisRes = profileTable.get(get);
			
			double hisForgiveness =0;
			double hisRC = 0;
			double hisSeverity = 0;
			double hisRCUN = 0;
			int resultRecord = 0;
			int lastbadptindex = 0;
			if (!hisRes.isEmpty()){
				byte[] varColor = hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("variable_color"));
				if (varColor != null && !"".equalsIgnoreCase(new String(varColor, "UTF-8")) ){
					stopLight = StatusColorDefinition.getActualColor(new String(varColor, "UTF-8"));
				} else{
					// A stored "NULL" leaves a metric at 0. An absent forgiveness, rc, severity or
					// rcun column passes null to the String constructor, and a non-numeric value
					// makes Double.valueOf throw; either exception lands in the catch and the
					// method returns GREEN.
					if (!"NULL".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"))){
						hisForgiveness = Double.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("forgiveness")), "UTF-8"));
					}
					if (!"NULL".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"))){
						hisRC = Double.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rc")), "UTF-8"));
					}
					if (!"NULL".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"))){
						hisSeverity = Double.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("severity")), "UTF-8"));
					}
					if (!"NULL".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"))){
						hisRCUN = Double.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("rcun")), "UTF-8"));
					}
					// Unlike the four metrics above, result_record and lastbadptindex are
					// null-checked and default to 0 when absent or empty.
					if (hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")) != null && !"".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"))){
						resultRecord = Integer.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("result_record")), "UTF-8"));
					}
					if (hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")) != null && !"".equals(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"))){
						lastbadptindex = Integer.valueOf(new String(hisRes.getValue(Bytes.toBytes("profile_pq"), Bytes.toBytes("lastbadptindex")), "UTF-8"));
					}
					//用result_record减去lastbadptindex，得到forgiveness depth
					// For example, result_record 25 and lastbadptindex 13 give depth 12. Missing
					// or empty columns count as 0, so the depth can be negative.
					int forgivenessDepth = resultRecord - lastbadptindex;
					
					// This computed colour replaces the GREEN default only when every column above
					// was read without throwing.
					stopLight = getStopLight(tenantName, hisRC, hisSeverity, hisForgiveness, forgivenessDepth, hisRCUN);
				}
			}
			
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally{
			try {
				if (profileTable != null){
					profileTable.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
		return stopLight;
	}
}
