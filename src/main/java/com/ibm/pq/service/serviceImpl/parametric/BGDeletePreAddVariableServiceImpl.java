/*
 * Removes a variable's "parametric_adding" placeholder from a board group of the logged-in user
 * and stores the group back. The tenant and user ID come from the login name, and the group
 * defaults to "ungrouped" when groupName is missing or empty. A row with an empty error_message
 * means the update succeeded; any failure gives PQ-W-0031.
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
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.HashMap;
import java.util.Map;

public class BGDeletePreAddVariableServiceImpl extends DefaultServiceImpl {
	@Override
	public void init(Request request) {}
	
	@Override
	public void doGet(GetRequest request, Response response) {}

	@Override
	public void doCreate(CreateRequest request, Response response) {
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		BoardConfigDao boardConfigDao = new BoardConfigDao();
		
		try {
			String loginUserName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			String variableName = inputJsonObject.get("variable_name").toString();
			String dimColumns = inputJsonObject.get("dim_columns").toString();
			String boardName = String.valueOf(inputJsonObject.get("boardName"));
			String groupName = inputJsonObject.get("groupName") == null ? "" : inputJsonObject.get("groupName").toString();
			String userName = userID;
			// A missing groupName becomes "" above and then "ungrouped" here, so that group is the
			// one edited.
			groupName = groupName.isEmpty() ? "ungrouped" : groupName;
			
			// get the board and group details information by given board name and group name
			Map<String, String> boardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName, groupName);
			// A group absent from the board gives null here, and the isEmpty call below then
			// throws, ending in the catch with PQ-W-0031.
			String groupValue = boardInfo.get(groupName);
			
			JSONArray groupValArray = new JSONArray();

			String variableDimName = variableName;
			// The placeholder key is the variable alone, or variable, comma, dim columns, matching
			// how BGAddVariableServiceImpl builds it.
			if (!dimColumns.isEmpty()) {
				variableDimName = variableDimName + "," + dimColumns;
			}
			// An empty stored value skips parsing, so the group is written back as an empty array.
			if (!groupValue.isEmpty()) {
				groupValArray = JSONArray.parse(groupValue);
				// remove variable pre-adding
				groupValArray.remove(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(
						variableDimName, "parametric_adding")));
			}
			
			Map<String, String> groupDetailMap = new HashMap<String, String>();
			Map<String, String> boardDetailMap = new HashMap<String, String>();
			groupDetailMap.put(groupName, groupValArray.toString());
			// The group is written even when no placeholder was removed; the board map is empty,
			// so no board fields are passed.
			if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, boardDetailMap, groupDetailMap, userName + "_" + boardName)) {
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
		}
	}

}
