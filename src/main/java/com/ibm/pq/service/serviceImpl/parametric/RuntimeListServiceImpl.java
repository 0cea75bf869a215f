/*
 * Returns the history runtimes of one variable for the signed-in user. The user ID comes from the
 * security context and is resolved to a tenant and internal user ID. The latest variable list
 * supplies the variable's current runtime, and both values are used to query the runtime history.
 * Any failure in these steps yields one row holding PQ-W-0031. doGet does nothing.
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
import com.ibm.pq.common.dao.AnaParametricDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.List;
import java.util.Map;

public class RuntimeListServiceImpl extends DefaultServiceImpl{

	@Override
	public void init(Request request) {
		
	}

	@Override
	public void doGet(GetRequest request, Response response) {
	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
		// These lines run before the try block, so a failure here is not turned into the PQ-W-0031
		// row.
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		ExecutionStatusDao executionStatusDao = new ExecutionStatusDao();
		AnaParametricDao anaParametricDao = new AnaParametricDao();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		JSONArray rtArrayList = new JSONArray();
		try {
			String userName = ((SecurityHelper.getInstance()).getUserId());
            // String.valueOf makes a missing variable_name into the text "null" instead of
            // failing.
            String varaiableType =String.valueOf(inputJsonObject.get("variable_name"));
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			// userName now holds the internal user ID, and both DAO calls below receive that ID.
			userName = userID;
			//1. get run time from the latest variable list
			Map<String,String> latestVariableList = executionStatusDao.getLatestVariableList(tenantName, userName,"","");
            // Map.get gives null when the variable is not in the latest list, and that null is
            // passed on to the history query.
            String runTime=latestVariableList.get(varaiableType);
			//2. get runtime list
			List<String> runtimeList = anaParametricDao.getHistoryRuntimeList(tenantName, userName, varaiableType, runTime);
			// The runtimes are copied into a JSONArray so that runtime_list is sent as a JSON
			// array.
			rtArrayList.addAll(runtimeList);
			rt.put("runtime_list", rtArrayList);
		    response.addRow(rt);
		} catch (Exception e) {
			// Any failure, such as a user without a tenant, is reported as PQ-W-0031.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
		}
	}
}
