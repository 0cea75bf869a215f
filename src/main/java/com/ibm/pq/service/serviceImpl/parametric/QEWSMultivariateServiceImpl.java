/*
 * Runs a multivariate QEWS analysis for an authenticated caller and returns it as one response
 * row. doCreate checks the body and validates credentials, then confirms the user maps to a
 * tenant. It passes the whole request JSON unchanged to InvokeQEWSMV. The returned JSON's error,
 * result and warning entries are copied into the row, translated to US-locale messages. Input
 * validation of the variable data is left to InvokeQEWSMV, since none is done here.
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
import com.ibm.pmq.ngp.qewsalgo.InvokeQEWSMV;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.Locale;

public class QEWSMultivariateServiceImpl extends DefaultServiceImpl {

	private String VARIABLE_GROUP_NAME = "VARIABLE_GROUP_NAME";
	private String VARIABLE_NAME = "VARIABLE_NAME";
	private String TIMESTAMPS = "EVENT_TIME";
	private String VARIABLES = "VARIABLES";
	private String VARIABLE_VALUES = "VARIABLE_VALUE";	
	private String RUNTIME = "RUNTIME";
	private String PARAMETERS = "PARAMETER";
	private String GROUP_PARAMETERS = "GROUP_PARAMETER";
	
	private String PARA_Target = "QEWS_TARGET";
	private String PARA_Sigma = "QEWS_SIGMA";
	private String PARA_AcceptLevel = "QEWS_ACCEPT_LEVEL";
	private String PARA_UnacceptLevel = "QEWS_UNACCEPT_LEVEL";
	private String PARA_FalseAlarmRate = "QEWS_FALSE_ALARM_RATE";
	private String PARA_NumPoints = "QEWS_NUMBER_OF_POINTS";
	private String PARA_Members = "QEWS_MEMBERS";
	private String PARA_Correl = "QEWS_CORREL";
	
	private String PERFORMANCE_FLAG = "PERFORMANCE_FLAG";
	private String PERFORMANCE_TIME = "performance_time";

	public void init(Request request) {
		
	}
	
	@Override
	public void doCreate(CreateRequest request, Response response) {
		
		// Taken before the try block, so the reported performance time covers authentication, the
		// tenant lookup and the analysis.
		long timeStart = System.currentTimeMillis();
		try {

			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			if (request.getBody().isEmpty()) {
				rt.put("error_message", "Invalid request. ");
				response.addRow(rt);
				return;
			}
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject = inputPara.toJSON();

			ProcessJobReturnMsg.systemPrintLogMsg("request is "
					+ inputJsonObject);

			// the below code is for the API authentication utilization
			String authHeader = (String) request.getHeaders().get(
					"Authorization");
			String apiKey = (String) request.getHeaders().get("APIKEY");
			String loginUserName = inputJsonObject.get("Username") == null ? ""
					: inputJsonObject.get("Username").toString();
			JSONObject authReturn = APIAuthenticationUtil
					.authenticationValidation(loginUserName, apiKey,
							authHeader, "pq");
			if (authReturn.get("result").toString().contains("fail")) {
				rt.put("error_message", I18NUtil.getMessageByReqLocale(
						authReturn.get("errorMsg").toString(), Locale.US));
				response.addRow(rt);
				return;
			}
			loginUserName = authReturn.get("Username").toString();
			JSONObject usertenant = TenantUserDao
					.getTenantAndUserIDByUserName(loginUserName);
			// The tenant record is only checked for existence; its contents are not used further
			// here.
			if (usertenant.isEmpty()) {
				rt.put("error_message", "Invalid Username. ");
				response.addRow(rt);
				return;
			}

			InvokeQEWSMV qewsmv = new InvokeQEWSMV();
			JSONObject qewsResult = qewsmv
					.qewsMultivariateService(inputJsonObject);
			// An error from the analysis ends the request with only the error message, even if a
			// result was also returned.
			if (qewsResult.containsKey("error_message")) {
				String errmsg = qewsResult.get("error_message").toString();
				ProcessJobReturnMsg.systemPrintLogMsg(errmsg);
				rt.put("error_message",
						ProcessJobReturnMsg.getActualMessage(errmsg, Locale.US));
				response.addRow(rt);
				return;
			}

			if (qewsResult.containsKey("result")) {
				rt.put("result", qewsResult.get("result"));
			}

			// The key is kept with an empty string when the warning is blank, so callers see
			// warning_message whenever the analysis supplied one.
			if (qewsResult.containsKey("warning_message")) {
				String warnmsg = qewsResult.get("warning_message").toString();
				if (!warnmsg.isEmpty())
					rt.put("warning_message", ProcessJobReturnMsg
							.getActualMessage(warnmsg, Locale.US));
				else
					rt.put("warning_message", "");
			}

			// add performance time capability
			if (inputJsonObject.containsKey(PERFORMANCE_FLAG)) {
				String perfFlag = inputJsonObject.get(PERFORMANCE_FLAG)
						.toString();
				// The comparison is exact and case-sensitive, so only the string "true" adds the
				// elapsed milliseconds.
				if (perfFlag.equals("true")) {
					rt.put(PERFORMANCE_TIME,
							String.valueOf(System.currentTimeMillis()
									- timeStart));
				}
			}

			// A successful run always produces exactly one row, even when the analysis returned
			// neither result nor warning.
			response.addRow(rt);

		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			TypedMap rt = new TypedMap(request.getPropertyDefinitions());
			rt.put("error_message", "Invalid request. ");
			response.addRow(rt);
		}
	}
	
	
}
