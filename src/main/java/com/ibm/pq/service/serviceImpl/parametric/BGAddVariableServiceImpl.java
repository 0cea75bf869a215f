/*
 * Adds a variable, optionally split by dimension values, to a named group on one of the logged-in
 * user's boards. doCreate resolves the user's tenant and user ID, reads the dimension values
 * already recorded for the variable in the execution status table, and either takes all of them or
 * checks that each requested value is among them. It then loads the group's JSON array from the
 * board configuration, drops the variable's "parametric_adding" placeholder, appends a
 * "parametric" entry for each value not yet present, and writes the group back. The response row's
 * error_message is empty on success or holds a localized message code.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Table;

public class BGAddVariableServiceImpl extends DefaultServiceImpl {
	@Override
	public void init(Request request) {}
	
	@Override
	public void doGet(GetRequest request, Response response) {}
	
	@Override
	public void doCreate(CreateRequest request, Response response) {
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		Table boardConfTable = null;
		TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		ExecutionStatusDao executionStatusDao = new ExecutionStatusDao();
		BoardConfigDao boardConfigDao = new BoardConfigDao();
		
		try {
			String boardName = String.valueOf(inputJsonObject.get("boardName"));
			String groupName = String.valueOf(inputJsonObject.get("groupName"));
			// Any non-null add_all value other than "false" takes the add-all branch below; a
			// missing key becomes "".
			String addAll = String.valueOf(inputJsonObject.get("add_all") == null ? "" : inputJsonObject.get("add_all"));
			List<String> dimValueInfoList = (List<String>)inputJsonObject.get("dim_value_list");
			String loginUserName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			String variableName = inputJsonObject.get("variable_name").toString();
			String dimColumns = inputJsonObject.get("dim_columns").toString();
			String userName = userID;
			
			// Execution status row key: user ID, underscore, variable, then a comma and the dim
			// columns when given; user ID u1, variable temp and dim_columns line give
			// u1_temp,line.
			String exeRowKey = userName + "_" + variableName;
			List<String> tempDimValueList = new ArrayList<String>();
			
			if (!dimColumns.isEmpty()) {
				exeRowKey = exeRowKey + "," + dimColumns;
				// get the list of dim_value which had been created from ExecutionStatus table
				// based on the given variable and dim names
				Map<String, String> exeStatusMap = executionStatusDao.getExecutionStatusByRowKey(tenantName, exeRowKey);
				// Recorded values are stored as one string joined by ##, so a##b gives [a, b];
				// with no dim columns the list stays empty.
				tempDimValueList = Arrays.asList(exeStatusMap.get("dim_column_value").split("##"));
			}
			
			// With add_all set, the request's list is replaced by a copy of every recorded value,
			// so an empty record adds only the bare variable below.
			if (addAll != null && !addAll.isEmpty() && !"false".equalsIgnoreCase(addAll)) {
				dimValueInfoList = new ArrayList<String>();
				dimValueInfoList.addAll(tempDimValueList);
			}
			else {
				// Otherwise every requested value must already be recorded; with no dim columns
				// only an empty request passes, and a missing dim_value_list throws here and ends
				// in the catch.
				if (!tempDimValueList.containsAll(dimValueInfoList)) {
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
			}
			
			// get the board and group details information by given board name and group name
			Map<String, String> boardGroupInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName, groupName);
			
			String dstGroupValue = boardGroupInfo.get(groupName);
			// An empty result or a group name absent from it is reported as PQ-E-0022.
			if (boardGroupInfo.isEmpty() || dstGroupValue == null) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0022", request.getLocale()));
				response.addRow(rt);
				return;
			}
			
			JSONArray groupValArray = new JSONArray();

			// An empty stored value stays an empty array instead of being parsed.
			if (!dstGroupValue.isEmpty())
				groupValArray = JSONArray.parse(dstGroupValue);
			
			// remove variable pre-adding
			JSONObject variableAdding = new JSONObject();;
			String groupObjVal = variableName;
			if (!dimColumns.isEmpty()) {
				groupObjVal = groupObjVal + "," + dimColumns;
			}
			variableAdding = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(
					groupObjVal, "parametric_adding"));
			// The placeholder key is variable plus dim columns, the same key the delete-pre-add
			// service removes; nothing changes if it is absent.
			groupValArray.remove(variableAdding);
			
			if (dimValueInfoList.isEmpty()) {
				if (!groupValArray.contains(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(variableName, "parametric")))) {
					groupValArray.add(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(variableName, "parametric")));
				}
			}
			else {
				// Sorting fixes the order of appended entries: requested b, a become temp,a then
				// temp,b.
				Collections.sort(dimValueInfoList);
				for (String tempMap : dimValueInfoList) {
					// The contains check keeps repeated or already present values from being added
					// twice.
					if (!groupValArray.contains(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(variableName + "," + tempMap, "parametric")))) {
						groupValArray.add(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(variableName + "," + tempMap, "parametric")));
					}
				}
			}
			Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
			Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
			dstGroupDetailMap.put(groupName, groupValArray.toString());
			// Only the group column is passed, with an empty board map, under row key user ID,
			// underscore, board name; a false return is reported as PQ-W-0031.
			if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName + "_" + boardName)) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				response.addRow(rt);
				return;
			}
			
			rt.put("error_message", "");
			response.addRow(rt);

		} catch (Exception e) {
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally {
			try {
				if (boardConfTable != null) {
					boardConfTable.close();
				}
			} catch (Exception e) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				response.addRow(rt);
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
	}

}
