/*
 * Builds the group-by-group overview of one of the caller's boards. doCreate resolves the caller's
 * tenant and user ID, reads the row keyed userName_boardName from that tenant's board-config HBase
 * table, and adds one response row for each group that has a group_info column. A group is checked
 * if it is named in board_info or is "ungrouped". getObjectsReportInfo turns each group's stored
 * JSON array into two lists: analysed objects, with their latest runtime, dimension, stop-light
 * status and analysis interval, and pending "adding" objects with their execution status. The
 * latest-attribute, latest-variable and schedule maps are fetched once per request and shared by
 * every group. init must run first because it creates the DAO that both methods use.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.PQStopLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class BGOverViewServiceImpl extends DefaultServiceImpl {
	
	/**
	 * Stays null until init runs; doCreate and getObjectsReportInfo both call it without a null
	 * check.
	 */
	private ExecutionStatusDao executionStatusDao = null;
	
	@Override
	public void init(Request request) {
		executionStatusDao = new ExecutionStatusDao();
	}

	@Override
	public void doGet(GetRequest request, Response response) {
	
	}
	
	@Override
	public void doCreate(CreateRequest request, Response response){
		Table boardConfTable = null;
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		
		try{
			// String.valueOf turns a missing board_name into the text "null", so the lookup reads
			// row userName_null instead of failing.
			String boardName = String.valueOf(inputJsonObject.get("board_name"));
			String loginUserName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			
			// Each tenant has its own board-config table, so the tenant must be resolved before
			// any read.
			String boardConfTableName = TableNameConfig.getBoardConfig(tenantName);
			boardConfTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(boardConfTableName));
			
			//search board table.
			String parameterStr = userName+"_"+boardName;
			// Row key is user ID and board name joined by "_", e.g. user "u1" and board "Main"
			// give "u1_Main".
			Get get = new Get(Bytes.toBytes(parameterStr));
			// A single-row read, so its blocks are not kept in the HBase block cache.
			get.setCacheBlocks(false);
			Result res = boardConfTable.get(get);
			
			// When the board row does not exist, no rows are added and the response stays empty
			// without an error.
			if(!res.isEmpty()){
				
				// These three maps are read once here and passed into every getObjectsReportInfo
				// call, so looking up each object is only a map read.
				Map<String, String>  latestAttributeList = executionStatusDao.getLatestAttributeList(tenantName, userName, "", "");
				Map<String, String>  latestVariableList = executionStatusDao.getLatestVariableList(tenantName, userName, "", "");
				AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
				Map<String, String> anaSchdList =anaSchedulerDao.getAnalysisIntervalList(tenantName, userName,false);
				

				// board_info holds the group names joined by "##", e.g. "A##B" gives [A, B]. If
				// the column is absent, new String(null, ...) throws and the exception is logged
				// and rethrown.
				String[]  groupNameArray = (new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_info")),"UTF-8")).split("##");
				List<String> groupNameList = new ArrayList<String> ();
				List<String> tmpGroupNameList = Arrays.asList(groupNameArray);
				groupNameList.addAll(tmpGroupNameList);
				// "ungrouped" is added after the listed groups so that its column is also read; if
				// board_info also named it, the group would be reported twice.
				groupNameList.add("ungrouped");
				
				for(String groupClumn : groupNameList){
					// A group named in board_info that has no group_info column is skipped, and no
					// row is added for it.
					if (res.getValue(Bytes.toBytes("group_info"), Bytes.toBytes(groupClumn)) == null){
						continue;
					}
					TypedMap rt = new TypedMap(request.getPropertyDefinitions());
					rt.put("group_name", groupClumn);
					String groupObjectValue = new String(res.getValue(Bytes.toBytes("group_info"), Bytes.toBytes(groupClumn)),"UTF-8");
					// An empty cell and an empty JSON array both give a row with two empty lists.
					if (groupObjectValue.isEmpty()){
						rt.put("object_list", new JSONArray());
						rt.put("preadd_object_list", new JSONArray());
						response.addRow(rt);
						continue;
					}
					JSONArray warrantyDimNameValList = JSONArray.parse(groupObjectValue);
					if (warrantyDimNameValList.isEmpty()){
						rt.put("object_list", new JSONArray());
						rt.put("preadd_object_list", new JSONArray());
						response.addRow(rt);
						continue;
					}
					// If this call fails, it throws and no row is added for the group.
					JSONObject groupObjectsInfo = getObjectsReportInfo (tenantName, userName, warrantyDimNameValList , latestAttributeList, latestVariableList,anaSchdList);
					rt.put("object_list", groupObjectsInfo.get("object_list"));
					rt.put("preadd_object_list", groupObjectsInfo.get("preadd_object_list"));
					response.addRow(rt);
				}
				
			}
			
		}catch(Exception e){
			// Failures are logged and rethrown so the caller does not get a partial group list.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new RuntimeException(e);
		}finally{
			try{
				if(boardConfTable != null){
					boardConfTable.close();
				}
			}catch(Exception e1){
				ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			}
		}
	}
	
	/**
	 * Each array entry is a JSON object with "type" and "object". The object string is split at
	 * its first comma into a name and a dimension value, e.g. "temp,lineA" gives "temp" and
	 * "lineA", while "temp" gives "temp" and "". Entries of type parametric or attribute go into
	 * object_list. Every other type goes into preadd_object_list.
	 */
	private JSONObject getObjectsReportInfo (String tenantName, String userName, JSONArray groupObjValList, Map<String, String>  latestAttributeList, Map<String, String>  latestVariableList,Map<String, String> anaSchdList){
		JSONObject returnObject = new JSONObject();
		JSONArray addedObjArray = new JSONArray();
		JSONArray addingObjArray = new JSONArray();
		try{
			for(Object tempPro: groupObjValList){
				JSONObject groupConObj = (JSONObject) tempPro;
				String objectName = "";
				String dimName = "";
				String dimValue = "";
				String reportStatus = "";
				String objectType = "";
				String runtime = "";
				// Starts as "userName_"; each branch below appends the object string, and the
				// analysed branches also append its runtime.
				String rowKey = userName+"_"; 
				String analysisInterval ="";
				String groupObjType = groupConObj.get("type").toString();
				if("parametric".equalsIgnoreCase(groupObjType) || "attribute".equalsIgnoreCase(groupObjType)  ){
					JSONObject addedObj = new JSONObject();
					String stopLight = "";
					if("parametric".equalsIgnoreCase(groupObjType)){
						objectType = "parametric";
						String objDimVal = groupConObj.get("object").toString();
						// If the object is missing from the latest-variable map, runtime is null,
						// the row key ends in "_null", and null is stored as the runtime.
						runtime = latestVariableList.get(objDimVal);
						objectName = objDimVal.contains(",") ? objDimVal.substring(0,objDimVal.indexOf(",")) : objDimVal;
						dimValue = objDimVal.contains(",") ? objDimVal.substring(objDimVal.indexOf(",")+1) : "";
						// e.g. user "u1", object "temp,lineA" and runtime "r5" give
						// "u1_temp,lineA_r5".
						rowKey = rowKey + objDimVal +"_" + runtime;
						Map<String, String> exeStatusMap = executionStatusDao.getExecutionStatusByRowKey(tenantName, rowKey);
						dimName = exeStatusMap.get("dim_column_name") == null ? "" : exeStatusMap.get("dim_column_name");
						PQStopLight stopLightClass = new PQStopLight();
						stopLight = stopLightClass.getVariableStopLight(tenantName, userName, rowKey);
						// Schedule keys are the type and the full object string joined by a comma,
						// e.g. "parametric,temp,lineA". When there is no match, analysis_interval
						// stays "".
						if (anaSchdList != null  && anaSchdList.containsKey(objectType+ "," +objDimVal)) {
							analysisInterval = anaSchdList.get(objectType+ "," +objDimVal);
	                    }
					}
					if("attribute".equalsIgnoreCase(groupObjType)){
						objectType = "attribute";
						String objDimVal = groupConObj.get("object").toString();
						runtime = latestAttributeList.get(objDimVal);
						objectName = objDimVal.contains(",") ? objDimVal.substring(0,objDimVal.indexOf(",")) : objDimVal;
						dimValue = objDimVal.contains(",") ? objDimVal.substring(objDimVal.indexOf(",")+1) : ""; 
						rowKey = rowKey + objDimVal +"_" + runtime;
						Map<String, String> exeStatusMap = executionStatusDao.getExecutionStatusByRowKey(tenantName, rowKey);
						dimName = exeStatusMap.get("dim_column_name") == null ? "" : exeStatusMap.get("dim_column_name");
						PQStopLight stopLightClass = new PQStopLight();
						stopLight = stopLightClass.getAttributeStopLight(tenantName, userName, rowKey);
						if (anaSchdList != null && anaSchdList.containsKey(objectType+ "," +objDimVal) ) {
							analysisInterval = anaSchdList.get(objectType+ "," +objDimVal );
	                    }
					}
					// The stop-light colour is matched without regard to case; any other value,
					// including "", leaves report_status as "".
					if ("RED".equalsIgnoreCase(stopLight)) {
						reportStatus = "Alert";	
					} 
					if("YELLOW".equalsIgnoreCase(stopLight)){
						reportStatus = "Caution";
					} 
					if("BLUE".equalsIgnoreCase(stopLight)){
						reportStatus = "Alert but improving";
					} 
					if("GREEN".equalsIgnoreCase(stopLight)){
						reportStatus = "Acceptable";
					}   
					
					addedObj.put("object_name", objectName);
					addedObj.put("runtime", runtime);
					addedObj.put("report_status", reportStatus);
					addedObj.put("object_type", objectType);
					addedObj.put("dim_value", dimValue);
					addedObj.put("dim_name", dimName);
					addedObj.put("analysis_interval", analysisInterval);

					addedObjArray.add(addedObj);
				}else{
					// objectType stays "" unless the type is parametric_adding or
					// attribute_adding. Here dim_name comes from the text after the comma, while
					// the analysed branch reads it from the execution status.
					JSONObject addingObj = new JSONObject();
					if("parametric_adding".equalsIgnoreCase(groupObjType)){
						objectType = "parametric";
					}
					if("attribute_adding".equalsIgnoreCase(groupObjType)){
						objectType = "attribute";
					}
					String objDimName = groupConObj.get("object").toString();
					objectName = objDimName.contains(",") ? objDimName.substring(0,objDimName.indexOf(",")) : objDimName;
					dimName = objDimName.contains(",") ? objDimName.substring(objDimName.indexOf(",")+1) : "";
					// The row key has no runtime part, e.g. "u1_temp,lineA".
					rowKey = rowKey + objDimName;
					Map<String, String> exeStatusMap = executionStatusDao.getExecutionStatusByRowKey(tenantName, rowKey);
					// If no execution status is stored, "49" is reported.
					reportStatus = exeStatusMap.get("execution_status") == null ? "49" : exeStatusMap.get("execution_status");
					addingObj.put("object_name", objectName);
					addingObj.put("report_status", reportStatus);
					addingObj.put("object_type", objectType);
					addingObj.put("dim_name", dimName);
					addingObjArray.add(addingObj);
				}
			}
			returnObject.put("object_list", addedObjArray);
			returnObject.put("preadd_object_list", addingObjArray);
		}catch(Exception e){
			// One bad entry, e.g. one without "type" whose toString fails, ends the whole group;
			// doCreate then rethrows the failure.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			throw new RuntimeException(e);
		}
		return returnObject;
	}
}
