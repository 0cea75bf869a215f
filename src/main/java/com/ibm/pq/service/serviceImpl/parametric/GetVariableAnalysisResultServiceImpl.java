/*
 * Serves a variable's analysis result, its profile, KPI and history, to callers authenticated by
 * username, API key and Authorization header. doCreate authenticates, maps the user to a tenant
 * and user ID, and then builds one row for a given dimension value, one row per dimension value
 * recorded in the execution status table, or one row for the variable alone. getActualResult fills
 * each row, choosing the latest runtime when none is given and building row keys from user ID,
 * variable and dimension value. Both DAOs are created in init, which must run before doCreate.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaParametricDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.util.Locale;
import java.util.Map;

public class GetVariableAnalysisResultServiceImpl extends DefaultServiceImpl {
	private AnaParametricDao lifeTimeDao = null;
	ExecutionStatusDao executorStatusDao = null;

	@Override
	public void init(Request request) {
		this.lifeTimeDao = new AnaParametricDao();
		executorStatusDao = new ExecutionStatusDao();
	}

	@Override
	public void doCreate(CreateRequest createRequest, Response response) {
		try {
			TypedMap inputPara = (TypedMap) createRequest.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();
			String loginUserName = "";
			// Credentials come from the Authorization and APIKEY headers plus an optional Username
			// in the body, which defaults to an empty string.
			String authHeader = (String)createRequest.getHeaders().get("Authorization");
			String apiKey = (String)createRequest.getHeaders().get("APIKEY");
			loginUserName = inputJsonObject.get("Username") == null ? loginUserName : inputJsonObject.get("Username").toString();
			JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
			// Any result string containing fail is rejected; errorMsg holds a message code,
			// localized in US English.
			if (authReturn.get("result").toString().contains("fail")) {
				TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
				rt.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			// The username the validator returns replaces the one from the body for all later
			// lookups.
			loginUserName = authReturn.get("Username").toString();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			// An empty tenant lookup stops the request with a plain English message instead of a
			// message code.
			if (usertenant.isEmpty()) {
				TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
				rt.put("error_message", "Invalid Username specified");
				response.addRow(rt);
				return;
			}
			String tenantName = usertenant.get("tenantName").toString(), userName = usertenant.get("userID").toString();
			// Missing optional fields become empty strings, so an empty runtime selects the latest
			// run in getActualResult.
			String runtime = inputJsonObject.get("runtime") == null ? "" : inputJsonObject.get("runtime").toString();
			String variableName = inputJsonObject.get("variable_name") == null ? "" : inputJsonObject.get("variable_name").toString();
			String dimName = inputJsonObject.get("dim_name") == null ? "" : inputJsonObject.get("dim_name").toString();
			String dimValue = inputJsonObject.get("dim_value") == null ? "" : inputJsonObject.get("dim_value").toString();

			if (variableName.isEmpty()) {
				TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
				rt.put("error_message", "parameter variable_name is required");
				response.addRow(rt);
				return;
			}
			
			// Dimension name and value both given: one row keyed by variable,value, so temp and A
			// give temp,A, with dim_name and dim_value echoed back.
			if (!dimName.isEmpty() && !dimValue.isEmpty()) {
				String variableDimValue = variableName;
				variableDimValue = variableDimValue + "," + dimValue;
				TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
				rt.put("dim_name", dimName);
				rt.put("dim_value", dimValue);
				getActualResult(rt, userName, variableDimValue, dimName, runtime, tenantName, Locale.US);
				response.addRow(rt);
				return;
			}

			// Dimension name only: the recorded values are read from row userID_variable,dimName
			// and split on ##, and each value gets its own row, so x##y yields two rows.
			if (!dimName.isEmpty() && dimValue.isEmpty()) {
				String[] tempDimValueList = new String[0];
				String exeRowKey = userName + "_" + variableName;
				exeRowKey = exeRowKey + "," + dimName;
				// get the list of dim_value which had been created from ExecutionStatus table
				// based on the given variable and dim names
				Map<String, String> exeStatusMap = executorStatusDao.getExecutionStatusByRowKey(tenantName, exeRowKey);
				tempDimValueList = exeStatusMap.get("dim_column_value").split("##");

				for (String tmpDimValue : tempDimValueList) {
					String variableDimValue = variableName;
					TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
					variableDimValue = variableDimValue + "," + tmpDimValue;
					rt.put("dim_name", dimName);
					rt.put("dim_value", tmpDimValue);
					getActualResult(rt, userName, variableDimValue, dimName, runtime, tenantName, Locale.US);
					response.addRow(rt);
				}				
				return;
			}

			if (!dimName.isEmpty())
				return;
			
			// No dimension name: one row for the bare variable; a dim_value sent without dim_name
			// is ignored, and an empty dim name goes to the latest-runtime lookup.
			String variableDimValue = variableName;
			TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
			getActualResult(rt, userName, variableDimValue, "", runtime, tenantName, Locale.US);
			response.addRow(rt);
			return;
		}
		catch (Exception e) {
			// On an exception an error row is added. Rows already added by the per-value loop stay
			// in the response.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap rt = new TypedMap(createRequest.getPropertyDefinitions());
			rt.put("error_message", "Failed to get variable analysis result");
			response.addRow(rt);
		}
	}

	/**
	 * Fills rt with profile, kpi and history_result, or with only error_message when no latest run
	 * is found or the chosen run recorded an error. DAO errors propagate to doCreate.
	 */
	private void getActualResult(TypedMap rt, String userName, String variableDimValue, 
			String dimName, String runtime, String tenantName, Locale locale) throws DaoExceptioin {
		JSONObject profileObject = new JSONObject();
		JSONObject kpiObject = new JSONObject();
		JSONObject historyObject = new JSONObject();
		String profileRowKey = "";

		if (runtime.isEmpty()) {
			// get latest runtime
			Map<String, String> latestVariableList = 
					executorStatusDao.getLatestVariableList(tenantName, userName, "4", dimName);
			// The latest-run map is keyed by variable or variable,value; a missing entry is
			// reported as PQ-W-0020.
			String latestRuntime = latestVariableList.get(variableDimValue);
			if (latestRuntime == null) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0020", locale));
				return;
			}
			// Profile row key is userID_variableDimValue_runtime; u1, temp,A and run r1 give
			// u1_temp,A_r1.
			profileRowKey = userName + "_" + variableDimValue + "_" + latestRuntime;
		}
		else {
			profileRowKey = userName + "_" + variableDimValue + "_" + runtime;
			// With an explicit runtime, that run's execution status is checked first; a non-empty
			// error_msg is a message code returned instead of results, in US English.
			Map<String, String> exeStatusObj = executorStatusDao.getExecutionStatusByRowKey(tenantName, profileRowKey);
			if (exeStatusObj.get("error_msg") != null && !exeStatusObj.get("error_msg").isEmpty()) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale(exeStatusObj.get("error_msg"), Locale.US));
				return;
			}			
		}

		profileObject = this.lifeTimeDao.getVariableProfileByRowKey(tenantName, profileRowKey, false);
		rt.put("profile", profileObject);

		// The KPI and history objects are passed to the DAO and then read back, so their content
		// comes from these calls.
		this.lifeTimeDao.getVariableKpiInfo(tenantName, profileRowKey, kpiObject);
		rt.put("kpi", kpiObject);

		// History uses the key without the runtime, userID_variableDimValue, and only its
		// history_result field is copied into the row.
		this.lifeTimeDao.getHistoryVariableProfileInfo(tenantName, userName + "_" + variableDimValue, historyObject, false);
		rt.put("history_result", historyObject.get("history_result"));
	}

}
